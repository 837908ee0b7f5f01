/*
 * Supplies a two-page pager. Position 0 gets a RecentCategory fragment and the "Recent" title, and
 * any other position gets a PopularCategory fragment and "Popular"; getCount limits positions to 0
 * and 1.
 */
package com.elvitra.wallspy.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvitra.wallspy.fragments.PopularCategory;
import com.elvitra.wallspy.fragments.RecentCategory;

/**
 * The two tabs of DisplayCategoryWallpaper: the category's recent and its popular wallpapers.
 */
public class CategoryDWPagerAdapter extends FragmentPagerAdapter {

    public CategoryDWPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so
        // each call builds a fresh page.
        if (position == 0) {
            return new RecentCategory();
        }
        return new PopularCategory();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Recent" : "Popular";
    }
}
