/*
 * Runs as a single Robolectric test that asserts nothing and prints a text picture of the home
 * screen to standard output. It waits on Harness.until for the Recent grid to hold images, then
 * lists the title, each tab label and each wallpaper's name and category.
 */
package com.elvitra.wallspy;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.fragments.RecentFragment;
import com.elvitra.wallspy.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start command (README): starts the wallpaper server stand-in, launches BaseActivity under
 * Robolectric, its host, and prints the first screen once the Recent tab's first page is in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void firstScreen() {
        BaseActivity activity = Harness.startBase().get();
        final RecyclerView grid = Harness.homeTab(activity, RecentFragment.class).getView().findViewById(R.id.rvO);
        Harness.until(() -> !Harness.images(grid).isEmpty());

        StringBuilder screen = new StringBuilder("Title: " + activity.getSupportActionBar().getTitle() + "\nTabs:");
        TabLayout tabs = activity.findViewById(R.id.tab);
        // Tabs are printed in index order as bracketed labels on one line.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        List<Image> images = Harness.images(grid);
        // The count and the list that follows come from the same Harness.images result.
        screen.append("\nRecent: ").append(images.size()).append(" wallpapers");
        for (Image image : images) {
            screen.append("\n  ").append(image.getName()).append(" (").append(image.getCategory()).append(')');
        }
        System.out.println(screen);
    }
}
