/*
 * Checks settings end to end: choose taps one on the Settings screen, expects BaseActivity to
 * finish and restart itself, and builds the restarted activity from the intent it started. The
 * single test chains five choices, each inheriting the preferences the earlier ones stored. It
 * checks each stored value and its visible effect on theme colours, the Recent grid's span count,
 * which categories appear and which image address the first tile loads. The grid helper waits for
 * the first tile's drawable before the adapter or the image request is read.
 */
package com.elvitra.wallspy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.fragments.RecentFragment;
import com.elvitra.wallspy.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Prefix of the address expected for the first tile; the rest is the item's thumbnail or full
     * image path.
     */
    private static final String CASUAL = "http://wallpapers.example/casual/";

    @Test
    public void eachSettingIsStoredAndSeenAfterTheRestart() throws Exception {
        // The Light theme must change colorPrimary and the status bar, but not the navigation bar
        // until ColorNavigationBar is on.
        BaseActivity a = choose(Harness.startBase().get(), R.id.themeLight);
        SharedPreferences prefs = a.getSharedPreferences("GridSize", 0);
        assertEquals("Light", prefs.getString("Theme", null));
        TypedValue primary = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(a.getColor(R.color.colorPrimaryLight), primary.data);
        assertEquals(a.getColor(R.color.light), a.getWindow().getStatusBarColor());
        assertNotEquals(a.getColor(R.color.colorPrimaryDarkLight), a.getWindow().getNavigationBarColor());

        a = choose(a, R.id.colorNavigationBar);
        assertTrue(prefs.getBoolean("ColorNavigationBar", false));
        assertEquals(a.getColor(R.color.colorPrimaryDarkLight), a.getWindow().getNavigationBarColor());

        // One column gives a span count of 1; with the family filter still on no Babe item
        // appears, and without HighRes the tile loads the thumbnail url.
        a = choose(a, R.id.column1);
        assertEquals(1, prefs.getInt("column", 0));
        RecyclerView grid = grid(a);
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertFalse(babe(grid));
        assertEquals(CASUAL + Harness.images(grid).get(0).getThumbnail_url(), loaded(grid));

        a = choose(a, R.id.familyFilter);
        // Clicking the family filter turns it off, so Babe items now appear in the grid.
        assertFalse(prefs.getBoolean("FamilyFilter", true));
        assertTrue(babe(grid(a)));

        a = choose(a, R.id.highRes);
        assertTrue(prefs.getBoolean("HighRes", false));
        grid = grid(a);
        // With HighRes on, the tile loads the full image url instead of the thumbnail.
        assertEquals(CASUAL + Harness.images(grid).get(0).getImage_url(), loaded(grid));

        // the Settings screen shows the stored choices without restarting again
        NavigationTest.tap(a, R.id.nav_settings);
        for (int id : new int[]{R.id.themeLight, R.id.colorNavigationBar, R.id.column1, R.id.highRes}) {
            assertTrue(((CompoundButton) a.findViewById(id)).isChecked());
        }
        // familyFilter is the one choice turned off, so it is checked apart from the four others.
        assertFalse(((CompoundButton) a.findViewById(R.id.familyFilter)).isChecked());
        assertFalse(a.isFinishing());
    }

    /** Picks a setting: the old BaseActivity finishes, and the one it starts is built. */
    private static BaseActivity choose(BaseActivity a, int id) {
        NavigationTest.tap(a, R.id.nav_settings);
        a.findViewById(id).performClick();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        // Building from the started intent hands its extras to the new activity.
        return Robolectric.buildActivity(BaseActivity.class, next).setup().get();
    }

    /** The Recent grid, once its first tile shows an image. */
    private static RecyclerView grid(BaseActivity a) {
        RecyclerView grid = Harness.homeTab(a, RecentFragment.class).getView().findViewById(R.id.rvO);
        // The child count guard keeps getChildAt(0) from being read before any tile is laid out.
        Harness.until(() -> grid.getChildCount() > 0 && tile(grid).getDrawable() != null);
        return grid;
    }

    private static ImageView tile(RecyclerView grid) {
        return grid.getChildAt(0).findViewById(R.id.thumbnails);
    }

    private static boolean babe(RecyclerView grid) {
        // True when any Image in the grid has category Babe, which is how the family filter's
        // effect is seen.
        List<Image> images = Harness.images(grid);
        return images.stream().anyMatch(i -> "Babe".equals(i.getCategory()));
    }

    /** The first tile's image address: tiles are center-cropped and Robolectric's canvas keeps no pixels. */
    private static Object loaded(RecyclerView grid) throws Exception {
        Object request = tile(grid).getTag(); // Glide keeps its request there
        // model is a private field of the request class, read by reflection; it holds what the
        // tile was loaded from, here the address string.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }
}
