/*
 * Shows a grid of wallpapers and carries out what a user can do from a tile: open details, set as
 * wallpaper, download, or view info. Item height comes from the "column" value in the "GridSize"
 * preferences each time a holder is created. The "HighRes" flag from the same preferences is read
 * once in the constructor and decides whether binding loads the full image or the thumbnail. Each
 * holder starts ImageDetails on a tap and shows an action dialog on a long press. The set and
 * download actions look for a file under external storage named from the image's name, id and
 * extension, call downloadImage when it is absent, and then setAsWallpaper decodes that same file
 * on a worker thread.
 */
package com.elvitra.wallspy.adapters;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.activities.ImageDetails;
import com.elvitra.wallspy.fragments.DisplayItemInfo;
import com.elvitra.wallspy.models.Image;
import com.elvitra.wallspy.utils.ServerWork.IncrementData;
import com.elvitra.wallspy.utils.WallsPyConstants;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import static android.content.Context.MODE_PRIVATE;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder> {

    /**
     * Package-private so FavoriteAdapter can bind from the same list and flag. The constructor
     * replaces this empty default with the caller's list object, so changes to that list show only
     * after the adapter is notified.
     */
    ArrayList<Image> imageArrayList = new ArrayList<>();
    Context context;
    /**
     * Fixed for the adapter's lifetime: a later change to the HighRes preference takes effect only
     * in a newly built adapter.
     */
    boolean highResolution;



    public ImageAdapter(ArrayList<Image> arrayList, Context context) {
        this.imageArrayList = arrayList;
        this.context = context;
        // HighRes defaults to false when it was never saved, so thumbnails are shown until the
        // option is turned on.
        SharedPreferences sharedPreferences = context.getSharedPreferences("GridSize",MODE_PRIVATE);
        highResolution = sharedPreferences.getBoolean("HighRes",false);

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.img_thumb, viewGroup, false);
        // Height depends on the saved column count, which is read anew for every holder and
        // defaults to 1. For a parent 1080 pixels wide, 4 columns give 360, 2 give 560, 1 gives
        // 1430, and any other count such as 3 gives 640. If the parent has not been measured, its
        // width is 0 and the heights become 0, 20, 350 or 100.
        if(context.getSharedPreferences("GridSize", MODE_PRIVATE).getInt("column",1) == 4) {
            itemView.getLayoutParams().height = viewGroup.getMeasuredWidth() / 3;
        }
        else if(context.getSharedPreferences("GridSize", MODE_PRIVATE).getInt("column",1) == 2){
            itemView.getLayoutParams().height = (viewGroup.getMeasuredWidth() / 2)+20;
        }else if(context.getSharedPreferences("GridSize", MODE_PRIVATE).getInt("column",1) == 1){
            itemView.getLayoutParams().height =  (viewGroup.getMeasuredWidth()+350);
        }
        else{
            itemView.getLayoutParams().height = (viewGroup.getMeasuredWidth() / 2)+100;

        }
        return new MyViewHolder(itemView);

    }

    @Override
    public int getItemCount() {
        return imageArrayList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder myViewHolder, int i) {

        // Both branches use the image_anim transition and cache the fetched source data on disk.
        // They differ only in the path appended to the same remote folder.
        final Image image = imageArrayList.get(i);

        //If high resolution option is selected, set the original image in imageview instead of thumbnail
        if(highResolution) {
            String image_url = "http://wallpapers.example/casual/" + image.getImage_url();

            Glide.with(context).load(image_url)
                    .transition(GenericTransitionOptions.with(R.anim.image_anim))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).into(myViewHolder.imageView);

        }
        //else use the thumbnail image
        else{

            String thumbnail = "http://wallpapers.example/casual/" + image.getThumbnail_url();

            Glide.with(context).load(thumbnail)
                    .transition(GenericTransitionOptions.with(R.anim.image_anim))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).into(myViewHolder.imageView);

        }

    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        AppCompatActivity activity;
        ImageView imageView;
        ImageView ripple;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.thumbnails);
            ripple = itemView.findViewById(R.id.ripple);
            // Both listeners sit on the ripple overlay. Each handler reads getAdapterPosition when
            // the event fires, so it acts on the item bound to this holder at that moment.
            ripple.setOnClickListener(this);
            ripple.setOnLongClickListener(this);
            // The cast throws ClassCastException unless the adapter was built with an
            // AppCompatActivity. The activity supplies the layout inflater, the Alerter host and
            // the fragment manager used below.
            activity = (AppCompatActivity) context;

        }

        @Override
        public void onClick(View view) {
            // A tap does nothing until Glide has put a drawable in the view. The Image travels to
            // ImageDetails as a Serializable extra under "wallpaper".
            if(imageView.getDrawable() != null) {
                Intent intent = new Intent(context, ImageDetails.class);
                intent.putExtra("wallpaper", imageArrayList.get(getAdapterPosition()));
                context.startActivity(intent);
            }

        }

        @Override
        public boolean onLongClick(View view) {
            // Builds a dialog from the shourcut layout showing the item's thumbnail and category,
            // with set, download and info buttons wired below. Returning true consumes the long
            // press.
            final Image currentImage = imageArrayList.get(getAdapterPosition());

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PauseDialog);
            LayoutInflater inflater = activity.getLayoutInflater();
            View view1 = inflater.inflate(R.layout.shourcut, null);
            ImageView imageView = (ImageView) view1.findViewById(R.id.thumb);
            TextView category_txt = (TextView) view1.findViewById(R.id.category_name);
            // The preview always loads the thumbnail, whatever the HighRes setting.
            Glide.with(context).load("http://wallpapers.example/casual/" + currentImage.getThumbnail_url()).
                    transition(GenericTransitionOptions.with(R.anim.image_anim))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).into(imageView);
            category_txt.setText(currentImage.getCategory());
            builder.setView(view1);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(true);

            Button set = (Button) view1.findViewById(R.id.set);
            Button download = (Button) view1.findViewById(R.id.download);
            Button info = (Button) view1.findViewById(R.id.info);

            set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This handler reads the image again from the current adapter position rather
                    // than using currentImage. The extension taken below runs from the last dot to
                    // the end, so "nature/lake.jpeg" gives ".jpeg". A url with no dot makes
                    // lastIndexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    final WallsPyConstants wallsPyConstants = new WallsPyConstants(context);

                    //Get the selected wallpaper
                    final Image image = imageArrayList.get(getAdapterPosition());

                    //Extract the extension (.png. jpg, .jpeg) from original image name
                    final String wallpaper_extn = image.getImage_url().
                            substring((image.getImage_url().lastIndexOf("."))
                                    , (image.getImage_url().length()));


                    //If user is using Nougat or above that they checks if user want to set this wallpaper on home screen, lock screen or both
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From API 24 on, a second dialog from the setwallpaper layout offers
                        // Home, Lock and Both. These map to the action strings "homescreen",
                        // "lockscreen" and "bothscreen", which downloadImage and setAsWallpaper
                        // pass along.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PauseDialog);

                        //Creates the alert dialog
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View view1 = inflater.inflate(R.layout.setwallpaper, null);
                        MaterialRippleLayout Home = view1.findViewById(R.id.Home);
                        MaterialRippleLayout Lock = view1.findViewById(R.id.Lock);
                        MaterialRippleLayout Both = view1.findViewById(R.id.Both);
                        builder.setView(view1);
                        final AlertDialog dialog = builder.create();
                        dialog.setCancelable(true);

                        // Each choice builds the file path from external storage, the folder name,
                        // then name, id and extension, which matches the name downloadImage saves
                        // under. An existing file is applied at once. A missing one is downloaded
                        // first, and downloadImage applies it with the same action when the
                        // download finishes.
                        Home.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Check if the wallpaper is already downloaded or not
                                File folder = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn);

                                //If it is already downloaded then set that image as wallpaper
                                if (folder.exists()) {
                                    setAsWallpaper("homescreen", image);
                                }
                                //If not then, download it from server then set as wallpaper
                                else {
                                    downloadImage("homescreen");
                                }
                                // The choice dialog closes as soon as the work starts; the
                                // wallpaper itself is applied later on the worker thread.
                                dialog.dismiss();
                            }
                        });

                        Lock.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Check if the wallpaper is already downloaded or not
                                File folder = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn);

                                //If it is already downloaded then set that image as wallpaper
                                if (folder.exists()) {
                                    setAsWallpaper("lockscreen", image);
                                }
                                //If not then, download it from server then set as wallpaper
                                else {
                                    downloadImage("lockscreen");
                                }
                                dialog.dismiss();
                            }
                        });

                        Both.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Check if the wallpaper is already downloaded or not
                                File folder = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn);

                                //If it is already downloaded then set that image as wallpaper
                                if (folder.exists()) {
                                    setAsWallpaper("bothscreen", image);
                                }
                                //If not then, download it from server then set as wallpaper
                                else {
                                    downloadImage("bothscreen");
                                }
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        // Replaces the dialog window's default background with a transparent one,
                        // so only the inflated layout's own drawing shows.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    }

                    //If previous device, don't have above feature so just set the wallpaper just like the previous method
                    else {

                        //Check if the wallpaper is already downloaded or not
                        File folder = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn);

                        //If it is already downloaded then set that image as wallpaper
                        if (folder.exists()) {
                            // Below API 24 no choice is offered and the action is always
                            // "homescreen", which setAsWallpaper applies with the single-argument
                            // setBitmap.
                            setAsWallpaper("homescreen", image);
                        }
                        //If not then, download it from server then set as wallpaper
                        else {
                            downloadImage("homescreen");
                        }

                    }
                    // The long-press dialog is dismissed in both branches, even right after the
                    // choice dialog appears. The choice dialog is a separate AlertDialog, so it
                    // stays open.
                    dialog.dismiss();

                }
            });


            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final WallsPyConstants wallsPyConstants = new WallsPyConstants(context);

                    //Get the selected wallpaper
                    final Image image = imageArrayList.get(getAdapterPosition());

                    //Extract the extension (.png. jpg, .jpeg) from original image name
                    final String wallpaper_extn = image.getImage_url().
                            substring((image.getImage_url().lastIndexOf("."))
                                    , (image.getImage_url().length()));

                    //Check if the wallpaper is already downloaded or not
                    File folder = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn);

                    //If it exists then just show alerter
                    if (folder.exists()) {
                        // When the file exists, the long-press dialog stays open and only a green
                        // notice shows for 2000 ms. Otherwise the dialog closes and downloadImage
                        // runs with "download", which saves the file without setting it as
                        // wallpaper.
                        Alerter.create(activity)
                                .setTitle("Hey there!")
                                .setText("This wallpaper is already downloaded")
                                .setBackgroundColorRes(R.color.green)
                                .setDuration(2000)
                                .show();
                    }
                    //if not then download it from server
                    else {
                        downloadImage("download");
                        dialog.dismiss();
                    }

                }
            });

            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment receives the Image under "wallpaper" and "hide" under "a". Any
                    // exception while building or showing it is printed, and the dialog is
                    // dismissed either way.
                    try {
                        Bundle bundle = new Bundle();

                        //setup the item and type
                        bundle.putSerializable("wallpaper", imageArrayList.get(getAdapterPosition()));
                        bundle.putString("a", "hide");

                        FragmentManager manager = activity.getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        DisplayItemInfo displayItemInfo = new DisplayItemInfo();
                        displayItemInfo.setArguments(bundle);
                        displayItemInfo.show(transaction, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
            // Same transparent window background as the choice dialog.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return true;
        }


        //Download the wallpaper from the server
        public void downloadImage(final String action) {

            //Show alert progress dialog
            final Alerter alerterDownload = Alerter.create(activity)
                    .setTitle("Downloading...")
                    .setText("Just a sec")
                    .setBackgroundColorRes(R.color.alerterDownload)
                    .setText("")
                    .setIcon(R.drawable.ic_download)
                    .enableInfiniteDuration(true);
            // The progress alert has no timeout and stays until the completion or error handler
            // hides it. action is the follow-up action: "download" only reports completion, and any
            // other value is passed on to setAsWallpaper.
            alerterDownload.show();

            //WallsPyConstants object
            final WallsPyConstants wallsPyConstants = new WallsPyConstants(context);

            //Get the selected wallpaper
            final Image image = imageArrayList.get(getAdapterPosition());

            //Extract the extension (.png. jpg, .jpeg) from original image name
            final String wallpaper_extn = image.getImage_url().
                    substring((image.getImage_url().lastIndexOf("."))
                            , (image.getImage_url().length()));

            //Build the download process using AndroidNetwroking
            final DecimalFormat df = new DecimalFormat();
            // downloadImage takes its image from the current adapter position. Progress figures
            // keep at most two decimals, and this one format is shared by every progress callback
            // of this download.
            df.setMaximumFractionDigits(2);
            // The file is saved in the external storage folder as name + id + extension, the same
            // name the existence checks and setAsWallpaper build, so a finished download is found
            // by the next action.
            AndroidNetworking.download("http://wallpapers.example/casual/" + image.getImage_url(),
                    (Environment.getExternalStorageDirectory() + wallsPyConstants.getFolderName()),
                    (image.getName() + image.getId() + wallpaper_extn))
                    .build()
                    .setDownloadProgressListener(new DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDone, long totalBytes) {

                            //Showing download progress in alert
                            if(totalBytes > 1000*1024) {
                                // Totals above 1,024,000 bytes are shown in megabytes and smaller
                                // ones in kilobytes. For example, 524,288 of 2,097,152 bytes shows
                                // "0.5MB / 2MB", and 512,000 of 1,024,000 bytes stays in the KB
                                // branch because the test is strictly greater.
                                alerterDownload.setText(df.format(((float) bytesDone / (1024) / 1024)) + "MB / " +
                                        df.format(((float) totalBytes / 1024) / 1024) + "MB");
                            }
                            else{
                                // Both figures keep up to two decimals (1536 bytes shows "1.5KB").
                                alerterDownload.setText(df.format(((float) bytesDone / 1024))+"KB / "+df.format(((float) totalBytes / 1024)) + "KB");
                            }
                        }

                    })
                    .startDownload(new DownloadListener() {
                        // Steps run in this order: report the image id through IncrementData, hide
                        // the progress alert, then either apply the wallpaper for the requested
                        // action or announce completion, and finally make the new file known to
                        // the media store.
                        @Override
                        public void onDownloadComplete() {

                            // Increment the values of download on server
                            new IncrementData(image.getId()).execute("download");
                            //Hide the progress dialog
                            alerterDownload.hide();

                            //If requested action was not just download it then set the wallpaper accordingly
                            if(!action.equals("download")){
                                setAsWallpaper(action, image);
                            }

                            //Else show that the wallpaper is downloaded
                            else {
                                Alerter.create(activity)
                                        .setTitle("Download completed...")
                                        .setBackgroundColorRes(R.color.green)
                                        .show();
                            }

                            //Update the gallery with newly downloaded wallpaper
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                // Before API 19 the media scanner is triggered by broadcasting
                                // ACTION_MEDIA_MOUNTED with the file path. From API 19 on, only
                                // this one file is scanned, with the mime type left null for the
                                // scanner to infer and an empty completion callback.
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn).getAbsolutePath())));
                            } else {
                                String[] paths = new String[]{new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn).getAbsolutePath()};
                                MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                            }

                        }

                        @Override
                        public void onError(ANError error) {
                            // The error alert appears only while some alert is still showing,
                            // normally the progress one. That alert is hidden first, then a red
                            // message replaces it for 2000 ms.
                            if (Alerter.isShowing()) {
                                alerterDownload.hide();
                                Alerter.create(activity)
                                        .setTitle("Unable to download!")
                                        .setText("Connection error or you haven't given the storage permission")
                                        .setBackgroundColorInt(Color.RED)
                                        .setIcon(R.drawable.ic_download)
                                        .setDuration(2000)
                                        .show();
                            }
                        }
                    });

        }
        //This Method set the selected wallpaper as wallpaper on user device
        public void setAsWallpaper(final String onWhat, final Image image) {

            // Called from the long-press actions when the file already exists and from
            // onDownloadComplete after a download. onWhat is also inserted into the waiting text,
            // so "lockscreen" shows "Setting wallpaper on your lockscreen". That alert has no
            // timeout and stays until the thread hides it.
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

            //Show a waiting alert
            Alerter.create(activity).setTitle("Please wait...")
                    .setText("Setting wallpaper on your "+onWhat)
                    .setBackgroundColorRes(R.color.green)
                    .enableInfiniteDuration(true)
                    .show();

            //Rather than using the main thread, it uses another thread to perform the background task
            Thread thread = new Thread(new Runnable() {
                // Decoding and setBitmap run off the main thread. The file is found from the image
                // chosen when the action began, whatever the holder shows by the time this runs.
                public void run() {
                    final WallsPyConstants wallsPyConstants = new WallsPyConstants(context);

                    //Extract the extension (.png. jpg, .jpeg) from original image name
                    final String wallpaper_extn = image.getImage_url().
                            substring((image.getImage_url().lastIndexOf("."))
                                    , (image.getImage_url().length()));

                    // The path is rebuilt from the image exactly as the existence checks and
                    // downloadImage build it.
                    File wallpaperFile = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + image.getName() + image.getId() + wallpaper_extn);
                    // The whole file is decoded at full size. decodeFile returns null when the
                    // file is missing or cannot be decoded.
                    Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    try {
                        // "homescreen" sets FLAG_SYSTEM from API 24 and uses the single-argument
                        // setBitmap before that. "lockscreen" sets FLAG_LOCK and makes no call
                        // below API 24. Any other value, including "bothscreen", sets FLAG_SYSTEM
                        // then FLAG_LOCK from API 24 and makes no call below it. In each
                        // four-argument call, a null crop hint uses the whole bitmap and true
                        // allows backup.
                        switch (onWhat) {
                            case "homescreen":
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                                else
                                    wallpaperManager.setBitmap(bitmap);
                                break;

                            case "lockscreen":
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                                break;
                            default:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                                    wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                                }
                                break;
                        }

                        // Hides the waiting alert before showing the success alert, which lasts
                        // 1000 ms.
                        if (Alerter.isShowing()) {
                            Alerter.hide();
                        }
                        Alerter.create(activity).setTitle("Wallpaper Updated!")
                                .setBackgroundColorRes(R.color.green)
                                .setDuration(1000)
                                .show();

                    } catch (Exception e) {
                        // setBitmap can throw IOException. The trace is printed, and the red error
                        // alert for 2000 ms appears only if an alert is still showing, normally
                        // the waiting one.
                        e.printStackTrace();
                        if (Alerter.isShowing()) {
                            Alerter.hide();
                            Alerter.create(activity).setTitle("Error while updating wallpaper!")
                                    .setBackgroundColorInt(Color.RED)
                                    .setDuration(2000)
                                    .show();
                        }
                    }
                }
            });
            // Returns at once; the outcome is reported later through the alerts the thread shows.
            thread.start();
        }



    }
}
