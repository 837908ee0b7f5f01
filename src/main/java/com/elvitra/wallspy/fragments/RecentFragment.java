/*
 * Shows a grid of recent wallpaper images fetched page by page at offsets 30 apart, sending one of
 * two fixed strings chosen by the "FamilyFilter" preference. onCreateView builds the grid with its
 * refresh and scroll listeners, and onActivityCreated starts the first load. Both listeners and
 * LoadRecentData share offset, isLoading and previousTotal: a scroll near the end requests the
 * next offset, and a later scroll that sees more items re-arms loading. onCreate and
 * onCreateOptionsMenu hide two of the activity's menu items, and a failed request retries until
 * its call is cancelled.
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

public class RecentFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private APICalls apiClient;
    private RecyclerView.Adapter adapter;
    /**
     * Backing list shared with the adapter; each change to it is followed by a notify on the
     * adapter.
     */
    private ArrayList<Image> arrayList = new ArrayList<>();
    /**
     * Offset of the latest requested page: 0 after a reset, and 30 more for each scroll-triggered
     * load.
     */
    private int offset = 0;
    private boolean isLoading = true;
    private int pastVisibleItems;
    private int visibleItemsCount;
    private int totalItemCount;
    /**
     * Item count when loading was last cleared; a larger count on a later scroll means the awaited
     * page arrived.
     */
    private int previousTotal = 0;
    /**
     * Count of unseen items below the visible ones at or under which the next page is requested.
     */
    private int viewThreshold = 1;
    /**
     * Read once per view creation, so a changed preference applies to requests only after the view
     * is rebuilt.
     */
    private boolean isFamilyFilterOn;
    /**
     * Latest list request, kept so a new load or onDestroyView can cancel it.
     */
    private Call<ArrayList<Image>> getCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshO);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar0);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvO);

        apiClient = APIClient.getClient().create(APICalls.class);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        isFamilyFilterOn = sharedPreferences.getBoolean("FamilyFilter", false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging state returns to its initial values before offset 0 is requested again on
                // the emptied list.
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
                LoadRecentData();
            }
        });
        swipeRefreshLayout.setRefreshing(true);
        // Column count comes from the "column" preference, 1 when unset.
        final GridLayoutManager gridLayoutManager =new GridLayoutManager(getContext(), getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE).getInt("column",1));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ImageAdapter(arrayList, view.getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemsCount= gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                if (dy>0){
                    // The awaited page counts as arrived once the item count exceeds
                    // previousTotal, and loading is then cleared.
                    if(isLoading){
                        if(totalItemCount>previousTotal){
                            isLoading=false;
                            previousTotal=totalItemCount;
                        }
                    }
                    // Example: with 60 items, 12 visible and the first visible at 47, 60-12=48 <=
                    // 47+1, so offset moves from 30 to 60 and the next page is requested.
                    if(!isLoading&&(totalItemCount-visibleItemsCount)<= (pastVisibleItems+viewThreshold)){
                        offset = offset + 30;
                        LoadRecentData();
                        isLoading =true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Unclipped 150 px bottom padding gives the progress bar space below the
                        // last row until a reply restores both.
                        recyclerView.setClipToPadding(false);
                        recyclerView.setPadding(0,0,0,150);
                    }

                }
                if (dy>0 && (totalItemCount-visibleItemsCount)>(pastVisibleItems+viewThreshold)){
                    progressBar.setVisibility(View.INVISIBLE);
                }else if (dy>0&&(totalItemCount-visibleItemsCount)<=(pastVisibleItems-1)&& isLoading){
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        return  view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The first page at offset 0 is requested once the adapter from onCreateView exists.
        LoadRecentData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A reply or retry that is still pending must not reach the views after they are gone.
        getCall.cancel();
        // A new view loads the list again from its first page, so nothing is kept for it.
        arrayList.clear();
        offset = 0;
        isLoading = true;
        previousTotal = 0;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items belong to the activity's menu, and this fragment hides them each time its
        // options menu is built.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu above is never called for this fragment.
        setHasOptionsMenu(true);
    }

    private void LoadRecentData(){
        // The filter flag chooses which of two fixed strings is sent with the offset.
        // A request still pending belongs to the list as it was before this load, so it is dropped.
        if (getCall != null) getCall.cancel();
        getCall=apiClient.getRecentWallpapers(offset,isFamilyFilterOn?"NoBabe":"Babe");
        getCall.enqueue(new Callback<ArrayList<Image>>() {
            @Override
            public void onResponse(Call<ArrayList<Image>> call, Response<ArrayList<Image>> response) {
                if (response.code()==404){
                    // isLoading stays set and no items arrive, so scrolling asks for no more pages
                    // until a refresh resets the state.
                    Toast.makeText(getContext(),"You have reached at the bottom",Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                        recyclerView.setClipToPadding(true);
                        recyclerView.setPadding(0,0,0,0);
                        swipeRefreshLayout.setRefreshing(false);

                }
                else{
                        // Any other error status has no body and adds nothing.
                        if (response.body() != null) {
                            arrayList.addAll(response.body());
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        recyclerView.setClipToPadding(true);
                        recyclerView.setPadding(0,0,0,0);
                        swipeRefreshLayout.setRefreshing(false);
                        // The larger item count lets the next downward scroll clear isLoading,
                        // which re-arms paging.
                        adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Image>> call, Throwable t) {
                // The same offset is retried after 7 s, with no limit on attempts, unless a newer
                // load or the view's end has cancelled this call meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getCall still refers to this failed call until the retry runs, so a
                        // cancel from onDestroyView stops it.
                        if (!call.isCanceled()) LoadRecentData();
                    }
                }, 7000);
            }
        });
    }
}
