/*
 * Runs the app's main screen. It reads a saved theme name and applies it before inflating the
 * layout, then sets up the toolbar, navigation drawer, banner and interstitial ads, a connectivity
 * receiver, the favorites database and a storage permission request. Drawer items switch content
 * by showing one tagged fragment and hiding the rest in a single transaction on the same
 * container, so hidden fragments stay alive between switches. One shared preferences file holds
 * the theme, column count, filter, rating, subscription and ad counter values that several methods
 * read and write. The back button goes from the open drawer, to the home screen, to a rate prompt
 * or a double-press exit check.
 */
package com.elvitra.wallspy.activities;

import android.Manifest;
import android.arch.persistence.room.Room;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.fragments.About;
import com.elvitra.wallspy.fragments.DashboardFragment;
import com.elvitra.wallspy.fragments.HomeFragment;
import com.elvitra.wallspy.fragments.Settings;
import com.elvitra.wallspy.utils.RoomDb;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tapadoo.alerter.Alerter;

import java.util.ArrayList;

/**
 * Acts as the drawer's item listener itself, which is why onCreate passes this to the
 * NavigationView.
 */
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private TabLayout tabLayout;
    private FragmentManager manager;
    private FragmentTransaction transaction;
    private HomeFragment homeFragment;
    private DashboardFragment dashboardFragment;
    private Settings settingsFragment;
    private About aboutFragment;
    /**
     * Public and static so other classes can reach the favorites database without a reference to
     * this activity; every onCreate replaces it with a newly built instance.
     */
    public static RoomDb favoritesRoomDatabase;
    /**
     * Window in milliseconds in which a second back press on the home screen exits.
     */
    private static final int TIME_DELAY = 2000;
    /**
     * Time of the last back press, written at the end of every onBackPressed call; being static,
     * it is shared by all instances in the process.
     */
    private static long back_pressed;
    /**
     * Stays 0 until setFavoritesView first runs, then 1; setFavoritesView and onWindowFocusChanged
     * both branch on it.
     */
    private int count = 0;
    private SharedPreferences sharedPreferences;
    /**
     * One editor serves every write in this class; each put is followed by commit, which writes
     * synchronously before returning.
     */
    private SharedPreferences.Editor editor;
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private int STORAGE_PERMISSION_CODE = 1;
    /**
     * Theme name read once in onCreate; it picks the style, status and navigation bar colors,
     * header logo, menu icon tint and search view colors.
     */
    private String colorName;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private NetworkInfoReceiver networkInfoReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same file supplies the theme here and later the column, filter, rating, subscription
        // and ad counter values.
        sharedPreferences = getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        /*Theming*/
        colorName = sharedPreferences.getString("Theme", "Default");

        // setTheme has to run before setContentView, or the views would inflate with the manifest
        // theme; a name that matches no case leaves that theme in place.
        switch (colorName) {
            case "Default":
                setTheme(R.style.AppTheme);
                break;
            case "Red":
                setTheme(R.style.AppThemeRed);
                break;
            case "Blue Grey":
                setTheme(R.style.AppThemeBlueGrey);
                break;
            case "Brown":
                setTheme(R.style.AppThemeBrown);
                break;
            case "Amoled":
                setTheme(R.style.AppThemeAmoled);
                break;
            case "Dark":
                setTheme(R.style.AppThemeDark);
                break;
            case "Light":
                setTheme(R.style.AppThemeLight);
                break;
        }

        setContentView(R.layout.activity_base);

        FirebaseApp.initializeApp(this);
        // The ads SDK is initialized before startAds issues its first requests.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // startAds looks up the banner view by id, so it must come after setContentView.
        startAds();
        tabLayout = findViewById(R.id.tab);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On API 23 and up the Light theme gets a light status bar flag, so the system draws dark
        // icons that stay visible on the light color.
        if (colorName.equals("Light")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = getWindow().getDecorView();
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.light));
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        /*Color The Navigation Bar*/
        if (sharedPreferences.getBoolean("ColorNavigationBar", false)) {
            // Runs only when the user enabled navigation bar coloring; the bar takes the dark
            // primary color of the chosen theme, and below API 21 the setter does not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                switch (colorName) {
                    case "Default":
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkDefault));
                        break;
                    case "Red":
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkRed));
                        break;
                    case "Blue Grey":
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkBlueGrey));
                        break;
                    case "Brown":
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkBrown));
                        break;
                    case "Amoled":
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkAmoled));
                        break;
                    case "Dark":
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkDark));
                        break;
                    case "Light":
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkLight));
                        break;
                }
            }
        }

        /*Favorites*/
        favoritesRoomDatabase = Room.databaseBuilder(getApplicationContext(), RoomDb.class, "FavoriteWallpapers").allowMainThreadQueries().build();

        // The try/catch keeps a null action bar from ending onCreate with a NullPointerException;
        // the same guard wraps every setTitle call in this class.
        try {
            getSupportActionBar().setTitle("WallsPy");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Internet Receiver
        IntentFilter intentFilter = new IntentFilter();
        // CONNECTIVITY_ACTION is broadcast on network changes; the receiver is registered here and
        // unregistered in onDestroy.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        networkInfoReceiver = new NetworkInfoReceiver();
        registerReceiver(networkInfoReceiver, intentFilter);

        drawer = findViewById(R.id.drawer);

        // The toggle ties the toolbar's menu button to the drawer; syncState sets the icon to
        // match whether the drawer is open right now.
        ActionBarDrawerToggle toggleIcon = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggleIcon);
        toggleIcon.syncState();


        navigationView = findViewById(R.id.nav_view);
        // Home starts checked, which onBackPressed tests to decide whether a press returns home or
        // heads toward exit.
        navigationView.setCheckedItem(R.id.navigation_home);
        navigationView.setNavigationItemSelectedListener(this);

        // The header logo image depends on the theme: one image for Light and another for every
        // other theme.
        if (colorName.equals("Light")) {
            View headerView = navigationView.getHeaderView(0);
            ImageView logo = headerView.findViewById(R.id.logo);
            Glide.with(this).load("http://assets.example/misc/lb.png").into(logo);
        } else {
            View headerView = navigationView.getHeaderView(0);
            ImageView logo = headerView.findViewById(R.id.logo);
            Glide.with(this).load("http://assets.example/misc/lw.png").into(logo);
        }

        //Check If Permission is Allowed
        if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks only when the permission is missing; the answer arrives in
            // onRequestPermissionsResult.
            requestStoragePermission();
        }

        // The four fragments are created once per activity instance and reused by the set*View
        // methods, which add each one only when its tag is not already present.
        homeFragment = new HomeFragment();
        dashboardFragment = new DashboardFragment();
        settingsFragment = new Settings();
        aboutFragment = new About();
        displayHome();
    }

    public void startAds() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                editor.putInt("adCounter", 1);
                editor.commit();
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                editor.putInt("adCounter", 1);
                editor.commit();
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                editor.putInt("adCounter", 1);
                editor.commit();
            }
        });

    }

    /**
     * shouldShowRequestPermissionRationale is true after an earlier denial, so a dialog explains
     * the need first; otherwise the system prompt appears at once. Choosing Deny only dismisses,
     * so no request goes out and no result callback follows.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            //If the user has denied the permission previously, explain why it is needed
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle("Permission needed!")
                    .setMessage("This permission is required so you can download wallpapers in storage.")
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //And finally ask for the permission
                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                        }
                    })
                    .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Below code will be executed when user denies the permission.
                            dialogInterface.dismiss();
                        }
                    }).create().show();
        } else {
            //And finally ask for the permission
            ActivityCompat.requestPermissions(BaseActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {
            //If permission is not granted
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // An empty grantResults array, which happens when the request is interrupted, is
                // handled the same as a denial.
                Toast.makeText(this, "If you reject permission,you can not download or set wallpaper\n\n"
                        + "Please turn on permissions at [Setting] > [Permission]", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Regaining focus triggers two checks: whether to show an interstitial and whether to reload
     * favorites.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            // Example: a stored counter of 5 shows nothing; 6 or more shows the ad, but only if it
            // has finished loading.
            int counter = sharedPreferences.getInt("adCounter", 0);
            if (counter >= 6) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();

                }
            }
        }

        try {
            // count != 0 means the favorites screen has been set up; while it is resumed, each
            // focus gain re-reads the whole favorites table and hands it to the fragment.
            if (dashboardFragment.isResumed() && count != 0) {
                if (hasFocus) {
                    dashboardFragment.dataSetChanged((ArrayList) favoritesRoomDatabase.roomDao().getAllFavoriteWallpapers());
                }
            }
        } catch (Exception e) {
            // Any exception in the refresh, including from the list cast, only prints a trace, so
            // focus handling continues.
            e.printStackTrace();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        // Home and Favorites show the banner while Settings and About hide it; Rate, Share and
        // Feedback start other activities without changing the content.
        if (menuItem.getItemId() == R.id.navigation_home) {

            try {
                getSupportActionBar().setTitle("WallsPy");
            } catch (Exception e) {
                e.printStackTrace();
            }
            setHomeView();

            showAdView();

        } else if (menuItem.getItemId() == R.id.nav_favorites) {

            try {
                getSupportActionBar().setTitle("Favorites");
            } catch (Exception e) {
                e.printStackTrace();
            }
            setFavoritesView();

            showAdView();

        } else if (menuItem.getItemId() == R.id.nav_settings) {

            try {
                getSupportActionBar().setTitle("Settings");
            } catch (Exception e) {
                e.printStackTrace();
            }
            setSettingsView();

            hideAdView();
        } else if (menuItem.getItemId() == R.id.nav_about) {

            try {
                getSupportActionBar().setTitle("About");
            } catch (Exception e) {
                e.printStackTrace();
            }
            setAboutView();

            hideAdView();

        } else if (menuItem.getItemId() == R.id.nav_rate) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elvitra.wallspy")));
        } else if (menuItem.getItemId() == R.id.nav_share) {

            shareApp();

        } else if (menuItem.getItemId() == R.id.nav_feedback) {
            bugReport();
        }

        ((DrawerLayout) findViewById(R.id.drawer)).closeDrawer(GravityCompat.START);
        // Returning true tells the NavigationView to mark the tapped item as selected.
        return true;
    }

    /**
     * Seeds default preferences, adds the home fragment and, once, subscribes to the wallpaper
     * topic.
     */
    public void displayHome() {

        // An unset column count reads as 0, so any value of 0 or less becomes 3.
        if (sharedPreferences.getInt("column", 0) <= 0) {
            editor.putInt("column", 3);
            editor.commit();
        }

        // Writes FamilyFilter back with its current value, defaulting to true, so the key exists
        // after the first launch.
        if (sharedPreferences.getBoolean("FamilyFilter", true)) {
            editor.putBoolean("FamilyFilter", true);
            editor.commit();
        } else {
            editor.putBoolean("FamilyFilter", false);
            editor.commit();
        }

        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();

        // Home is added, not replaced, under the "Home" tag that setHomeView later looks up to
        // show it again. A recreated activity already holds the restored one.
        if (manager.findFragmentByTag("Home") == null) {
            transaction.add(R.id.content, homeFragment, "Home");
        }
        // Fade transition for the initial add; commit schedules the transaction rather than
        // running it immediately.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();

        // NotificationSubs defaults to true, so the first launch subscribes; only a successful
        // result sets it to false, so a failed attempt is retried the next time displayHome runs.
        if (sharedPreferences.getBoolean("NotificationSubs", true)) {
            //Firebase Subscribe
            FirebaseMessaging.getInstance().subscribeToTopic("Wallpapers")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                editor.putBoolean("NotificationSubs", false);
                                editor.commit();
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the search, filter and delete items that are styled below.
        getMenuInflater().inflate(R.menu.activity_main_drawer_copy, menu);

        // Both callbacks return true, which lets the search action view expand and collapse
        // normally.
        final MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        };

        final MenuItem menuItem = menu.findItem(R.id.search);
        final MenuItem filterMenuItem = menu.findItem(R.id.action_filter);
        final MenuItem deleteMenuItem = menu.findItem(R.id.action_delete);

        menuItem.setOnActionExpandListener(onActionExpandListener);
        // Icons are tinted black on the Light theme and with the light color otherwise; mutate
        // gives the search icon its own state so the tint does not reach other users of that
        // drawable.
        Drawable icon = menuItem.getIcon();
        Drawable filter = filterMenuItem.getIcon();
        Drawable delete = deleteMenuItem.getIcon();

        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(colorName.equals("Light") ? getResources().getColor(R.color.black) : getResources().getColor(R.color.light), PorterDuff.Mode.SRC_ATOP);
            filter.setColorFilter(colorName.equals("Light") ? getResources().getColor(R.color.black) : getResources().getColor(R.color.light), PorterDuff.Mode.SRC_ATOP);
            delete.setColorFilter(colorName.equals("Light") ? getResources().getColor(R.color.black) : getResources().getColor(R.color.light), PorterDuff.Mode.SRC_ATOP);
        }

        // On the Light theme the search field's text, hint and close icon are switched to dark
        // versions; search_src_text and search_close_btn are the support SearchView's own view
        // ids.
        if (colorName.equals("Light")) {
            SearchView searchView1 = (SearchView) menuItem.getActionView();

            EditText searchEditText = (EditText) searchView1.findViewById(R.id.search_src_text);
            searchEditText.setTextColor(Color.BLACK);
            searchEditText.setHintTextColor(Color.GRAY);

            ImageView closeIcon = searchView1.findViewById(R.id.search_close_btn);

            closeIcon.setImageResource(R.drawable.ic_close_black_24dp);
        }

        menuItem.setOnActionExpandListener(onActionExpandListener);
        SearchView searchView = (SearchView) menuItem.getActionView();

        searchView.setQueryHint("Search wallpapers...");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Submitting opens SearchResult with the text in the "query" extra and collapses
                // the search view; returning false lets the SearchView also run its default submit
                // handling.
                startActivity(new Intent(BaseActivity.this, SearchResult.class).putExtra("query", query));
                menuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typed text is ignored until submit.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        // Each press is handled by exactly one branch: close the drawer, return home, or move
        // toward exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!navigationView.getMenu().findItem(R.id.navigation_home).isChecked()) {
            navigationView.setCheckedItem(R.id.navigation_home);
            try {
                getSupportActionBar().setTitle("WallsPy");
            } catch (Exception e) {
                e.printStackTrace();
            }
            tabLayout.setVisibility(View.VISIBLE);
            setHomeView();
        } else {
            // While "Rate" is true, every exit attempt from Home shows this dialog; Remind me
            // later exits without clearing it, so the dialog comes back next time.
            if (sharedPreferences.getBoolean("Rate", true)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Rate this app");
                alert.setIcon(R.drawable.applogo);
                alert.setMessage("Please help us out by taking a short moment to rate/review the app. Thank you for your support!");
                alert.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Rate and Never both clear the flag, after which exits use the
                        // double-press check below.
                        editor.putBoolean("Rate", false);
                        editor.commit();
                        dialogInterface.dismiss();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elvitra.wallspy")));
                    }
                });
                alert.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // BaseActivity.super calls the inherited back handling, skipping this
                        // override, so the button exits instead of re-entering this logic.
                        BaseActivity.super.onBackPressed();
                    }
                });
                alert.setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        editor.putBoolean("Rate", false);
                        editor.commit();
                        BaseActivity.super.onBackPressed();
                    }
                });

                AlertDialog mAlert = alert.create();
                mAlert.show();
            } else {
                // Example: last press at 10000 ms and now 11500 ms gives 12000 > 11500, so the
                // activity exits; at 12500 ms the toast appears instead.
                if (back_pressed + TIME_DELAY > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The timestamp is updated after every branch, so closing the drawer or returning home
        // also starts the two-second window.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered in onCreate and must not outlive this activity.
        unregisterReceiver(networkInfoReceiver);
        super.onDestroy();
    }

    public void shareApp() {

        // Plain-text share of a promo message and store link, offered through a chooser titled
        // "Share using".
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "'WallsPy is' is amazing app\nDownload it at \n" + "https://play.google.com/store/apps/details?id=com.elvitra.wallspy");
        share.putExtra(Intent.EXTRA_SUBJECT, "WallsPy");
        startActivity(Intent.createChooser(share, "Share using"));
    }

    public void bugReport() {

        // ACTION_SENDTO with a mailto URI limits targets to email apps; the subject is preset and
        // the body starts empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "BUG REPORT");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, "Send via"));
    }

    /*Home*/
    public void setHomeView() {
        // Builds one transaction that shows or adds Home and hides every other tag that exists,
        // including "Notification" and "Discover" if anything has added them.
        manager = BaseActivity.this.getSupportFragmentManager();
        transaction = manager.beginTransaction();
        // Only Home shows the tab row; the other set*View methods hide it with GONE.
        tabLayout.setVisibility(View.VISIBLE);
        if (manager.findFragmentByTag("Home") != null) {
            transaction.show(manager.findFragmentByTag("Home"));
        } else {
            transaction.add(R.id.content, homeFragment, "Home");
        }

        if (manager.findFragmentByTag("Dashboard") != null) {
            transaction.hide(manager.findFragmentByTag("Dashboard"));
        }

        if (manager.findFragmentByTag("Notification") != null) {
            transaction.hide(manager.findFragmentByTag("Notification"));
        }

        if (manager.findFragmentByTag("Settings") != null) {
            transaction.hide(manager.findFragmentByTag("Settings"));
        }

        if (manager.findFragmentByTag("About") != null) {
            transaction.hide(manager.findFragmentByTag("About"));
        }

        if (manager.findFragmentByTag("Discover") != null) {
            transaction.hide(manager.findFragmentByTag("Discover"));
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /*Favorites*/
    public void setFavoritesView() {

        // Same show-one, hide-the-rest pattern as setHomeView, with the tab row hidden.
        manager = BaseActivity.this.getSupportFragmentManager();
        transaction = manager.beginTransaction();
        tabLayout.setVisibility(View.GONE);

        // On the first call the dashboard is shown if the manager already holds one under that
        // tag, otherwise added; count then becomes 1.
        if (count == 0) { //Check if Dashboard has not been shown yet
            if (manager.findFragmentByTag("Dashboard") != null) {
                transaction.show(manager.findFragmentByTag("Dashboard"));
            } else {
                transaction.add(R.id.content, dashboardFragment, "Dashboard"); //Dashboard is added to the activity
            }

            if (manager.findFragmentByTag("Home") != null) {
                transaction.hide(manager.findFragmentByTag("Home"));
            }

            if (manager.findFragmentByTag("Notification") != null) {
                transaction.hide(manager.findFragmentByTag("Notification"));
            }

            if (manager.findFragmentByTag("Settings") != null) {
                transaction.hide(manager.findFragmentByTag("Settings"));
            }

            if (manager.findFragmentByTag("About") != null) {
                transaction.hide(manager.findFragmentByTag("About"));
            }

            if (manager.findFragmentByTag("Discover") != null) {
                transaction.hide(manager.findFragmentByTag("Discover"));
            }

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            count = 1;
            transaction.commit();
        } else {
            // Later calls show the "Dashboard" fragment by tag without checking for null, relying
            // on the first call having added it.
            transaction.show(manager.findFragmentByTag("Dashboard"));

            if (manager.findFragmentByTag("Home") != null) {
                transaction.hide(manager.findFragmentByTag("Home"));
            }

            if (manager.findFragmentByTag("Notification") != null) {
                transaction.hide(manager.findFragmentByTag("Notification"));
            }

            if (manager.findFragmentByTag("Settings") != null) {
                transaction.hide(manager.findFragmentByTag("Settings"));
            }

            if (manager.findFragmentByTag("About") != null) {
                transaction.hide(manager.findFragmentByTag("About"));
            }

            if (manager.findFragmentByTag("Discover") != null) {
                transaction.hide(manager.findFragmentByTag("Discover"));
            }

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            count = 1;
            transaction.commit();

        }
    }

    /*Settings*/
    public void setSettingsView() {

        // Same pattern for Settings: show or add it, hide the tab row and every other tagged
        // fragment.
        manager = BaseActivity.this.getSupportFragmentManager();
        transaction = manager.beginTransaction();
        tabLayout.setVisibility(View.GONE);

        if (manager.findFragmentByTag("Settings") != null) {
            transaction.show(manager.findFragmentByTag("Settings"));
        } else {
            transaction.add(R.id.content, settingsFragment, "Settings");
        }

        if (manager.findFragmentByTag("Home") != null) {
            transaction.hide(manager.findFragmentByTag("Home"));
        }

        if (manager.findFragmentByTag("Notification") != null) {
            transaction.hide(manager.findFragmentByTag("Notification"));
        }

        if (manager.findFragmentByTag("Dashboard") != null) {
            transaction.hide(manager.findFragmentByTag("Dashboard"));
        }

        if (manager.findFragmentByTag("About") != null) {
            transaction.hide(manager.findFragmentByTag("About"));
        }

        if (manager.findFragmentByTag("Discover") != null) {
            transaction.hide(manager.findFragmentByTag("Discover"));
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /*About*/
    public void setAboutView() {

        // Same pattern for About.
        manager = BaseActivity.this.getSupportFragmentManager();
        transaction = manager.beginTransaction();
        tabLayout.setVisibility(View.GONE);

        if (manager.findFragmentByTag("About") != null) {
            transaction.show(manager.findFragmentByTag("About"));
        } else {
            transaction.add(R.id.content, aboutFragment, "About");
        }

        if (manager.findFragmentByTag("Home") != null) {
            transaction.hide(manager.findFragmentByTag("Home"));
        }

        if (manager.findFragmentByTag("Notification") != null) {
            transaction.hide(manager.findFragmentByTag("Notification"));
        }

        if (manager.findFragmentByTag("Dashboard") != null) {
            transaction.hide(manager.findFragmentByTag("Dashboard"));
        }

        if (manager.findFragmentByTag("Settings") != null) {
            transaction.hide(manager.findFragmentByTag("Settings"));
        }

        if (manager.findFragmentByTag("Discover") != null) {
            transaction.hide(manager.findFragmentByTag("Discover"));
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /*Show AdBanner*/
    public void showAdView() {
        // Called for Home and Favorites.
        mAdView.setVisibility(View.VISIBLE);
    }

    /*Hide AdBanner*/
    public void hideAdView() {
        // INVISIBLE keeps the banner's layout space, so the content area does not shift when
        // Settings or About opens.
        mAdView.setVisibility(View.INVISIBLE);
    }

    /**
     * An inner class so it can pass BaseActivity.this to Alerter; the private constructor leaves
     * creation to this activity.
     */
    public class NetworkInfoReceiver extends BroadcastReceiver {

        private NetworkInfoReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // A null ConnectivityManager leaves activeInfo null, which falls into the
            // no-connection branch.
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = null;
            if (connMgr != null) {
                activeInfo = connMgr.getActiveNetworkInfo();
            }
            // With an active network, Wi-Fi or mobile being connected clears the banner; an active
            // network of another type, such as Ethernet, only gets a "Connection Lost" toast.
            if (activeInfo != null && activeInfo.isConnectedOrConnecting()) {
                // connMgr is non-null here, because activeInfo can only be non-null after it was
                // used.
                NetworkInfo wifi = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((mobile != null && mobile.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting())) {
                    Alerter.clearCurrent(BaseActivity.this);
                } else {
                    Toast.makeText(context, "Connection Lost", Toast.LENGTH_LONG).show();
                }
            } else {

                // Any banner already showing is hidden first, so repeated broadcasts do not stack
                // alerts.
                if (Alerter.isShowing()) {
                    Alerter.hide();
                }

                // Infinite duration keeps the banner up until a later broadcast with Wi-Fi or
                // mobile connected clears it, or the user swipes it away.
                Alerter.create(BaseActivity.this)
                        .setTitle("No internet connection")
                        .setText("Detecting connection...")
                        .setBackgroundColorRes(R.color.red)
                        .setIcon(R.drawable.ic_cloud_off_black_24dp)
                        .enableInfiniteDuration(true)
                        .enableSwipeToDismiss()
                        .show();
            }
        }
    }
}
