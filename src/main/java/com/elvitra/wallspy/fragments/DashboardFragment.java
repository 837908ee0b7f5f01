/*
 * Shows favourited wallpapers in a grid, reading them from the Room database held statically by
 * BaseActivity; the column count comes from the "column" preference. The list is loaded
 * synchronously each time the view is built. dataSetChanged replaces it in place when the host
 * pushes a fresh list, and the delete action removes every stored row one by one and then clears
 * the grid.
 */
package com.elvitra.wallspy.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvitra.wallspy.R;
import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.adapters.FavoriteAdapter;
import com.elvitra.wallspy.models.Image;
import com.elvitra.wallspy.utils.RoomDao;

import java.util.ArrayList;

/**
 * Favorites: a grid of the wallpapers stored in the favourites database. BaseActivity refreshes
 * it through dataSetChanged when its window regains focus.
 */
public class DashboardFragment extends Fragment {
    private RecyclerView.Adapter adapter;
    private ArrayList<Image> arrayList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvFavorites);

        // Cleared first because the field outlives the view; a rebuilt view would otherwise append
        // a second copy of every favourite.
        arrayList.clear();
        arrayList.addAll(BaseActivity.favoritesRoomDatabase.roomDao().getAllFavoriteWallpapers());
        // Falls back to one column when the preference is unset, unlike Settings, which shows 3 as
        // its default.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE).getInt("column", 1)));
        adapter = new FavoriteAdapter(arrayList, getContext());
        recyclerView.setAdapter(adapter);
        return view;
    }

    public void dataSetChanged(ArrayList<Image> images) {
        arrayList.clear();
        arrayList.addAll(images);
        // adapter is null until the first onCreateView, so an earlier call only fills the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the delete action belongs to this screen.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            RoomDao dao = BaseActivity.favoritesRoomDatabase.roomDao();
            // Removes each stored row through the DAO, whose delete matches by primary key, then
            // shows an empty grid.
            for (Image image : dao.getAllFavoriteWallpapers()) {
                dao.removeFavoriteWallpaper(image);
            }
            dataSetChanged(new ArrayList<Image>());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
