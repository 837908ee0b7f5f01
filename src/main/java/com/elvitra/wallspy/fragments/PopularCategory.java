/*
 * Shows a grid of the popular wallpapers of one category and pages through them as the user
 * scrolls; the category name comes from the hosting activity's intent. onCreateView builds the
 * grid and installs a pull-to-refresh handler and a scroll listener, and onActivityCreated then
 * starts the first request. LoadPopularData sends one request at the current offset and appends
 * each successful response to the list the adapter shows. Near the end of the grid, the scroll
 * listener raises the offset by 30 and asks for the next page. The list, offset and paging flags
 * are shared by all of these, and a refresh and onDestroyView reset them together.
 */
package com.elvitra.wallspy.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elvitra.wallspy.MyRetrofit.APICalls;
import com.elvitra.wallspy.MyRetrofit.APIClient;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.adapters.ImageAdapter;
import com.elvitra.wallspy.models.Image;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PopularCategory extends Fragment {


    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private ArrayList<Image> arrayList = new ArrayList<>();
    private APICalls apiClient;
    /**
     * Offset sent with each request; the scroll listener adds 30 per further page, and refresh and
     * onDestroyView put it back to 0.
     */
    private int offset = 0;
    private ProgressBar progressBar;
    private int pastVisibleItems, visibleItemsCount, totalItemCount;
    /**
     * True while a page is awaited. It starts true so that the first downward scroll only records
     * the size of the first page instead of requesting a second one.
     */
    private boolean isLoading = true;
    /**
     * Item count when the last page was confirmed; the list must grow beyond it before isLoading
     * is cleared.
     */
    private int previousTotal = 0;
    private int viewThreshold = 1;
    SwipeRefreshLayout swipeRefreshLayout;
    String categoryName;
    /**
     * The most recent request, kept so that a newer load or onDestroyView can cancel it.
     */
    private Call<ArrayList<Image>> call;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_popular_category, container, false);
        apiClient = APIClient.getClient().create(APICalls.class);

        // The category is read from the hosting activity's intent extra "cName" and sent with
        // every request.
        categoryName = getActivity().getIntent().getStringExtra("cName");
        swipeRefreshLayout = view.findViewById(R.id.refreshCW);
        // The refresh spinner stays off while the first page loads; only a pull turns it on.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // The grid is emptied before the request, so the new first page is not appended to
                // the old items.
                arrayList.clear();
                adapter.notifyDataSetChanged();
                offset = 0;
                isLoading = true;
                // Without this reset, previousTotal would stay at the old size and isLoading would
                // not clear until the new list grew past it.
                pastVisibleItems = 0;
                visibleItemsCount = 0;
                totalItemCount = 0;
                previousTotal = 0;
                viewThreshold = 1;
                LoadPopularData();
            }
        });
        progressBar = view.findViewById(R.id.progressBarCW);
        swipeRefreshLayout = view.findViewById(R.id.refreshCW);
        recyclerView = view.findViewById(R.id.rvCW);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        // Column count is the saved "column" value in the "GridSize" preferences, 1 if never set.
        final int column = sharedPreferences.getInt("column", 1);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(view.getContext(), column);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ImageAdapter(arrayList, view.getContext());
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // These are re-read on every scroll event because the list can grow between
                // events.
                visibleItemsCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolling can start a load or change the progress bar.
                if (dy > 0) {
                    if (isLoading) {
                        // A count above previousTotal means the awaited page has arrived, so
                        // loading ends and the new count becomes the reference. After a 404 the
                        // count does not grow, so isLoading stays true and scrolling requests no
                        // further page until a refresh.
                        if (totalItemCount > previousTotal)
                        {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }

                    }
                    // Near-end test: with 30 items, 10 visible and the first visible at position
                    // 19, 30 - 10 = 20 <= 19 + 1 = 20, so the next page is requested once the last
                    // visible item is within one of the end.
                    if (!isLoading && (totalItemCount - visibleItemsCount) <= (pastVisibleItems + viewThreshold)) {

                        offset = offset + 30;
                        LoadPopularData();
                        // Set right after enqueueing, so later scroll events wait until the list
                        // has grown.
                        isLoading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Unclipped bottom padding of 150 pixels leaves space below the last item
                        // while the page loads; the response callback restores clipping and zero
                        // padding.
                        recyclerView.setClipToPadding(false);
                        recyclerView.setPadding(0, 0, 0, 150);

                    }
                }

                // The bar hides while more than viewThreshold items lie ahead and shows again near
                // the end while a page is awaited. The second bound is two items stricter than the
                // load test, and between the two bounds the bar keeps its state.
                if (dy > 0 && (totalItemCount - visibleItemsCount) > (pastVisibleItems + viewThreshold)) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else if (dy > 0 && (totalItemCount - visibleItemsCount) <= (pastVisibleItems - 1) && isLoading) {
                    progressBar.setVisibility(View.VISIBLE);
                }


            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The first page is requested here, after onCreateView has built the grid, adapter and
        // refresh layout that the callback touches.
        LoadPopularData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A reply or retry that is still pending must not reach the views after they are gone.
        call.cancel();
        // A new view loads the list again from its first page, so nothing is kept for it.
        arrayList.clear();
        offset = 0;
        isLoading = true;
        previousTotal = 0;
        super.onDestroyView();
    }

    private void LoadPopularData() {


        // A request still pending belongs to the list as it was before this load, so it is dropped.
        if (call != null) call.cancel();
        // Category name, current offset and the fixed ordering "Popular" make up the request;
        // enqueue runs it asynchronously and reports to the callback.
        call = apiClient.getCategoriesWallpapers(categoryName, offset, "Popular");
        call.enqueue(new Callback<ArrayList<Image>>() {
            @Override
            public void onResponse(Call<ArrayList<Image>> call, Response<ArrayList<Image>> response) {
                // A 404 is taken as the end of the listing: nothing is added, the indicators are
                // reset and the user is told the bottom was reached.
                if (response.code() == 404) {
                    Toast.makeText(getContext(), "You have reached at the bottom", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    recyclerView.setClipToPadding(true);
                    recyclerView.setPadding(0, 0, 0, 0);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Any other error status has no body and adds nothing.
                    if (response.body() != null) {
                        arrayList.addAll(response.body());
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    recyclerView.setClipToPadding(true);
                    recyclerView.setPadding(0, 0, 0, 0);
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.notifyDataSetChanged();

                }

            }

            @Override
            public void onFailure(Call<ArrayList<Image>> call, Throwable t) {
                // A failed request is retried after 5 seconds with the same offset and repeats
                // until one gets a response, unless a newer load or the view's end has cancelled
                // this call meanwhile.
                final Handler handler = new Handler();
                // The Handler is bound to the looper of the thread running onFailure, so the retry
                // starts on that thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!call.isCanceled()) LoadPopularData();
                    }
                }, 5000);

            }
        });
    }

}
