/*
 * Shows a grid of wallpaper images for the category named by the "cName" extra of the hosting
 * activity's intent. The images are fetched page by page at offsets 30 apart, and the category's
 * wallpaper count is written into a text view of the activity. onCreateView builds the grid and
 * its refresh and scroll listeners and starts the count request; onActivityCreated starts the
 * first page load. The scroll listener and LoadRecentData share offset, isLoading and
 * previousTotal: a scroll near the end requests the next offset and sets isLoading, and a later
 * downward scroll that sees more items clears it. Refresh and onDestroyView reset that state, and
 * a failed request retries until its call is cancelled.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitra.wallspy.MyRetrofit.APICalls;
import com.elvitra.wallspy.MyRetrofit.APIClient;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.adapters.ImageAdapter;
import com.elvitra.wallspy.models.Image;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecentCategory extends Fragment {
    private APICalls apiClient;
    String categoryName;
    SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView total;
    private RecyclerView.Adapter adapter;
    /**
     * Backing list handed to the adapter, so each change to it is followed by a notify call on the
     * adapter.
     */
    private ArrayList<Image> arrayList=new ArrayList<>();
    /**
     * Offset of the page most recently requested; it starts at 0 and each scroll-triggered load
     * adds 30.
     */
    private  int offset=0;
    /**
     * Set when a load is requested and cleared only by a scroll that sees more items than
     * previousTotal, so scrolling starts no second load while one is awaited.
     */
    private boolean isLoading=true;
    private int pastVisibleItems;
    private int visibleItemsCount;
    private int totalItemCount;
    /**
     * Item count at the moment isLoading was last cleared, used to tell when a requested page has
     * arrived.
     */
    private int previousTotal=0;
    /**
     * Number of unseen items below the visible ones at or under which the next page is requested.
     */
    private int viewThreshold =1;
    /**
     * Latest list and count requests, kept so LoadRecentData and onDestroyView can cancel them.
     */
    private Call<ArrayList<Image>> getCall;
    private Call<ResponseBody> totalCall;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_category, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshCW);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarCW);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvCW);

        apiClient = APIClient.getClient().create(APICalls.class);
        // The category name comes from the activity's intent, not from fragment arguments, and is
        // sent with every list and count request.
        categoryName=getActivity().getIntent().getStringExtra("cName");
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The fields below go back to their initial values so paging restarts from offset
                // 0 on the emptied list.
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
        // The "GridSize" preferences also hold the theme and the column count used below.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        String colorName = sharedPreferences.getString("Theme","Default");

        // The count text lives in the activity's layout, and the theme decides which of its two
        // text views receives it.
        if (colorName.equals("Light")){
            total = (TextView)getActivity().findViewById(R.id.totalLight);
        }else {
            total = (TextView)getActivity().findViewById(R.id.total);
        }

        swipeRefreshLayout.setRefreshing(true);
        // Column count comes from the "column" preference, 1 when unset.
        final GridLayoutManager gridLayoutManager =new GridLayoutManager(view.getContext(), sharedPreferences.getInt("column",1));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ImageAdapter(arrayList, view.getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The three counts are read afresh from the layout manager on every scroll, before
                // the paging checks use them.
                visibleItemsCount= gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                if (dy>0){
                    // A load is awaited; once the item count exceeds previousTotal the page has
                    // arrived, so loading is cleared and the new count recorded.
                    if(isLoading){
                        if(totalItemCount>previousTotal){
                            isLoading=false;
                            previousTotal=totalItemCount;
                        }
                    }
                    // Example: with 30 items, 10 visible and the first visible at 19, 30-10=20 <=
                    // 19+1, so offset goes from 0 to 30 and that page is requested.
                    if(!isLoading&&(totalItemCount-visibleItemsCount)<= (pastVisibleItems+viewThreshold)){
                        offset = offset + 30;
                        LoadRecentData();
                        isLoading =true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Turning off clipping and adding 150 px of bottom padding leaves room
                        // below the last row where the progress bar shows; the response handlers
                        // undo both.
                        recyclerView.setClipToPadding(false);
                        recyclerView.setPadding(0,0,0,150);
                    }

                }
                // The bar is hidden while more than viewThreshold items remain below the visible
                // ones, and shown when the end is reached during a pending load.
                if (dy>0 && (totalItemCount-visibleItemsCount)>(pastVisibleItems+viewThreshold)){
                    progressBar.setVisibility(View.INVISIBLE);
                }else if (dy>0&&(totalItemCount-visibleItemsCount)<=(pastVisibleItems-1)&& isLoading){
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Each new view requests the count again, since onDestroyView cancels the previous
        // request.
        setTotalWallpapersCount();
        return  view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The first page at offset 0 is requested here, after onCreateView has built the adapter
        // the response fills.
        LoadRecentData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A reply or retry that is still pending must not reach the views after they are gone.
        getCall.cancel();
        totalCall.cancel();
        // A new view loads the list again from its first page, so nothing is kept for it.
        arrayList.clear();
        offset = 0;
        isLoading = true;
        previousTotal = 0;
        super.onDestroyView();
    }

    /**
     * The response body text is shown as-is, followed by " Wallpapers"; an error status shows
     * nothing. On failure it retries every 5 s with no limit while the view lasts.
     */
    public void setTotalWallpapersCount(){
        // totalCall holds the latest attempt, so onDestroyView cancels whichever one is pending or
        // awaiting retry.
        totalCall = apiClient.getTotalNumberOfWallpapers(categoryName);
        totalCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // string() reads the whole body; if reading fails, the stack trace is printed
                    // and the text stays as it was.
                    if (response.body() != null) total.setText(response.body().string()+" Wallpapers");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Until this runs, no newer call replaces totalCall, so a cancel from
                        // onDestroyView marks this failed call and the retry is skipped.
                        if (!call.isCanceled()) setTotalWallpapersCount();
                    }
                }, 5000);
            }
        });
    }
    /**
     * Requests the list page at the current offset for categoryName, with "Recent" as a fixed
     * third argument; any reply clears the footer and spinner, while a failure leaves them until a
     * later reply.
     */
    private void LoadRecentData(){
        // A request still pending belongs to the list as it was before this load, so it is dropped.
        if (getCall != null) getCall.cancel();
        getCall=apiClient.getCategoriesWallpapers(categoryName,offset,"Recent");
        getCall.enqueue(new Callback<ArrayList<Image>>() {
            @Override
            public void onResponse(Call<ArrayList<Image>> call, Response<ArrayList<Image>> response) {
                // A 404 is taken as the end of the list. The loaded items stay; the loading footer
                // and the refresh spinner are removed.
                if (response.code()==404){
                    // Nothing is added and isLoading stays set, so the item count never passes
                    // previousTotal and scrolling requests no more pages until a refresh resets
                    // the state; offset stays advanced.
                    Toast.makeText(getContext(),"You have reached at the bottom",Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                        recyclerView.setClipToPadding(true);
                        recyclerView.setPadding(0,0,0,0);
                        swipeRefreshLayout.setRefreshing(false);
                }
                else{
                        // Pages are appended, never replaced, so the list order follows the
                        // offsets requested.
                        // Any other error status has no body and adds nothing.
                        if (response.body() != null) {
                            arrayList.addAll(response.body());
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        recyclerView.setClipToPadding(true);
                        recyclerView.setPadding(0,0,0,0);
                        swipeRefreshLayout.setRefreshing(false);
                        // The grown item count lets the next downward scroll clear isLoading and
                        // record the new total in previousTotal, for example 30 then 60 after the
                        // second page.
                        adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Image>> call, Throwable t) {
               // The same offset is retried after 5 s on the main thread, with no limit on
               // attempts, unless a newer load or the view's end has cancelled this call
               // meanwhile.
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       if (!call.isCanceled()) LoadRecentData();
                   }
               }, 5000);
            }
        });
    }
}
