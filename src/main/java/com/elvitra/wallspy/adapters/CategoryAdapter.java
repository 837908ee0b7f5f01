/*
 * Fills a RecyclerView with one tile per Category, each showing the category name over an image
 * loaded with Glide. Tile height is half the parent's measured width. Tapping a tile whose image
 * has loaded starts DisplayCategoryWallpaper with the category name under "cName".
 */
package com.elvitra.wallspy.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.activities.DisplayCategoryWallpaper;
import com.elvitra.wallspy.models.Category;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Category> categories = new ArrayList<>();

    /**
     * Keeps the caller's list object itself in place of the empty default, so later changes to
     * that list appear once the adapter is notified.
     */
    public CategoryAdapter(ArrayList<Category> arrayList, Context context) {
        this.categories = arrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.category_layout, viewGroup, false);
        // For a parent 1080 pixels wide each tile is 540 high; a parent not yet measured has width
        // 0 and gives height 0.
        itemView.getLayoutParams().height = viewGroup.getMeasuredWidth() / 2;
        return new MyViewHolder(itemView);

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int i) {
        // The image path is the category image folder plus getUrl, and Glide caches the fetched
        // source data on disk.
        final Category category = categories.get(i);

        //Set Category name
        holder.cName.setText(category.getName());

        //Get url of catogory image from main arrayList
        String url = "http://wallpapers.example/category_img/" +
                category.getUrl();

        //Fill category image in imageview using Glide
        Glide.with(context).load(url)
                .transition(GenericTransitionOptions.with(R.anim.image_anim))
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).
                        dontAnimate()).into(holder.imageView);



        holder.ripple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until Glide has set a drawable, so a tile that is still loading
                // or failed to load opens nothing. The listener is replaced on every bind, so it
                // always uses the category now bound.
                if(holder.imageView.getDrawable() != null) {
                    Intent intent = new Intent(context, DisplayCategoryWallpaper.class);
                    intent.putExtra("cName", category.getName());
                    context.startActivity(intent);
                }
            }
        });


    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView cName;
        ImageView imageView, ripple;

        public MyViewHolder(View itemView) {
            super(itemView);

            cName = (TextView)itemView.findViewById(R.id.category_name);
            imageView = (ImageView)itemView.findViewById(R.id.thumbnail);
            // The ripple overlay, not the image, is what receives the tap.
            ripple = itemView.findViewById(R.id.ripple);
        }
    }
}
