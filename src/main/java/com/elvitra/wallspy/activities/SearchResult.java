/*
 * Runs a wallpaper search and shows the results in a grid, with banner and interstitial ads.
 * onCreate applies the stored theme, builds the API service and the grid, then searches for the
 * "query" intent extra; pull-to-refresh reruns that query and the menu's SearchView replaces it.
 * LoadSearchedWallpapers empties the result list, cancels the pending call and enqueues a new one.
 * Its callback fills the list and shows the count, shows the empty notice, or retries after a
 * failure. onDestroy and each new search cancel through the call field, which also stops a pending
 * retry.
 */
package com.elvitra.wallspy.activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitra.wallspy.MyRetrofit.APICalls;
import com.elvitra.wallspy.MyRetrofit.APIClient;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.adapters.ImageAdapter;
import com.elvitra.wallspy.models.Image;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchResult extends AppCompatActivity {
    /**
     * Shown together with the error image when a search returns no results, and hidden again when
     * a new search starts.
     */
    private TextView searchNotice;
    private ImageView imageView;
    private APICalls apiClient;
    private RecyclerView.Adapter adapter;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Given to the adapter once and afterwards only cleared or filled in place, never reassigned;
     * the code follows changes with notifyDataSetChanged.
     */
    private ArrayList<Image> arrayList = new ArrayList<>();
    /**
     * Latest search request; it stays null until the first LoadSearchedWallpapers, which runs
     * before onCreate returns, so onDestroy finds it set.
     */
    private Call<ArrayList<Image>> call;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * query is the current search text, replaced on submit and reused by refresh and retry;
     * colorName is the stored theme name, read again by onCreateOptionsMenu.
     */
    private String query, colorName;
    /**
     * Read once in onCreate, so changing the setting affects only screens opened later.
     */
    private boolean isFamilyFilterOn;

    // Ads
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the currently selected theme that will set and storing it to a variable
        sharedPreferences = getSharedPreferences("GridSize", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        colorName = sharedPreferences.getString("Theme", "Default");

        // setTheme has to run before setContentView to affect the inflated views; a name with no
        // case keeps the activity's declared theme.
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

        setContentView(R.layout.activity_search_result);
        /*
        Load Ads
        Two ads. One is a Banner ad and the other an Interstitial ad
        The interstitial ad will be called from OnWindowFocusChanged()
        */
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Calling the method to display ads
        startAds();


        // Both toolbars exist in the layout; the theme decides which one becomes the action bar.
        Toolbar toolbarLight = (Toolbar) findViewById(R.id.toolbarLight);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (colorName.equals("Light")) {
            AppBarLayout appBarLayoutLight = (AppBarLayout) findViewById(R.id.appbarLight);
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

            appBarLayoutLight.setVisibility(View.VISIBLE);
            appBarLayout.setVisibility(View.INVISIBLE);
            setSupportActionBar(toolbarLight);

            // Dark status bar icons need API 23; below that the status bar keeps the theme's
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = this.getWindow();
                View view = window.getDecorView();
                window.setStatusBarColor(ContextCompat.getColor(SearchResult.this, R.color.light));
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

        if (colorName.equals("Light")) {
            // Navigation color
            Drawable upArrow = toolbarLight.getNavigationIcon();
            // A black tint keeps the up arrow visible on the light toolbar.
            upArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        }

        if (sharedPreferences.getBoolean("ColorNavigationBar", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int whatIsTheTheme = 0;

                // Example: "Red" maps to 1 and tints the bar colorPrimaryDarkRed; any name outside
                // the seven gives -1, hits no case below and leaves the bar as it was.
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

        // Are we filtering explicit content?
        isFamilyFilterOn = getSharedPreferences("GridSize", MODE_PRIVATE).getBoolean("FamilyFilter", false);

        // Get the apiClient
        apiClient = APIClient.getClient().create(APICalls.class);

        // Initializing the components
        searchNotice = (TextView) findViewById(R.id.searchNotice);
        imageView = (ImageView) findViewById(R.id.error);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.searchSR);
        // The spinner shows before the first request is sent; onResponse turns it off in both of
        // its branches, while a failure leaves it spinning through the retries.
        swipeRefreshLayout.setRefreshing(true);

        // The swipe gesture turns the spinner on by itself, so this listener only hides the
        // empty-state views and reruns the current query.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchNotice.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);

                LoadSearchedWallpapers(query);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.searchRV);
        // The grid's column count comes from the stored "column" setting, 1 when unset.
        recyclerView.setLayoutManager(new GridLayoutManager(this, sharedPreferences.getInt("column", 1)));
        // Fixed size tells RecyclerView that item changes do not alter its own bounds, so it can
        // skip a full relayout on each notify.
        recyclerView.setHasFixedSize(true);

        adapter = new ImageAdapter(arrayList, this);
        recyclerView.setAdapter(adapter);

        // A missing extra gives null, which Retrofit leaves out of the request instead of sending
        // a words parameter.
        query = getIntent().getStringExtra("query");
        // set the toolbar title
        getSupportActionBar().setTitle("Fetching");

        // Called only after the adapter exists, because LoadSearchedWallpapers notifies it
        // straight away.
        LoadSearchedWallpapers(query);
    }

    @Override
    protected void onDestroy() {
        // A reply or retry that is still pending must not reach the screen after it has closed.
        call.cancel();
        super.onDestroy();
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

        // Each opened, left or closed ad loads the next one and resets adCounter to 1 with a
        // synchronous commit, so the focus check below does not fire again right after an ad.
        mInterstitialAd.setAdListener(new AdListener() {

            public void onAdLoaded() {
            }

            public void onAdFailedToLoad(int errorCode) {

                // Only an internal error retries; other error codes leave the ad unloaded, so the
                // focus check shows nothing.
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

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
        // Example: adCounter 6 with a loaded ad shows it when focus returns; a missing key reads
        // as 0 and shows nothing.
        if ((hasFocus) && (sharedPreferences.getInt("adCounter", 0) >= 6)) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    public void LoadSearchedWallpapers(final String query) {
        // Emptying the grid first keeps results of the previous search from mixing with the new
        // ones; on a retry there is nothing to clear, since a failed call added no items.
        arrayList.clear();
        adapter.notifyDataSetChanged();

        // A search still pending belongs to the results as they were, so it is dropped.
        if (call != null) call.cancel();
        // Start the search; the family filter decides the content type requested
        call = apiClient.getSearchedWallpapers(query, isFamilyFilterOn ? "NoBabe" : "Babe");

        // Retrofit on Android delivers onResponse and onFailure on the main thread, so both may
        // touch views directly.
        call.enqueue(new Callback<ArrayList<Image>>() {

            public void onResponse(Call<ArrayList<Image>> call, Response<ArrayList<Image>> response) {
                // Any HTTP reply arrives here, error statuses included; for those Retrofit's
                // body() is null, so nothing is added and the empty-state branch runs.
                if (response.body() != null) {
                    arrayList.addAll(response.body());
                }

                // Show the number of results in the toolbar title
                if (arrayList.size() != 0) {
                    // Example: 24 results set the title to "24 Wallpapers".
                    getSupportActionBar().setTitle(String.valueOf(arrayList.size()) + " Wallpapers");
                    swipeRefreshLayout.setRefreshing(false);

                    adapter.notifyDataSetChanged();
                } else {

                    // No results: show the notice and error image, stop the spinner and put the
                    // query back as the title; the adapter already saw the empty list from the
                    // clear above.
                    searchNotice.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);

                    getSupportActionBar().setTitle(query);
                }
            }

            // Each failure schedules exactly one retry of the same query after 5000 ms. Retries
            // therefore continue every 5 seconds until a request gets any response, or until a
            // newer search or the screen's end cancels the call.
            public void onFailure(Call<ArrayList<Image>> call, Throwable t) {
                // A cancelled call also reports through onFailure, so returning here keeps a
                // dropped search from showing a toast or scheduling a retry.
                if (call.isCanceled()) return;
                Toast.makeText(SearchResult.this, t.getMessage(), Toast.LENGTH_SHORT).show();

                // new Handler() uses the current thread's looper, the main thread here, so the
                // delayed retry also runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This call is the failed request; cancelling it later, from a newer
                        // search or onDestroy, still makes isCanceled true, so the retry is
                        // skipped.
                        if (!call.isCanceled()) LoadSearchedWallpapers(query);
                    }
                }, 5000);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);

        SearchView.OnQueryTextListener queryTextListener;

        // Returning true from both lets the search item expand and collapse normally.
        MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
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
        menuItem.setOnActionExpandListener(onActionExpandListener);
        Drawable drawable = menuItem.getIcon();

        if (drawable != null) {
            // mutate gives this item its own drawable state, so the tint does not spread to other
            // users of the same icon resource.
            drawable.mutate();

            // Black on the light toolbar and the light color on the others keeps the icon visible
            // against each bar.
            if (colorName.equals("Light")) {
                drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.setColorFilter(getResources().getColor(R.color.light), PorterDuff.Mode.SRC_ATOP);
            }
        }

        final SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint("Search wallpapers...");

        queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String q) {
                // Submitting puts the screen back into its loading state before the new search
                // replaces the old results.
                swipeRefreshLayout.setRefreshing(true);
                getSupportActionBar().setTitle("Fetching");
                query = q;
                searchNotice.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);

                LoadSearchedWallpapers(query);

                // Closes the expanded search field once the query has been sent.
                menuItem.collapseActionView();

                // Returning false leaves SearchView free to run its default action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone starts no search; only a submit does.
                return false;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        return true;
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
