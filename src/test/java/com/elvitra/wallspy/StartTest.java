/*
 * Checks BaseActivity's first start and its recreation, and that every activity starts under each
 * theme name stored in the GridSize preferences. Activities here are built with Robolectric
 * directly and followed by Harness.settle rather than started through Harness.startBase.
 */
package com.elvitra.wallspy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.activities.DisplayCategoryWallpaper;
import com.elvitra.wallspy.activities.ImageDetails;
import com.elvitra.wallspy.activities.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomeStoresDefaultsAndSubscribes() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Harness.settle();

        assertEquals("WallsPy", activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab);
        assertEquals(4, tabs.getTabCount());
        SharedPreferences prefs = activity.getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        // Defaults written on first start are 3 columns, family filter on and notification
        // subscription off; each getter's fallback differs from the expected value, so an
        // assertion fails if nothing was stored.
        assertEquals(3, prefs.getInt("column", 0));
        assertTrue(prefs.getBoolean("FamilyFilter", false));
        assertFalse(prefs.getBoolean("NotificationSubs", true));
        // The last permission request on start is for writing external storage.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aRecreatedActivityKeepsOneHome() {
        ActivityController<BaseActivity> home = Robolectric.buildActivity(BaseActivity.class).setup();
        // Recreation restores fragments from saved state, and the fragments tagged Home must still
        // number exactly 1.
        home.recreate();
        Harness.settle();
        int homes = 0;
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) homes += "Home".equals(f.getTag()) ? 1 : 0;
        assertEquals(1, homes);
    }

    @Test
    public void everyActivityStartsInEveryTheme() {
        Harness.server();
        Intent details = new Intent(RuntimeEnvironment.getApplication(), ImageDetails.class)
                .putExtra("wallpaper", Harness.wallpaper(1));
        for (String theme : new String[]{"Default", "Red", "Blue Grey", "Brown", "Amoled", "Dark", "Light"}) {
            // The theme is stored before any activity is built, so each build sees the name just
            // written.
            RuntimeEnvironment.getApplication().getSharedPreferences("GridSize", 0).edit().putString("Theme", theme).commit();
            // DisplayCategoryWallpaper only has to come up with an action bar.
            assertNotNull(theme, Robolectric.buildActivity(DisplayCategoryWallpaper.class).setup().get().getSupportActionBar());
            for (Class<? extends AppCompatActivity> type : new Class[]{BaseActivity.class, SearchResult.class}) {
                AppCompatActivity activity = Robolectric.buildActivity(type).setup().get();
                Harness.settle();
                // Under Light, SearchResult's search item is on toolbarLight, while BaseActivity
                // uses toolbar in every theme.
                int bar = theme.equals("Light") && type != BaseActivity.class ? R.id.toolbarLight : R.id.toolbar;
                assertNotNull(theme, ((Toolbar) activity.findViewById(bar)).getMenu().findItem(R.id.search));
            }
            AppCompatActivity activity = Robolectric.buildActivity(ImageDetails.class, details).setup().get();
            Harness.settle();
            // ImageDetails must show its report item in every theme.
            assertNotNull(theme, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.report));
        }
    }
}
