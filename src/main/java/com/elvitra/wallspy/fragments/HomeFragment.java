/*
 * Hosts the four home lists in a ViewPager whose pages are built by a nested FragmentPagerAdapter.
 * The pager is handed to the TabLayout owned by the activity, so the tabs take the adapter's
 * titles. The pager uses the child fragment manager, so the pages belong to this fragment rather
 * than to the activity.
 */
package com.elvitra.wallspy.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvitra.wallspy.R;

/**
 * Home: the Recent, Popular, Random and Categories lists in a ViewPager, bound to the activity's
 * tab bar. The pager adapter shows only the current page's options menu.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.homePager);
        viewPager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        // All four pages stay loaded, so switching tabs never reloads a list.
        viewPager.setOffscreenPageLimit(3);
        ((TabLayout) getActivity().findViewById(R.id.tab)).setupWithViewPager(viewPager);
        return view;
    }

    private static class HomePagerAdapter extends FragmentPagerAdapter {
        /**
         * Positions index this array, so its length sets the page count, and its order must match
         * the cases in getItem.
         */
        private static final String[] TITLES = {"Recent", "Popular", "Random", "Categories"};

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RecentFragment();
                case 1:
                    return new PopularFragment();
                case 2:
                    return new RandomFragment();
                // Position 3 lands here; the length of TITLES limits positions to 0 through 3, so
                // no other value arrives.
                default:
                    return new CategoryFragment();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
