/*
 * Shows a grid of random wallpapers that grows by further random batches as the user scrolls near
 * its end. Each load requests one batch for the type chosen by the family-filter setting, with no
 * offset, and appends the response to the list the adapter shows. onCreateView builds the grid,
 * the pull-to-refresh handler and the scroll listener, and onActivityCreated starts the first
 * load. The list and the paging flags are shared by the listener, the refresh handler and the
 * callbacks. A refresh empties the list and restarts the paging flags before loading again.
 */
package com.elvitra.wallspy.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class RandomFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private ArrayList<Image> arrayList = new ArrayList<>();
    private APICalls apiClient;
    private ProgressBar progressBar;
    private int pastVisibleItems, visibleItemsCount, totalItemCount;
    /**
     * isLoading starts true so that the first scroll only records the first batch's size;
     * isFamilyFilterOn is read from preferences in onCreateView.
     */
    private boolean isLoading = true, isFamilyFilterOn;
    /**
     * Item count when the last batch was confirmed; the list must grow beyond it before isLoading
     * clears.
     */
    private int previousTotal = 0;
    private int viewThreshold = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The most recent request, kept so that a newer load or onDestroyView can cancel it.
     */
    private Call<ArrayList<Image>> call;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_random, container, false);
        apiClient = APIClient.getClient().create(APICalls.class);
        SharedPreferences prf = getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        // The "FamilyFilter" flag, false when unset, is read once per created view and picks the
        // request type.
        isFamilyFilterOn = prf.getBoolean("FamilyFilter", false);
        swipeRefreshLayout = view.findViewById(R.id.refreshO);
        // The spinner shows from the start and goes off when the first response arrives.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // With no offset, a refresh only empties the list and resets the counters; the
                // reset lets the size of the new first batch clear isLoading.
                arrayList.clear();
                adapter.notifyDataSetChanged();
                isLoading = true;
                pastVisibleItems = 0;
                visibleItemsCount = 0;
                totalItemCount = 0;
                previousTotal = 0;
                viewThreshold = 1;
                LoadRandomData();
            }
        });

        progressBar = view.findViewById(R.id.progressBar0);
        recyclerView = view.findViewById(R.id.rvO);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        // Column count comes from the saved "column" preference, 1 if never set.
        final int column = sharedPreferences.getInt("column", 1);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);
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

                if (dy > 0) {
                    if (isLoading) {
                        // A count above previousTotal means the awaited batch arrived, so loading
                        // ends. After a 404 the count stays put, so scrolling requests nothing
                        // more until a refresh.
                        if (totalItemCount > previousTotal)
                        {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }

                    }
                    // With 30 items, 10 visible and the first visible at 19, 30 - 10 = 20 <= 19 +
                    // 1 = 20, so another batch is requested.
                    if (!isLoading && (totalItemCount - visibleItemsCount) <= (pastVisibleItems + viewThreshold)) {
                        LoadRandomData();
                        // Set right after enqueueing, so later scroll events wait for the list to
                        // grow.
                        isLoading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Unclipped bottom padding of 150 pixels leaves space below the last item
                        // while a batch loads; the response callback restores the default.
                        recyclerView.setClipToPadding(false);
                        recyclerView.setPadding(0, 0, 0, 150);

                    }
                }

                // The bar hides while more than viewThreshold items lie ahead and shows near the
                // end while a batch is awaited; between the two bounds it keeps its state.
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
        // The first load waits until onCreateView has built the views the callback updates.
        LoadRandomData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A reply or retry that is still pending must not reach the views after they are gone.
        call.cancel();
        // A new view loads the list again from its first page, so nothing is kept for it.
        arrayList.clear();
        isLoading = true;
        previousTotal = 0;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both the filter and the delete actions are hidden while this fragment's menu is built.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    private void LoadRandomData() {
        String type = "";
        if (isFamilyFilterOn) {
            type = "NoBabe";
        } else {
            type = "Babe";
        }
        // A request still pending belongs to the list as it was before this load, so it is dropped.
        if (call != null) call.cancel();
        // Only the type is sent, so each response is a new random batch appended after the
        // existing items.
        call = apiClient.getRandomWallpapers(type);
        call.enqueue(new Callback<ArrayList<Image>>() {
            @Override
            public void onResponse(Call<ArrayList<Image>> call, Response<ArrayList<Image>> response) {
                // A 404 ends loading: nothing is added, the indicators are reset and the user is
                // told the bottom was reached.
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
                    // notifyDataSetChanged rebinds the whole grid rather than only the appended
                    // batch.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Image>> call, Throwable t) {
                // A failed request is retried after 7 seconds and repeats until one gets a
                // response, unless a newer load or the view's end has cancelled this call
                // meanwhile.
                final Handler handler = new Handler();

                // The Handler is bound to the looper of the thread running onFailure, so the retry
                // starts on that thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!call.isCanceled()) LoadRandomData();
                    }
                }, 7000);
            }
        });


    }
}
