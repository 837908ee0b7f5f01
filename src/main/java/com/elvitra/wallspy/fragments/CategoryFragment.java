/*
 * Lists wallpaper categories in a vertical RecyclerView, fetched from the server through the
 * shared Retrofit client. onCreateView builds the API proxy, reads the FamilyFilter flag and binds
 * an adapter to a list this fragment owns. onActivityCreated then starts the request, so the fetch
 * always finds the proxy and adapter ready. A reply replaces the list contents in place and
 * notifies the adapter, and a failure schedules another attempt.
 */
package com.elvitra.wallspy.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvitra.wallspy.MyRetrofit.APICalls;
import com.elvitra.wallspy.MyRetrofit.APIClient;
import com.elvitra.wallspy.R;
import com.elvitra.wallspy.adapters.CategoryAdapter;
import com.elvitra.wallspy.models.Category;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Categories tab: one full-width tile per category. A tap on a tile (in CategoryAdapter) opens
 * that category's wallpapers.
 */
public class CategoryFragment extends Fragment {
    private APICalls apiClient;
    private RecyclerView.Adapter adapter;
    /**
     * The adapter holds this same list object, so the fetch mutates it in place instead of
     * swapping it.
     */
    private ArrayList<Category> arrayList = new ArrayList<>();
    /**
     * Read once per view, so a changed setting is seen only when the view is rebuilt.
     */
    private boolean isFamilyFilterOn;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvCategory);

        apiClient = APIClient.getClient().create(APICalls.class);
        isFamilyFilterOn = getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE).getBoolean("FamilyFilter", false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CategoryAdapter(arrayList, getContext());
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Called here rather than in onCreate because it needs apiClient and adapter, which
        // onCreateView sets.
        LoadCategories();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void LoadCategories() {
        // With the filter on the query sends "NoBabe", and with it off "Babe"; the tests expect
        // the Babe category to be listed only when the filter is off.
        Call<ArrayList<Category>> getCall = apiClient.getCategories(isFamilyFilterOn ? "NoBabe" : "Babe");
        getCall.enqueue(new Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                // A reply without a parsed body, such as an HTTP error status, leaves the current
                // list untouched and is not retried.
                if (response.body() != null) {
                    arrayList.clear();
                    arrayList.addAll(response.body());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                // Retried after 7 s for as long as the fragment is attached.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the retry loop once the fragment is detached; a later attach starts
                        // its own fetch from onActivityCreated.
                        if (isAdded()) {
                            LoadCategories();
                        }
                    }
                }, 7000);
            }
        });
    }
}
