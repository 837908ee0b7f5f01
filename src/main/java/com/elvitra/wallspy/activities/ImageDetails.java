/*
 * Shows one wallpaper passed in the launching Intent under "wallpaper". It first shows a blurred
 * background and a plain thumbnail, then the full image loaded by Glide, and lets the user
 * favorite, download, share, report or set it as home or lock wallpaper. The full load fills
 * WallsPy and sets isReady, and the set-wallpaper, full-view and refresh paths check isReady, so
 * that load must finish before those actions do anything. Favorites are kept in a Room database
 * that is queried on the main thread. Downloads go through AndroidNetworking into the wallpaper
 * folder on external storage, and one progress Alerter serves both plain downloads and the
 * download that comes before sharing.
 */
package com.elvitra.wallspy.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.arch.persistence.room.Room;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.fragments.DisplayItemInfo;
import com.elvitra.wallspy.fragments.FullImageFragment;
import com.elvitra.wallspy.models.Image;
import com.elvitra.wallspy.utils.RoomDb;
import com.elvitra.wallspy.utils.ServerWork.IncrementData;
import com.elvitra.wallspy.utils.WallsPyConstants;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.text.DecimalFormat;

import jp.wasabeef.blurry.Blurry;

/**
 * Each instance serves one wallpaper; the fields below carry loading and wallpaper-setting state
 * between onCreate, the click listeners and the asynchronous Glide, network and thread callbacks.
 */
public class ImageDetails extends AppCompatActivity {
    private ImageView imageView;
    private ImageView pimg;
    /**
     * Extension cut from the image URL including its dot, for example ".jpg"; wallpaperFileName
     * appends it so saved files keep the server's format.
     */
    private String wallpaperExtension;
    /**
     * Mirrors whether this wallpaper's id is stored in favorites; read from the database in
     * onCreate and flipped together with the heart icon on every toggle and every UNDO.
     */
    private boolean isFavorite = false;
    private RoomDb favoritesRoomDatabase;
    private TextView res;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Full-resolution bitmap delivered by loadFullImage; setAsWallpaper reads it, cropped or
     * whole, and it stays null until the load succeeds.
     */
    private Bitmap WallsPy;
    /**
     * Set to true only in loadFullImage's success callback; it gates the set-wallpaper dialog, the
     * single-tap full view and whether swipe refresh reloads.
     */
    private boolean isReady = false;
    private Image image;
    private FloatingActionButton favorite, download;
    /**
     * Reassigned every time the set-wallpaper dialog is inflated; on the pre-N layout only
     * homeScreen is looked up, so lockScreen and bothScreen are not touched there.
     */
    private MaterialRippleLayout homeScreen, bothScreen, lockScreen;
    /**
     * bestFit is checked by default each time the dialog opens and is read later by setAsWallpaper
     * to decide whether to crop to the screen.
     */
    private RadioButton bestFit, scrollable;
    /**
     * Remember which screens already received this wallpaper during this activity's life, so
     * downloadAndSet can answer "Wallpaper Updated!" instead of setting it again.
     */
    private boolean isSetOnHomeScreen, isSetOnLockScreen;
    /**
     * Progress alert built by the download button or by shareWallpaper; downloadImage's progress
     * listener writes into it, so it has to be assigned before downloadImage starts.
     */
    private Alerter alerterDownload;
    private AdView mAdView;
    private WallsPyConstants wallsPyConstants;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Reason quoted in the report email body; it keeps this initial value until the user taps an
     * item in the report list.
     */
    private String reportItem = "Sexually Explicit";

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);
        // A counter kept in the "GridSize" preferences rises by one each time this screen is
        // created; apply() writes it in the background.
        SharedPreferences sharedPreferences = getSharedPreferences("GridSize", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int adCounter = sharedPreferences.getInt("adCounter", 0);
        adCounter++;
        editor.putInt("adCounter", adCounter);
        editor.apply();
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        wallsPyConstants = new WallsPyConstants(this);
        // Opens the "FavoriteWallpapers" Room database; allowMainThreadQueries lets the favorite
        // lookup and the toggle writes below run synchronously on the UI thread.
        favoritesRoomDatabase = Room.databaseBuilder(getApplicationContext(), RoomDb.class, "FavoriteWallpapers").allowMainThreadQueries().build();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // Pads the toolbar down by the status bar height so its buttons sit below the status bar;
        // getStatusBarHeight gives 0 if the system dimension is not found.
        toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        // The wallpaper arrives serialized in the Intent, and nearly every line below dereferences
        // it.
        image = (Image) getIntent().getSerializableExtra("wallpaper");
        // Keeps the text from the last dot to the end, so "walls/sky.night.jpg" gives ".jpg"; a
        // URL with no dot makes lastIndexOf return -1 and substring throw.
        wallpaperExtension = image.getImage_url().substring(image.getImage_url().lastIndexOf("."), image.getImage_url().length());
        TextView downloads, size;
        final ImageView blurImage = findViewById(R.id.blurimage);
        downloads = findViewById(R.id.downloads);
        downloads.setText(String.valueOf(image.getDownloads()));
        size = findViewById(R.id.size);
        size.setText(image.getSize());
        res = findViewById(R.id.resolution);
        // Placeholder until the full bitmap arrives; loadFullImage then writes its width and
        // height here.
        res.setText("...");
        // The thumbnail is loaded as a Bitmap so Blurry can blur it into the background view; DATA
        // caching keeps the downloaded bytes on disk, so the second thumbnail load below can be
        // served from cache.
        Glide.with(this)
                .asBitmap()
                .load("http://wallpapers.example/casual/" + image.getThumbnail_url())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Blurs on a background thread with radius 18 and fades the result in over
                        // 700 ms.
                        Blurry.with(ImageDetails.this).async().animate(700).radius(18).from(resource).into(blurImage);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // A failed thumbnail only leaves the background unblurred; nothing else
                        // reacts to it.
                        super.onLoadFailed(errorDrawable);
                    }
                });

        imageView = findViewById(R.id.img);
        pimg = findViewById(R.id.pimg);
        FloatingActionButton setAsWallpaper = findViewById(R.id.set_wallpaper);
        download = findViewById(R.id.download);
        ImageButton close = findViewById(R.id.close);
        AndroidNetworking.initialize(getApplicationContext());
        favorite = findViewById(R.id.favorite);
        swipeRefreshLayout = findViewById(R.id.refreshwallpaper);
        if (isReady) {
            pimg.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // While the full image loads, the thumbnail fills pimg; loadFullImage hides pimg and
            // shows imageView once the full bitmap is ready.
            Glide.with(this)
                    .load("http://wallpapers.example/casual/" + image.getThumbnail_url())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate())
                    .into(pimg);
        }
        // Starts an IncrementData task for this wallpaper's id with "views"; downloadImage runs
        // the same task with "download" after each finished download.
        new IncrementData(image.getId()).execute("views");
        // The full-resolution load starts at once; swipe refresh and the retry alert reach the
        // same method with the same URL.
        loadFullImage("http://wallpapers.example/casual/" + image.getImage_url());
        // Creates the wallpaper folder on external storage up front so later downloads have a
        // target directory.
        File wallpaperDirectory = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName());
        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs();
        }
        // Pull to refresh reloads only while isReady is false; after a successful load it just
        // stops the spinner and shows a toast.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isReady) {
                    Toast.makeText(ImageDetails.this, "Wallpaper loaded", Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);

                } else {
                    loadFullImage("http://wallpapers.example/casual/" + image.getImage_url());
                }
            }
        });
        // Favorite state is read once at start; if the query throws, isFavorite stays false and
        // the outline icon stays.
        try {
            if (favoritesRoomDatabase.roomDao().isWallpaperPresent(image.getId())) {
                favorite.setImageResource(R.drawable.ic_favorite_white);
                isFavorite = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each branch writes the database first and only then swaps icon and flag, so they follow
        // the stored state; the Snackbar's UNDO performs the opposite write.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up on each click to serve as the Snackbar's anchor.
                coordinatorLayout = findViewById(R.id.container);
                if (isFavorite) {
                    try {
                        // A fresh Image carrying only this wallpaper's id is handed to the DAO for
                        // removal, while UNDO re-adds the complete image object.
                        Image image = new Image();
                        image.setId(ImageDetails.this.image.getId());
                        favoritesRoomDatabase.roomDao().removeFavoriteWallpaper(image);
                        favorite.setImageResource(R.drawable.ic_favorite);
                        isFavorite = false;
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Removed from favorites", Snackbar.LENGTH_LONG)
                                .setAction("UNDO", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        favoritesRoomDatabase.roomDao().addFavoriteWallpaper(ImageDetails.this.image);
                                        favorite.setImageResource(R.drawable.ic_favorite_white);
                                        isFavorite = true;
                                    }
                                });
                        snackbar.setActionTextColor(Color.RED);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.WHITE);
                        // snackbar_text is the support design library's id for the Snackbar
                        // message view; it is recolored black so it reads on the white background.
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.BLACK);
                        snackbar.show();
                    } catch (Exception e) {
                        // If removal throws, the icon and isFavorite keep their old values because
                        // the assignments after the DAO call are skipped.
                        Alerter.create(ImageDetails.this)
                                .setTitle("Error!")
                                .setText("Unable to remove favorite")
                                .setIcon(R.drawable.ic_favorite_bn)
                                .setDuration(2000L)
                                .setBackgroundColorRes(R.color.red)
                                .show();
                    }

                } else {
                    try {
                        // Adding stores the complete Image object, unlike removal, which passes
                        // only the id.
                        favoritesRoomDatabase.roomDao().addFavoriteWallpaper(ImageDetails.this.image);
                        favorite.setImageResource(R.drawable.ic_favorite_white);
                        isFavorite = true;
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Added to favorites", Snackbar.LENGTH_LONG)
                                .setAction("UNDO", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Image image = new Image();
                                        image.setId(ImageDetails.this.image.getId());
                                        favoritesRoomDatabase.roomDao().removeFavoriteWallpaper(image);
                                        favorite.setImageResource(R.drawable.ic_favorite);
                                        isFavorite = false;
                                    }
                                });
                        snackbar.setActionTextColor(Color.RED);
                        // changing snack bar text color
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.WHITE);
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.BLACK);
                        snackbar.show();
                    } catch (Exception e) {
                        // On failure the icon and flag stay unchanged, since they are set only
                        // after the insert returns.
                        Toast.makeText(ImageDetails.this, "Favorite insertion failed", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
        // The listener returns true for every event, so imageView consumes all touches and the
        // GestureDetector alone decides what a tap does.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(ImageDetails.this, new GestureDetector.SimpleOnGestureListener() {
                // Double tap opens DisplayItemInfo with the wallpaper and works even before the
                // full image has loaded.
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("wallpaper", image);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    DisplayItemInfo displayItemInfo = new DisplayItemInfo();
                    displayItemInfo.setArguments(bundle);
                    displayItemInfo.show(transaction, "");
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (isReady) {
                        Bundle bundle = new Bundle();
                        // FullImageFragment receives the URL rather than the bitmap, and is opened
                        // only once isReady is true.
                        bundle.putString("url", "http://wallpapers.example/casual/" + image.getImage_url());
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE);
                        FullImageFragment fullImageFragment = new FullImageFragment();
                        fullImageFragment.setArguments(bundle);
                        fullImageFragment.show(transaction, "");
                    }

                    return true;
                }
            });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        setAsWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the full bitmap exists WallsPy is null, so the dialog is not offered and
                // a toast asks the user to wait.
                if (isReady) {
                    // WallpaperManager's per-screen flags exist from API 24 (N), so only there
                    // does the dialog offer Home, Lock and Both; older versions get a layout with
                    // Home alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ImageDetails.this, R.style.PauseDialog);
                        View mView = getLayoutInflater().inflate(R.layout.setwallpaper, null);
                        homeScreen = mView.findViewById(R.id.Home);
                        lockScreen = mView.findViewById(R.id.Lock);
                        bothScreen = mView.findViewById(R.id.Both);
                        bestFit = mView.findViewById(R.id.bestFit);
                        scrollable = mView.findViewById(R.id.scrollable);
                        // Preselecting bestFit means setAsWallpaper crops to the screen unless the
                        // user switches to scrollable.
                        bestFit.setChecked(true);
                        builder.setView(mView);
                        final AlertDialog dialog = builder.create();
                        dialog.setCancelable(true);
                        homeScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed first; setting continues in
                                // downloadAndSet, which shows its own progress alert.
                                dialog.dismiss();
                                downloadAndSet("homescreen");
                            }
                        });
                        lockScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadAndSet("lockscreen");
                            }
                        });
                        bothScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadAndSet("bothscreen");
                            }
                        });
                        dialog.show();
                        // Applied after show() so the window exists; the transparent background
                        // leaves only the inflated layout visible.
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ImageDetails.this, R.style.PauseDialog);
                        View mView = getLayoutInflater().inflate(R.layout.setwallpaper_just_home, null);
                        homeScreen = mView.findViewById(R.id.Home);
                        bestFit = mView.findViewById(R.id.bestFit);
                        scrollable = mView.findViewById(R.id.scrollable);
                        bestFit.setChecked(true);
                        builder.setView(mView);
                        final AlertDialog dialog = builder.create();
                        dialog.setCancelable(true);
                        homeScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadAndSet("homescreen");
                            }
                        });
                        dialog.show();
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                    }
                } else {
                    Toast.makeText(ImageDetails.this, "Try again when the wallpaper is fully loaded", Toast.LENGTH_SHORT).show();
                }
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks for a copy with the same file name in the wallpaper folder before starting
                // a new download.
                File file = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + wallpaperFileName());
                if (file.exists()) {
                    Alerter.create(ImageDetails.this)
                            .setTitle("Hey there!")
                            .setText("This wallpaper is already downloaded")
                            .setBackgroundColorRes(R.color.green)
                            .setDuration(2000L)
                            .show();
                } else {
                    // The second setText("") replaces "Just a sec", so the alert opens with empty
                    // text until the first progress callback fills it.
                    alerterDownload = Alerter.create(ImageDetails.this)
                            .setTitle("Downloading...")
                            .setText("Just a sec")
                            .setBackgroundColorRes(R.color.alerterDownload)
                            .setText("")
                            .setIcon(R.drawable.ic_download)
                            .enableInfiniteDuration(true);
                    alerterDownload.show();
                    // Action "download" makes onDownloadComplete show "Download Completed!"
                    // instead of sharing.
                    downloadImage("http://wallpapers.example/casual/" + image.getImage_url(), Environment.getExternalStorageDirectory() + wallsPyConstants.getFolderName(), wallpaperFileName(), "download");
                }

            }
        });
        // On API 19 and above with an on-screen navigation bar, the bar is made translucent so
        // content extends under it, and the margins below lift the card and the ad above it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (hasSoftKeys()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    // The card's bottom margin is twice the bar height plus 60 px, so a 126 px bar
                    // gives 312 px; the ad view is raised by one bar height, 126 px.
                    setMargins(findViewById(R.id.cardView), 0, 0, 0, getSoftButtonsBarSizePort(this) * 2 + 60);
                    setMargins(mAdView, 0, 0, 0, getSoftButtonsBarSizePort(this));
                }
            }
        }

    }

    /**
     * Replaces all four margins, with left and right at 0 and the given top and bottom; if the
     * view's LayoutParams hold no margins it does nothing.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(0, t, 0, b);
            v.requestLayout();
        }
    }

    /**
     * Returns the navigation bar's height in pixels as the gap between full and usable display
     * height, for example 1920 real minus 1794 usable gives 126; it returns 0 below API 17 or when
     * there is no gap.
     */
    public static int getSoftButtonsBarSizePort(Activity activity) {
// getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            // getMetrics reports the height left after system decorations; it is saved before
            // getRealMetrics overwrites the same object with the full size.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

            }
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    /**
     * Reports on-screen keys when the real display exceeds the usable area in width or height;
     * below API 17 the real metrics stay at zero, both differences are negative, and the result is
     * false.
     */
    public boolean hasSoftKeys() {
        boolean hasSoftwareKeys;
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(realDisplayMetrics);
        }
        final int realHeight = realDisplayMetrics.heightPixels;
        final int realWidth = realDisplayMetrics.widthPixels;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        final int displayHeight = displayMetrics.heightPixels;
        final int displayWidth = displayMetrics.widthPixels;
        hasSoftwareKeys = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        return hasSoftwareKeys;
    }

    /**
     * Joins name, id and extension and turns every slash or backslash into an underscore so the
     * result is one path segment; name "Sky/Night", id 42 and ".png" give "Sky_Night42.png". The
     * download check, sharing and media scan all rebuild the path from this.
     */
    private String wallpaperFileName() {
        return (image.getName() + image.getId() + wallpaperExtension).replaceAll("[/\\\\]", "_");
    }

    /**
     * Looks up the framework's "status_bar_height" dimension by name; getIdentifier returns 0 when
     * it is missing, which leaves the result at 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_details_menu, menu);
        // Returning true makes the menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The detail sheet also receives the wallpaper's name under "path".
        if (item.getItemId() == R.id.deatil) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("wallpaper", image);
            bundle.putSerializable("path", image.getName());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE);
            DisplayItemInfo displayItemInfo = new DisplayItemInfo();
            displayItemInfo.setArguments(bundle);
            displayItemInfo.show(transaction, "");
        } else if (item.getItemId() == R.id.share) {
            // Sharing needs a local file, so the user confirms the download first;
            // setCancelable(false) leaves only the two buttons to close the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Download required");
            builder.setMessage("Before you share this wallpaper you need to download it.");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // shareWallpaper either shares a file already on disk or downloads it first.
                    shareWallpaper();
                }
            });
            builder.create().show();
        } else if (item.getItemId() == R.id.report) {
            final String[] items = getResources().getStringArray(R.array.Report);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title shows the wallpaper id, which is also the email subject.
            builder.setTitle("REPORT ITEM: " + image.getId());
            // Index 0 is shown as preselected, but reportItem changes only when an item is tapped.
            builder.setSingleChoiceItems(R.array.Report, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    reportItem = items[i];
                }

            });
            builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle
                    // email.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:reports@wallpapers.example"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report Item ID: " + image.getId());
                    if (reportItem.equals("Copyrighted")) {
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please explain and prove that this Art Work is yours. We'll notify you after reviewing your statement");
                    } else {
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please briefly explain why you found it '" + reportItem + "'");
                    }
                    startActivity(Intent.createChooser(emailIntent, "Report via"));
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });
            builder.create().show();
        }
        // Every item, handled or not, is also passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the saved file if present; otherwise downloads it with action "share", and
     * onDownloadComplete calls this method again, which then finds the file and shares it.
     */
    public void shareWallpaper() {
        File pictureFile = new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + wallpaperFileName());
        if (pictureFile.exists()) {
            try {
                // A content Uri from the app's FileProvider; other apps may not open file:// Uris.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pictureFile);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("image/*");
                // Grants the receiving app temporary read access to the content Uri; without it
                // the receiver cannot open the file.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, "Share Wallpaper"));
            } catch (Exception e) {
                // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
                // outside the provider's configured paths; any such failure lands in this
                // persistent red alert.
                Alerter.create(ImageDetails.this)
                        .setTitle("Unknown error!")
                        .setText("Make sure you have give storage permission")
                        .setBackgroundColorRes(R.color.red)
                        .setIcon(R.drawable.ic_download)
                        .enableInfiniteDuration(true)
                        .show();
            }

        } else {
            alerterDownload = Alerter.create(ImageDetails.this)
                    .setTitle("Preparing...")
                    .setText("Just a sec")
                    .setBackgroundColorRes(R.color.alerterShare)
                    .setIcon(R.drawable.ic_download)
                    .enableInfiniteDuration(true);
            // The download button is disabled while the share download runs; both
            // onDownloadComplete and onError enable it again.
            download.setClickable(false);
            alerterDownload.show();
            // Downloads into the same folder and file name that this method checks above.
            downloadImage("http://wallpapers.example/casual/" + image.getImage_url(), Environment.getExternalStorageDirectory() + wallsPyConstants.getFolderName(), wallpaperFileName(), "share");
        }
    }

    /**
     * where is "homescreen", "lockscreen" or anything else meaning both, compared ignoring case. A
     * screen already set in this activity gets only the "Wallpaper Updated!" alert; otherwise a
     * persistent "Please wait..." alert is shown and setAsWallpaper hides it when done.
     */
    public void downloadAndSet(String where) {
        if (where.equalsIgnoreCase("homescreen")) {
            if (isSetOnHomeScreen) {
                Alerter.create(ImageDetails.this)
                        .setTitle("Wallpaper Updated!")
                        .setBackgroundColorRes(R.color.green)
                        .setDuration(1000L)
                        .show();
            } else {
                Alerter.create(ImageDetails.this)
                        .setTitle("Please wait...")
                        .setText("Setting wallpaper on your homescreen")
                        .setBackgroundColorRes(R.color.green)
                        .enableInfiniteDuration(true)
                        .show();
                setAsWallpaper("home");
            }
        } else if (where.equalsIgnoreCase("lockscreen")) {
            if (isSetOnLockScreen) {
                Alerter.create(ImageDetails.this)
                        .setTitle("Wallpaper Updated!")
                        .setBackgroundColorRes(R.color.green)
                        .setDuration(1000L)
                        .show();
            } else {
                Alerter.create(ImageDetails.this)
                        .setTitle("Please wait...")
                        .setText("Setting wallpaper on your lockscreen")
                        .setBackgroundColorRes(R.color.green)
                        .enableInfiniteDuration(true)
                        .show();
                setAsWallpaper("lock");
            }
        } else {
            // Both screens are skipped only when both are already set; after setting home alone,
            // choosing Both runs again and sets both.
            if (!(isSetOnHomeScreen && isSetOnLockScreen)) {
                Alerter.create(ImageDetails.this)
                        .setTitle("Please wait...")
                        .setText("Setting wallpaper on both screens")
                        .setBackgroundColorRes(R.color.green)
                        .enableInfiniteDuration(true)
                        .show();
                setAsWallpaper("both");
            } else {
                Alerter.create(ImageDetails.this)
                        .setTitle("Wallpaper Updated!")
                        .setBackgroundColorRes(R.color.green)
                        .setDuration(1000L)
                        .show();
            }
        }

    }

    /**
     * Starts the refresh spinner, loads the full bitmap and swaps it in; url is final so the retry
     * alert can reload the same address.
     */
    public void loadFullImage(final String url) {
        // The guard avoids restarting the spinner when the swipe gesture has already turned it on.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        Glide.with(ImageDetails.this)
                .asBitmap()
                .load(url)
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        pimg.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        // Hides any alert still on screen, such as the failure alert from an
                        // earlier attempt.
                        Alerter.hide();
                        isReady = true;
                        // WallsPy is stored in the same callback that sets isReady, so whenever
                        // the set-wallpaper dialog is reachable the bitmap exists.
                        WallsPy = resource;
                        imageView.setImageBitmap(resource);
                        // Shows the loaded pixel size, for example "1920x1080".
                        res.setText(String.valueOf(resource.getWidth() + "x" + resource.getHeight()));
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // The alert stays until swiped away or tapped; a tap hides it and calls
                        // loadFullImage again with the same URL, as many times as loading fails.
                        Alerter.create(ImageDetails.this)
                                .setTitle("Failed to load wallpaper!")
                                .setText("Click me to try again.")
                                .setBackgroundColorRes(R.color.red)
                                .enableSwipeToDismiss()
                                .enableInfiniteDuration(true)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Alerter.hide();
                                        loadFullImage(url);
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * onWhat is "home", "lock" or anything else for both. The bitmap is chosen on the calling
     * thread, and the setBitmap calls run on a new thread so writing the wallpaper does not hold
     * up the UI thread.
     */
    public void setAsWallpaper(final String onWhat) {
        final WallpaperManager wm = WallpaperManager.getInstance(ImageDetails.this);
        final Bitmap wallpaper;
        // bestFit comes from the dialog; cropping fits the image to the screen, while scrollable
        // hands over the full bitmap.
        if (bestFit.isChecked()) {
            wallpaper = cropBitmapFromCenterAndScreenSize(WallsPy);
        } else {
            wallpaper = WallsPy;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    switch (onWhat) {
                        case "home":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // A null crop hint uses the whole bitmap, true allows backup, and
                                // FLAG_SYSTEM targets the home screen only.
                                wm.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_SYSTEM);
                            } else {
                                // Before N the single-argument overload sets the one system
                                // wallpaper.
                                wm.setBitmap(wallpaper);
                            }
                            isSetOnHomeScreen = true;
                            break;
                        case "lock":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wm.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_LOCK);
                                isSetOnLockScreen = true;
                            }
                            break;
                        default:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wm.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_SYSTEM);
                                wm.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_LOCK);
                            }
                            isSetOnHomeScreen = true;
                            isSetOnLockScreen = true;
                            break;
                    }
                    // Replaces the persistent "Please wait..." alert from downloadAndSet with a
                    // short success alert.
                    if (Alerter.isShowing()) {
                        Alerter.hide();
                    }
                    Alerter.create(ImageDetails.this)
                            .setTitle("Wallpaper Updated!")
                            .setBackgroundColorRes(R.color.green)
                            .setDuration(1000L)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error alert appears only when an alert is still showing at the moment of
                    // the exception.
                    if (Alerter.isShowing()) {
                        Alerter.hide();
                        Alerter.create(ImageDetails.this)
                                .setTitle("Error while updating wallpaper!")
                                .setBackgroundColorInt(Color.RED)
                                .setDuration(2000L)
                                .show();
                    }

                }
            }
        }).start();
    }

    // Scales the bitmap to cover the portrait screen and crops its centre to the screen size
    private Bitmap cropBitmapFromCenterAndScreenSize(Bitmap bitmap) {
        // Worked example: a 1080x1920 screen and a 2000x1000 bitmap give ratioMax 0.5625 below
        // ratioBitmap 2.0, so the bitmap is scaled to 3840x1920 and a 1080x1920 window is cut
        // starting at x 1380.
        int screenWidth;
        int screenHeight;
        int finalWidth;
        int finalHeight;
        Bitmap scaledBitmap;
        try {
            float BitmapWidth = bitmap.getWidth();
            float BitmapHeight = bitmap.getHeight();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // getRealSize includes the navigation bar area; getSize on older versions gives
                // the size excluding decorations.
                display.getRealSize(size);

            } else {
                display.getSize(size);
            }
            // The longer side is always treated as height, so the crop targets portrait even when
            // the activity is landscape.
            if (size.y > size.x) {
                screenHeight = size.y;
                screenWidth = size.x;
            } else {
                screenHeight = size.x;
                screenWidth = size.y;
            }
            Log.i("TAG", "bitmap_width " + BitmapWidth);
            Log.i("TAG", "bitmap_height " + BitmapHeight);
            float ratioBitmap = BitmapWidth / BitmapHeight;
            float ratioMax = (float) screenWidth / (float) screenHeight;
            Log.i("TAG", "bitmap_ratio " + ratioBitmap);
            Log.i("TAG", "screen_ratio " + ratioMax);
            // When the bitmap is relatively narrower than the screen, width is matched and height
            // overflows: a 540x1440 bitmap has ratio 0.375, scales to 1080x2880, and its crop
            // starts at y (2880 - 1920) / 2 = 480.
            if (ratioMax > ratioBitmap) {
                finalHeight = (int) ((float) screenWidth / ratioBitmap);
                finalWidth = screenWidth;
            } else {
                finalWidth = (int) ((float) screenHeight * ratioBitmap);
                finalHeight = screenHeight;
            }

            scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
        } catch (Exception e) {
            // Any failure while measuring or scaling returns the original bitmap uncropped.
            return bitmap;
        }
        try {
            Log.i("TAG", "screenWidth " + screenWidth);
            Log.i("TAG", "screenHeight " + screenHeight);
            Log.i("TAG", "bitmapNewWidth " + finalWidth);
            Log.i("TAG", "bitmapNewHeight " + finalHeight);
            int bitmapGapX = (int) (((float) finalWidth - (float) screenWidth) / 2f);
            int bitmapGapY = (int) (((float) finalHeight - (float) screenHeight) / 2f);
            Log.i("TAG", "bitmapGapX " + bitmapGapX);
            Log.i("TAG", "bitmapGapY " + bitmapGapY);

            // The scaled bitmap covers the screen in both directions, so both gaps are zero or
            // more and the window is centred; if cutting fails the scaled but uncropped bitmap is
            // returned.
            return Bitmap.createBitmap(scaledBitmap, bitmapGapX, bitmapGapY, screenWidth, screenHeight);

        } catch (Exception e) {
            return scaledBitmap;
        }
    }

    /**
     * Saves URL as path/fileName. Action "share" makes completion call shareWallpaper, and any
     * other value shows "Download Completed!"; alerterDownload must already be assigned because
     * progress updates write to it.
     */
    public void downloadImage(String URL, String path, String fileName, final String action) {
        final DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        AndroidNetworking.download(URL, path, fileName)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // Above 1,024,000 bytes progress reads in MB, otherwise in KB, with at
                        // most two decimals: 524,288 of 2,097,152 bytes shows "0.5MB / 2MB", and
                        // 256,000 of 512,000 shows "250KB / 500KB".
                        if (totalBytes > 1024 * 1000) {
                            alerterDownload.setText(df.format(bytesDownloaded / 1024f / 1024f) + "MB / " + df.format(totalBytes / 1024f / 1024f) + "MB");
                        } else {
                            alerterDownload.setText(df.format(bytesDownloaded / 1024f) + "KB / " + df.format(totalBytes / 1024f) + "KB");
                        }
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Runs IncrementData with "download" for every finished download,
                        // including those started for sharing.
                        new IncrementData(ImageDetails.this.image.getId()).execute("download");
                        switch (action) {
                            case "share":
                                // Hides the progress alert before shareWallpaper, which now finds
                                // the file and opens the chooser.
                                if (Alerter.isShowing()) {
                                    Alerter.hide();
                                }
                                download.setClickable(true);
                                shareWallpaper();
                                break;
                            default:
                                // The completion alert replaces the progress alert only when an
                                // alert is still showing.
                                if (Alerter.isShowing()) {
                                    Alerter.hide();
                                    Alerter.create(ImageDetails.this)
                                            .setTitle("Download Completed!")
                                            .setBackgroundColorRes(R.color.alerterDownload)
                                            .setDuration(1000L)
                                            .show();
                                }
                        }
                        // Below KitKat a MEDIA_MOUNTED broadcast is sent with the file path; from
                        // KitKat on the media scanner is asked to scan the new file so gallery
                        // apps can list it, with an empty completion callback.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + wallpaperFileName()).getAbsolutePath())));
                        } else {
                            MediaScannerConnection.scanFile(ImageDetails.this,
                                    new String[]{new File(Environment.getExternalStorageDirectory(), wallsPyConstants.getFolderName() + wallpaperFileName()).getAbsolutePath()},
                                    null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Re-enables the download button that shareWallpaper disabled; the error
                        // alert replaces the progress alert only when an alert is still showing.
                        download.setClickable(true);
                        if (Alerter.isShowing()) {
                            Alerter.hide();
                            Alerter.create(ImageDetails.this).setTitle("Unable to download!").setText("Connection error or you haven't given the storage permission")
                                    .setBackgroundColorInt(Color.RED)
                                    .setIcon(R.drawable.ic_download)
                                    .setDuration(2000)
                                    .show();
                        }
                    }
                });
    }
}
