/*
 * Robolectric tests that drive the browsing screens through Harness: the category tab and its
 * family filter, a category screen's two pages with refresh and error handling, and search
 * results. Helpers find views and pages, read the images each grid holds, and poll with
 * Harness.until until an asynchronous reply lands. Preferences are written straight into the
 * "GridSize" file before an activity starts, because the screens read them only when built.
 */
package com.elvitra.wallspy;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.activities.DisplayCategoryWallpaper;
import com.elvitra.wallspy.activities.SearchResult;
import com.elvitra.wallspy.fragments.CategoryFragment;
import com.elvitra.wallspy.fragments.PopularCategory;
import com.elvitra.wallspy.fragments.RecentCategory;
import com.elvitra.wallspy.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Waits for a non-empty adapter, so callers never read the list before the category request
     * has answered.
     */
    static RecyclerView categories(BaseActivity a) {
        RecyclerView rv = Harness.homeTab(a, CategoryFragment.class).getView().findViewById(R.id.rvCategory);
        Harness.until(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** The names the category grid binds, row by row, through its own adapter. */
    @SuppressWarnings("unchecked")
    static List<String> names(RecyclerView rv) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds a throwaway holder per position instead of reading on-screen
            // children, so rows outside the visible area are counted too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.category_name)).getText().toString());
        }
        return names;
    }

    static List<Image> filled(RecyclerView rv) {
        Harness.until(() -> Harness.images(rv).size() > 0);
        return Harness.images(rv);
    }

    /** The Recent and Popular pages of a category screen (Glide keeps a fragment there too). */
    static List<Fragment> pages(DisplayCategoryWallpaper d) {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment f : d.getSupportFragmentManager().getFragments())
            if (f instanceof RecentCategory || f instanceof PopularCategory) pages.add(f);
        return pages;
    }

    static SwipeRefreshLayout refresh(Fragment page) {
        return page.getView().findViewById(R.id.refreshCW);
    }

    /**
     * Calls the refresh listener captured by the ListsTest.Pull shadow directly, as a swipe
     * gesture would; the test must run with that shadow configured.
     */
    static void pull(Fragment page) {
        ((ListsTest.Pull) Shadow.extract(refresh(page))).listener.onRefresh();
    }

    static ActivityController<DisplayCategoryWallpaper> category(String name) {
        return Harness.start(DisplayCategoryWallpaper.class, new Intent().putExtra("cName", name));
    }

    static String title(SearchResult s) {
        return String.valueOf(s.getSupportActionBar().getTitle());
    }

    static void search(Toolbar bar, String words) {
        // Settles pending work first so the toolbar menu and its SearchView exist before the query
        // is submitted.
        Harness.settle();
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery(words, true);
    }

    @Test
    public void familyFilterDecidesWhetherBabeIsListedEverywhere() {
        // Each pass writes the preference and starts a new BaseActivity, since the lists read
        // FamilyFilter only when they are built.
        for (boolean on : new boolean[]{false, true}) {
            RuntimeEnvironment.getApplication().getSharedPreferences("GridSize", 0).edit().putBoolean("FamilyFilter", on).commit();
            BaseActivity a = Harness.startBase().get();
            for (Class<? extends Fragment> tab : ListsTest.TABS) {
                int babes = 0;
                for (Image i : filled(ListsTest.grid(a, tab))) babes += i.getCategory().equals("Babe") ? 1 : 0;
                // With the filter off, each list must hold exactly two Babe wallpapers; with it
                // on, none.
                assertEquals(tab.getSimpleName(), on ? 0 : 2, babes);
            }
            // The category list must contain Babe exactly when the filter is off.
            assertEquals(!on, names(categories(a)).contains("Babe"));
        }
    }

    @Test
    public void categoryTileOpensItsWallpapersWithTotalAndTabs() {
        BaseActivity a = Harness.startBase().get();
        RecyclerView rv = categories(a);
        assertEquals(Arrays.asList("Nature", "City", "Animals", "Abstract"), names(rv));
        Harness.settle();
        View tile = rv.getChildAt(0);
        // Waits for the cover image to load before clicking, so the tile is fully bound when it is
        // tapped.
        Harness.until(() -> ((ImageView) tile.findViewById(R.id.thumbnail)).getDrawable() != null);
        tile.findViewById(R.id.ripple).performClick();
        // Robolectric records the started activity instead of launching it, so the test starts it
        // itself from the same Intent.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayCategoryWallpaper.class.getName(), intent.getComponent().getClassName());
        assertEquals("Nature", intent.getStringExtra("cName"));

        DisplayCategoryWallpaper d = Harness.start(DisplayCategoryWallpaper.class, intent).get();
        assertEquals("Nature", ((TextView) d.findViewById(R.id.category_name)).getText().toString());
        TextView total = d.findViewById(R.id.total);
        // The total arrives through its own asynchronous request, hence the polling.
        Harness.until(() -> total.getText().toString().equals("4 Wallpapers"));
        TabLayout tabs = d.findViewById(R.id.ctab);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Recent Popular", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        List<String> grids = new ArrayList<>();
        for (Fragment f : pages(d)) {
            grids.add(f.getClass().getSimpleName());
            List<Integer> shown = ListsTest.ids(filled(f.getView().findViewById(R.id.rvCW)));
            // The Recent order is fixed by the test data; the Popular page is compared with what
            // the server returns for the same query.
            assertEquals(f instanceof RecentCategory ? Arrays.asList(13, 7, 2, 1)
                    : ListsTest.serverIds("fetchcategorieswallpapers.php?type=Nature&offset=0&what=Popular"), shown);
        }
        assertEquals(Arrays.asList("RecentCategory", "PopularCategory"), grids);
    }

    @Test
    @Config(shadows = ListsTest.Pull.class)
    public void categoryPagesEndEmptyCategoriesRefreshOnceSurviveErrorsAndStopWithTheScreen() {
        // A category with no wallpapers: each of its two pages must show one toast for an empty
        // first page and stop its refresh spinner.
        List<Fragment> empty = pages(category("Empty").get());
        Harness.until(() -> ShadowToast.shownToastCount() == 2); // no page at offset 0 on either tab
        for (Fragment f : empty) assertFalse(refresh(f).isRefreshing());

        RuntimeEnvironment.getApplication().getSharedPreferences("GridSize", 0).edit().putInt("column", 1).commit(); // tall rows: a scroll binds new ones
        DisplayCategoryWallpaper d = category("Nature").get();
        for (Fragment f : pages(d)) {
            RecyclerView rv = f.getView().findViewById(R.id.rvCW);
            filled(rv);
            Harness.settle();
            pull(f);
            rv.scrollBy(0, 3000); // before the reply comes
            pull(f); // again while the first reload is pending
            filled(rv);
            Harness.settle();
            // Two pulls and a scroll must still leave exactly four wallpapers, so neither the
            // second reload nor the page load may add duplicates.
            assertEquals(f.getClass().getSimpleName(), 4, Harness.images(rv).size());
            // From here the page's requests get error replies; the pull must still end with the
            // spinner off.
            Harness.answerErrors(f);
            pull(f);
            Harness.settle();
            assertFalse(refresh(f).isRefreshing());
        }
        ((RecentCategory) pages(d).get(0)).setTotalWallpapersCount(); // a 502 for the count too
        Harness.settle();
        // A failed count request must leave the earlier total in place.
        assertEquals("4 Wallpapers", ((TextView) d.findViewById(R.id.total)).getText().toString());

        ActivityController<DisplayCategoryWallpaper> closing = category("Nature");
        List<Fragment> pages = pages(closing.get());
        List<RecyclerView> grids = new ArrayList<>();
        for (Fragment f : pages) {
            RecyclerView rv = f.getView().findViewById(R.id.rvCW);
            filled(rv);
            grids.add(rv);
        }
        // Reloads every page with the network cut, then closes the screen; afterwards each grid
        // must hold no images.
        Harness.offline(5000, () -> pages.forEach(BrowseTest::pull));
        Harness.closeAndWait(closing, 5000);
        for (RecyclerView rv : grids) assertTrue(Harness.images(rv).isEmpty());
    }

    @Test
    public void searchShowsCountNoMatchNoticeAndANewSearchReplacesResults() {
        BaseActivity a = Harness.startBase().get();
        search(a.findViewById(R.id.toolbar), "lake city");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), intent.getComponent().getClassName());
        // Submitting from the home toolbar must forward the words unchanged in the query extra.
        assertEquals("lake city", intent.getStringExtra("query"));

        ActivityController<SearchResult> search = Harness.start(SearchResult.class, intent);
        SearchResult s = search.get();
        RecyclerView rv = s.findViewById(R.id.searchRV);
        // The action bar title carries the result count while results are shown.
        Harness.until(() -> title(s).equals("4 Wallpapers"));
        assertEquals(Arrays.asList(12, 8, 3, 1), ListsTest.ids(Harness.images(rv)));

        search(s.findViewById(R.id.toolbar), "zebra");
        // With no match, the title falls back to the query text and the old results are cleared.
        Harness.until(() -> title(s).equals("zebra"));
        assertTrue(Harness.images(rv).isEmpty());
        Harness.settle();
        assertEquals(0, rv.getChildCount()); // the grid shows the empty result too
        assertEquals(View.VISIBLE, s.findViewById(R.id.searchNotice).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.error).getVisibility());

        Toolbar bar = s.findViewById(R.id.toolbar);
        search(bar, "lake city");
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery("forest", true); // before the first reply
        Harness.until(() -> title(s).equals("1 Wallpapers"));
        Harness.settle();
        assertEquals(Arrays.asList(2), ListsTest.ids(Harness.images(rv)));
        // The no-match notice hides again once a search finds something.
        assertEquals(View.INVISIBLE, s.findViewById(R.id.searchNotice).getVisibility());

        // The same shutdown check as on the category screen: a search left pending while offline
        // must not fill the grid of a closed screen.
        Harness.offline(5000, () -> search(bar, "lake"));
        Harness.closeAndWait(search, 5000);
        assertTrue(Harness.images(rv).isEmpty());
    }
}
