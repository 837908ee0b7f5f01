/*
 * Shows one wallpaper category as tabbed pages, with banner and interstitial ads. onCreate reads
 * the theme name from the "GridSize" preferences and applies the matching style before inflating
 * the layout. It then picks the light or regular app bar, attaches a CategoryDWPagerAdapter to the
 * ViewPager, links the tabs to it and writes the "cName" intent extra as the title. startAds loads
 * both ads. The interstitial is shown when the window regains focus while the stored adCounter is
 * 6 or more, and its listener sets the counter back to 1 and requests the next ad.
 */
package com.elvitra.wallspy.activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvitra.wallspy.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class DisplayCategoryWallpaper extends AppCompatActivity {
    /**
     * Preference file and editor are shared by onCreate and the ad listener, which writes
     * adCounter through the editor.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("GridSize", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        String colorName = sharedPreferences.getString("Theme", "Default");

        // setTheme must come before setContentView, otherwise the views inflate with the
        // activity's declared theme; a name that matches no case also leaves that declared theme
        // in place.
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
            case "Light":
                setTheme(R.style.AppThemeLight);
                break;
            case "Amoled":
                setTheme(R.style.AppThemeAmoled);
                break;
            case "Dark":
                setTheme(R.style.AppThemeDark);
                break;
        }

        setContentView(R.layout.activity_display_category_wallpaper);

        // The ads SDK is initialized before startAds requests any ad.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Calling the method to display ads
        startAds();

        Toolbar toolbarLight = (Toolbar) findViewById(R.id.toolbarLight);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The layout carries two app bars; the light theme shows appbarLight and hides the regular
        // one with INVISIBLE, which still keeps its space in the layout.
        if (colorName.equals("Light")) {
            AppBarLayout appBarLayoutLight = (AppBarLayout) findViewById(R.id.appbarLight);
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

            appBarLayoutLight.setVisibility(View.VISIBLE);
            appBarLayout.setVisibility(View.INVISIBLE);
            setSupportActionBar(toolbarLight);

            // Dark status bar icons through SYSTEM_UI_FLAG_LIGHT_STATUS_BAR need API 23; below
            // that the status bar keeps the theme's color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = this.getWindow();
                View view = window.getDecorView();
                window.setStatusBarColor(ContextCompat.getColor(DisplayCategoryWallpaper.this, R.color.light));
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            // set the toolbar
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            // enable the home button and display it
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // initialize the components
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPagerCW);
        CategoryDWPagerAdapter categoryDWPagerAdapter = new CategoryDWPagerAdapter(getSupportFragmentManager());


        // Keeps up to two pages on each side of the current tab alive, so nearby tabs are not
        // rebuilt when the user swipes back to them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(categoryDWPagerAdapter);

        if (colorName.equals("Light")) {
            // Navigation color
            Drawable upArrow = toolbarLight.getNavigationIcon();
            // A black tint keeps the up arrow visible on the light toolbar; SRC_ATOP keeps the
            // arrow's shape and replaces only its color.
            upArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

            TextView textView = (TextView) findViewById(R.id.category_nameLight);
            // If the "cName" extra is absent, getStringExtra gives null and the title shows empty.
            textView.setText(getIntent().getStringExtra("cName"));

            tabLayout = (TabLayout) findViewById(R.id.ctabLight);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            TextView textView = (TextView) findViewById(R.id.category_name);
            textView.setText(getIntent().getStringExtra("cName"));

            tabLayout = (TabLayout) findViewById(R.id.ctab);
            tabLayout.setupWithViewPager(viewPager);
        }

        // Tinting the navigation bar is opt-in through "ColorNavigationBar" and needs API 21,
        // where setNavigationBarColor first exists.
        if (sharedPreferences.getBoolean("ColorNavigationBar", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int whatIsTheTheme = 0;

                // The theme name becomes an index for the color switch below; for example "Brown"
                // gives 3 and selects colorPrimaryDarkBrown, while an unknown name gives -1,
                // matches no case and leaves the bar color unchanged.
                switch (colorName) {
                    case "Default":
                        whatIsTheTheme = 0;
                        break;
                    case "Red":
                        whatIsTheTheme = 1;
                        break;
                    case "Blue Grey":
                        whatIsTheTheme = 2;
                        break;
                    case "Brown":
                        whatIsTheTheme = 3;
                        break;
                    case "Light":
                        whatIsTheTheme = 4;
                        break;
                    case "Amoled":
                        whatIsTheTheme = 5;
                        break;
                    case "Dark":
                        whatIsTheTheme = 6;
                        break;
                    default:
                        whatIsTheTheme = -1;
                        break;
                }

                switch (whatIsTheTheme) {
                    case 0:
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkDefault));
                        break;
                    case 1:
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkRed));
                        break;
                    case 2:
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkBlueGrey));
                        break;
                    case 3:
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkBrown));
                        break;
                    case 4:
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkLight));
                        break;
                    case 5:
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkAmoled));
                        break;
                    case 6:
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDarkDark));
                        break;
                }
            }
        }
    }

    // Load the Ads
    public void startAds() {
        // Banner ad
        mAdView = (AdView) findViewById(R.id.adView);
        // The banner view comes from the inflated layout, so startAds must run after
        // setContentView.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Interstitial ad
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The interstitial starts loading at once so it can be ready when focus next returns.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Each opened, left or closed ad requests a fresh one and sets adCounter back to 1; commit
        // writes the preference synchronously before returning.
        mInterstitialAd.setAdListener(new AdListener() {

            public void onAdLoaded() {
            }

            // Only an internal error retries at once; other error codes make no new request, so
            // isLoaded stays false and onWindowFocusChanged shows nothing.
            public void onAdFailedToLoad(int errorCode) {

                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            // Resetting the counter as soon as the ad opens means that when focus returns after
            // it, adCounter is 1, below the threshold, so the focus check does not show another
            // ad.
            public void onAdOpened() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

                // Reset the adCounter
                editor.putInt("adCounter", 1);
                editor.commit();
            }

            public void onAdLeftApplication() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

                // Reset the adCounter
                editor.putInt("adCounter", 1);
                editor.commit();
            }

            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

                // Reset the adCounter
                editor.putInt("adCounter", 1);
                editor.commit();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Example: adCounter 7 with a loaded ad shows it on regaining focus; a missing key reads
        // as 0 and shows nothing.
        if ((hasFocus) && (sharedPreferences.getInt("adCounter", 0) >= 6)) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes this activity, and the event still passes on to super.
        if (item.getItemId() == android.R.id.home) {
            // Go to the previous activity
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
