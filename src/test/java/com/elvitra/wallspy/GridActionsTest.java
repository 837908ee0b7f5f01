/*
 * Tests the Home grid's tiles and the Favorites screen on a BaseActivity that Harness.startBase
 * opens with the server running and storage permission granted. A tap opens details, and the
 * long-press dialog gives info, download and set-wallpaper. Tiles come from the Recent tab's grid
 * and are used only once their thumbnail has loaded. The wallpaper behind a tile is read from the
 * adapter's list at the tile's adapter position. DetailsTest's helpers and its WallpaperManager
 * shadow are reused.
 */
package com.elvitra.wallspy;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.activities.ImageDetails;
import com.elvitra.wallspy.adapters.FavoriteAdapter;
import com.elvitra.wallspy.fragments.DashboardFragment;
import com.elvitra.wallspy.fragments.RecentFragment;
import com.elvitra.wallspy.models.Image;
import com.elvitra.wallspy.utils.RoomDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.app.WallpaperManager.FLAG_SYSTEM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Home grid's tap and long-press dialog, and the Favorites screen. */
@RunWith(RobolectricTestRunner.class)
public class GridActionsTest {
    @Test
    public void tappingALoadedTileOpensItsDetails() {
        BaseActivity a = Harness.startBase().get();
        View tile = tile(a, 1);
        // The click listener sits on the tile's ripple view, not on the tile root.
        tile.findViewById(R.id.ripple).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageDetails.class.getName(), i.getComponent().getClassName());
        // The details screen gets the whole wallpaper as a serializable "wallpaper" extra;
        // matching ids ties it to the tapped tile.
        assertEquals(image(tile).getId(), ((Image) i.getSerializableExtra("wallpaper")).getId());
    }

    @Test
    public void longPressDownloadSavesTheFileAndInfoShowsTheWallpaper() {
        BaseActivity a = Harness.startBase().get();
        View tile = tile(a, 0);
        Image w = image(tile);
        longPress(tile, R.id.info);
        // The long-press info shows the same sheet as the details screen, so the same field check
        // applies.
        DetailsTest.assertInfo(a, w);
        longPress(tile, R.id.download);
        // The grid's completion message differs from the details screen's "Download Completed!".
        Harness.until(() -> Harness.shows(a, "Download completed..."));
        assertTrue(DetailsTest.saved(w.getName() + w.getId() + ".jpg").isFile());
        longPress(tile, R.id.download);
        // A second long-press download of the same wallpaper finds the file and only reports it.
        Harness.until(() -> Harness.shows(a, "This wallpaper is already downloaded"));
    }

    @Test
    @Config(shadows = DetailsTest.Wallpapers.class)
    public void longPressSetDownloadsFirstThenSetsTheHomeWallpaper() {
        // Clears bitmaps left in the static map by an earlier test.
        DetailsTest.Wallpapers.set.clear();
        // commit writes synchronously, so the activity started next already reads one column.
        RuntimeEnvironment.getApplication().getSharedPreferences("GridSize", 0).edit().putInt("column", 1).commit(); // tall rows
        BaseActivity a = Harness.startBase().get();
        View tile = tile(a, 0);
        Image w = image(tile);
        longPress(tile, R.id.set);
        DetailsTest.click(ShadowDialog.getLatestDialog(), R.id.Home);
        ((RecyclerView) tile.getParent()).scrollBy(0, 5000); // the tile's holder goes to another row while the file downloads
        // The file downloads first; only then is the home wallpaper set.
        Harness.until(() -> DetailsTest.wallpaper(FLAG_SYSTEM) != null);
        File file = DetailsTest.saved(w.getName() + w.getId() + ".jpg");
        assertTrue(file.isFile());
        // The bitmap was decoded from the saved file's path, so the moved holder did not change
        // what got set.
        assertEquals(file.getAbsolutePath(), shadowOf(DetailsTest.wallpaper(FLAG_SYSTEM)).getCreatedFromPath());
    }

    @Test
    public void favoritesListRefreshesOnFocusAndDeleteClearsThem() {
        BaseActivity a = Harness.startBase().get();
        // Uses the app's own static database, so the test and the screen share one set of rows.
        RoomDao dao = BaseActivity.favoritesRoomDatabase.roomDao();
        // Added before navigating, so the first load of the screen already lists it.
        dao.addFavoriteWallpaper(Harness.wallpaper(4));
        // Calls the navigation handler directly with the Favorites menu item.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_favorites));
        Harness.settle();
        // The favorites screen is the DashboardFragment under the tag "Dashboard".
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("Dashboard");
        assertTrue(f instanceof DashboardFragment && f.isVisible());
        RecyclerView grid = f.getView().findViewById(R.id.rvFavorites);
        assertTrue(grid.getAdapter() instanceof FavoriteAdapter);
        assertEquals(Arrays.asList(4), ids(grid));
        // changed elsewhere (as ImageDetails does), seen when the window gets focus back
        dao.addFavoriteWallpaper(Harness.wallpaper(5));
        dao.addFavoriteWallpaper(Harness.wallpaper(9));
        dao.removeFavoriteWallpaper(Harness.wallpaper(4));
        // Regaining window focus reloads the list; the result has 4 removed and 5 and 9 in the
        // order they were added.
        a.onWindowFocusChanged(true);
        assertEquals(Arrays.asList(5, 9), ids(grid));
        // The adapter's list changes at once, but the grid shows both rows only after a layout
        // pass.
        Harness.until(() -> grid.getChildCount() == 2);
        // The toolbar offers delete while favorites are listed.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_delete);
        assertTrue(dao.getAllFavoriteWallpapers().isEmpty());
        // Delete empties both the database and the grid's adapter.
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    /** A Recent tile whose thumbnail has loaded. */
    private static View tile(BaseActivity a, int index) {
        // Waits until the grid has more than index children and that child's thumbnail has a
        // drawable.
        RecyclerView grid = Harness.homeTab(a, RecentFragment.class).getView().findViewById(R.id.rvO);
        Harness.until(() -> grid.getChildCount() > index
                && ((ImageView) grid.getChildAt(index).findViewById(R.id.thumbnails)).getDrawable() != null);
        return grid.getChildAt(index);
    }

    private static Image image(View tile) {
        RecyclerView grid = (RecyclerView) tile.getParent();
        // Uses the adapter position, not the child index, since the two differ once the grid
        // scrolls.
        return Harness.images(grid).get(grid.getChildAdapterPosition(tile));
    }

    private static void longPress(View tile, int button) {
        tile.findViewById(R.id.ripple).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
    }

    private static List<Integer> ids(RecyclerView grid) {
        // Ids in the adapter's order, which is the order shown.
        List<Integer> ids = new ArrayList<>();
        for (Image image : Harness.images(grid)) {
            ids.add(image.getId());
        }
        return ids;
    }
}
