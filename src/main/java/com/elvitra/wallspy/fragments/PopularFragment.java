/*
 * Shows a paged grid of popular wallpapers, ordered by views or by downloads, with an options-menu
 * dialog for switching the ordering. The family-filter setting is read from preferences each time
 * the view is created. Together with the ordering, that setting picks the type and filter strings
 * that LoadPopularData sends along with the offset. onCreateView builds the grid, the
 * pull-to-refresh handler and a scroll listener that requests the next page near the end, and
 * onActivityCreated starts the first load. A refresh and each ordering choice reset the list,
 * offset and paging flags together and load again from offset 0.
 */
package com.elvitra.wallspy.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.elvitra.wallspy.MyRetrofit.APICalls;
import com.elvitra.wallspy.MyRetrofit.APIClient;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.adapters.ImageAdapter;
import com.elvitra.wallspy.models.Image;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PopularFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private ArrayList<Image> arrayList = new ArrayList<>();
    private APICalls apiClient;
    /**
     * Offset sent with each request; it rises by 30 per further page and returns to 0 on refresh,
     * on an ordering choice and in onDestroyView.
     */
    private int offset = 0;
    private ProgressBar progressBar;
    private int pastVisibleItems, visibleItemsCount, totalItemCount;
    /**
     * isLoading is true while a page is awaited and starts true so that the first scroll only
     * records the first page's size. isSetToMostViewed selects views when true and downloads when
     * false, and onDestroyView leaves it as it is.
     */
    private boolean isLoading = true, isFamilyFilterOn, isSetToMostViewed = true;
    /**
     * Item count when the last page was confirmed; the list must grow beyond it before isLoading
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
        View view= inflater.inflate(R.layout.fragment_popular,container,false);
        apiClient= APIClient.getClient().create(APICalls.class);
        SharedPreferences prf=getActivity().getSharedPreferences("GridSize",Context.MODE_PRIVATE);
        // The "FamilyFilter" flag, false when unset, sits in the same "GridSize" preferences as
        // the column count; it is read only here, so a change applies when the view is next
        // created.
        isFamilyFilterOn=prf.getBoolean("FamilyFilter",false);
        swipeRefreshLayout=view.findViewById(R.id.refreshO);
        // The spinner shows from the start and goes off when the first response arrives.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads from offset 0 with the ordering currently selected. The paging counters
                // go back to their start values too, or the emptied list would never count as
                // loaded.
                arrayList.clear();
                adapter.notifyDataSetChanged();
                offset = 0;
                isLoading = true;
                pastVisibleItems = 0;
                visibleItemsCount = 0;
                totalItemCount = 0;
                previousTotal = 0;
                viewThreshold = 1;
                if (isSetToMostViewed) {
                    LoadPopularData();
                } else {
                    isSetToMostViewed = false;
                    LoadPopularData();
                }

            }
        });

  progressBar=view.findViewById(R.id.progressBar0);
  swipeRefreshLayout=view.findViewById(R.id.refreshO);
  recyclerView=view.findViewById(R.id.rvO);
  SharedPreferences sharedPreferences=view.getContext().getSharedPreferences("GridSize",Context.MODE_PRIVATE);
  // Column count comes from the saved "column" preference, 1 if never set.
  final int column=sharedPreferences.getInt("column",1);
  final GridLayoutManager gridLayoutManager=new GridLayoutManager(view.getContext(),column);
  recyclerView.setLayoutManager(gridLayoutManager);
  recyclerView.setHasFixedSize(true);
  adapter=new ImageAdapter(arrayList,view.getContext());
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
                        // A count above previousTotal means the awaited page arrived, so loading
                        // ends. After a 404 the count stays put, so isLoading stays true and
                        // scrolling requests nothing more until a reset.
                        if (totalItemCount > previousTotal)
                        {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }

                    }
                    // Near-end test: with 60 items, 12 visible and the first visible at 47, 60 -
                    // 12 = 48 <= 47 + 1 = 48, so the next page is requested.
                    if (!isLoading && (totalItemCount - visibleItemsCount) <= (pastVisibleItems + viewThreshold)) {

                        offset = offset + 30;
                        LoadPopularData();
                        // Set right after enqueueing, so later scroll events wait for the list to
                        // grow.
                        isLoading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Unclipped bottom padding of 150 pixels leaves space below the last item
                        // while the page loads; the response callback restores the default.
                        recyclerView.setClipToPadding(false);
                        recyclerView.setPadding(0, 0, 0, 150);

                    }
                }

                // The bar hides while more than viewThreshold items lie ahead and shows near the
                // end while a page is awaited. Between the two bounds, which are two items apart,
                // it keeps its state.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shows the filter action handled in onOptionsItemSelected and hides the delete action.
        menu.findItem(R.id.action_filter).setVisible(true);
        menu.findItem(R.id.action_delete).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.PauseDialog);
            View view = getLayoutInflater().inflate(R.layout.filterchoice_popular, null);

            MaterialRippleLayout viewedLayout = view.findViewById(R.id.viewed);
            MaterialRippleLayout downloadedLayout = view.findViewById(R.id.downloaded);
            RadioButton DOWNLOADED = view.findViewById(R.id.DOWNLOADED);
            RadioButton VIEWED = view.findViewById(R.id.VIEWED);

            // The radio buttons only mirror the current ordering when the dialog opens; choices
            // are taken by the click listeners on the surrounding ripple layouts.
            if (isSetToMostViewed) {
                VIEWED.setChecked(true);
            } else {
                DOWNLOADED.setChecked(true);
            }

            builder.setView(view);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(true);

            // Choosing views stores the ordering and resets list and paging state as a refresh
            // does. It then turns the spinner on and loads offset 0 with the "views" filter.
            viewedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    isSetToMostViewed = true;

                    swipeRefreshLayout.setRefreshing(true);
                    arrayList.clear();
                    adapter.notifyDataSetChanged();
                    offset = 0;
                    isLoading = true;
                    pastVisibleItems = 0;
                    visibleItemsCount = 0;
                    totalItemCount = 0;
                    previousTotal = 0;
                    viewThreshold = 1;
                    LoadPopularData();

                }
            });


            // The same reset and reload as above, with the "downloads" filter.
            downloadedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    isSetToMostViewed = false;

                    swipeRefreshLayout.setRefreshing(true);
                    arrayList.clear();
                    adapter.notifyDataSetChanged();
                    offset = 0;
                    isLoading = true;
                    pastVisibleItems = 0;
                    visibleItemsCount = 0;
                    totalItemCount = 0;
                    previousTotal = 0;
                    viewThreshold = 1;
                    LoadPopularData();
                    dialog.dismiss();
                }
            });
            dialog.show();
            // A transparent window background, so only the inflated layout's own background is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Every item, the filter action included, is also passed to the superclass, whose result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    private void LoadPopularData() {

        // type follows the family filter and filter follows the ordering; both are sent exactly as
        // set here.
        String type="";
        String filter="";
        if (isFamilyFilterOn) {
            type = "NoBabe";
        } else {
            type = "Babe";
        }

        if (isSetToMostViewed) {
            filter = "views";
        } else {
            filter = "downloads";
        }

        // A request still pending belongs to the list as it was before this load, so it is dropped.
        if (call != null) call.cancel();
        // Type, ordering and current offset make up the request, which enqueue runs
        // asynchronously.
        call = apiClient.getPopularWallpapers(type, filter, offset);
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
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Image>> call, Throwable t) {
                // A failed request is retried after 7 seconds with the same offset and repeats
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
                }, 7000);
            }
        });

    }

}
