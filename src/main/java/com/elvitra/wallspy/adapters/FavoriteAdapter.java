/*
 * Reuses ImageAdapter's list, HighRes flag, grid heights and tap and long-press actions, and
 * changes only how each image is bound. Binding loads the full image when HighRes was on at
 * construction and the thumbnail otherwise, both from the same remote folder.
 */
package com.elvitra.wallspy.adapters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.models.Image;

import java.util.ArrayList;

public class FavoriteAdapter extends ImageAdapter {

    public FavoriteAdapter(ArrayList<Image> arrayList, Context context) {
        super(arrayList, context);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageAdapter.MyViewHolder myViewHolder, int i) {
        final Image image = imageArrayList.get(i);
        // Unlike the parent's binding, both requests add dontAnimate(), while the image_anim
        // transition is still set.
        if(highResolution) {
            String image_url = "http://wallpapers.example/casual/" + image.getImage_url();

            Glide.with(context).load(image_url)
                    .transition(GenericTransitionOptions.with(R.anim.image_anim))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).
                            dontAnimate()).into(myViewHolder.imageView);

        }
        else{

            String thumbnail = "http://wallpapers.example/casual/" + image.getThumbnail_url();

            Glide.with(context).load(thumbnail)
                    .transition(GenericTransitionOptions.with(R.anim.image_anim))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).
                            dontAnimate()).into(myViewHolder.imageView);

        }
    }
}
