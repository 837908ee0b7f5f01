/*
 * Tests the Home tabs' paged lists (Recent, Popular, Random): their paging, pull-to-refresh,
 * retries after failed loads and tile sizing by the column setting, then every API call against
 * the local server. The Pull shadow keeps the app's refresh listener so pull() can fire it
 * directly. Lists are read from each tab's ImageAdapter through Harness.images and compared by id
 * with NEWEST or with what serverIds fetches from the server for the same query.
 */
package com.elvitra.wallspy;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.elvitra.wallspy.MyRetrofit.APICalls;
import com.elvitra.wallspy.MyRetrofit.APIClient;
import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.fragments.PopularFragment;
import com.elvitra.wallspy.fragments.RandomFragment;
import com.elvitra.wallspy.fragments.RecentFragment;
import com.elvitra.wallspy.models.Category;
import com.elvitra.wallspy.models.Image;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListsTest.Pull.class)
public class ListsTest {
    /**
     * The first Recent page for type NoBabe, newest first: 11 ids. Type Babe returns 13 items, as
     * the last test checks.
     */
    static final List<Integer> NEWEST = Arrays.asList(13, 12, 10, 9, 8, 7, 5, 4, 3, 2, 1);

    /**
     * Keeps the app's pull-to-refresh listener (Robolectric ships no shadow for the support class). A real pull
     * gesture reaches it only from View.onAnimationEnd, which legacy graphics never calls.
     */
    @Implements(SwipeRefreshLayout.class)
    public static class Pull extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * Null until the app sets a listener; pull would then throw a NullPointerException.
         */
        SwipeRefreshLayout.OnRefreshListener listener;

        @Implementation
        public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener l) {
            listener = l;
        }
    }

    static RecyclerView grid(BaseActivity a, Class<? extends Fragment> tab) {
        return Harness.homeTab(a, tab).getView().findViewById(R.id.rvO);
    }

    static List<Integer> ids(List<Image> images) {
        List<Integer> ids = new ArrayList<>();
        for (Image i : images) ids.add(i.getId());
        return ids;
    }

    /**
     * Asks the server directly and keeps its order, giving the expected list to compare the app
     * against.
     */
    static List<Integer> serverIds(String path) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : new JsonParser().parse(Harness.get(Harness.API + path)).getAsJsonArray())
            ids.add(e.getAsJsonObject().get("id").getAsInt());
        return ids;
    }

    static void scrollToEnd(RecyclerView rv) {
        // Settles first so the grid has laid out the current page before scrolling.
        Harness.settle();
        // Scrolls to the top, then far down, so a downward scroll reaches the end even if the grid
        // was already at the bottom.
        rv.scrollBy(0, -100000);
        rv.scrollBy(0, 100000);
    }

    /**
     * The three Home tabs in the order the loop tests below visit them.
     */
    static final List<Class<? extends Fragment>> TABS = Arrays.asList(RecentFragment.class, PopularFragment.class, RandomFragment.class);

    static SwipeRefreshLayout refresh(BaseActivity a, Class<? extends Fragment> tab) {
        return Harness.homeTab(a, tab).getView().findViewById(R.id.refreshO);
    }

    /**
     * Fires the kept listener as a real pull would; it does not turn on the spinner itself.
     */
    static void pull(BaseActivity a, Class<? extends Fragment> tab) {
        ((Pull) Shadow.extract(refresh(a, tab))).listener.onRefresh();
    }

    @Test
    public void recentShowsNewestFirstEndsWith404AndRefreshReopensPaging() {
        BaseActivity a = Harness.startBase().get();
        RecyclerView rv = grid(a, RecentFragment.class);
        Harness.until(() -> Harness.images(rv).size() > 0);
        assertEquals(NEWEST, ids(Harness.images(rv)));

        scrollToEnd(rv); // asks for offset 30: a 404
        // Exactly one toast: the 404 is reported once.
        Harness.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("You have reached at the bottom", ShadowToast.getTextOfLatestToast());
        // The 404 leaves the items already loaded in place.
        assertEquals(NEWEST, ids(Harness.images(rv)));

        // A refresh loads the first page again from offset 0.
        pull(a, RecentFragment.class);
        Harness.until(() -> Harness.images(rv).size() > 0);
        assertEquals(NEWEST, ids(Harness.images(rv)));
        scrollToEnd(rv); // the reset gate lets the next page be asked for again
        Harness.until(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void failedLoadsAreRetriedAfterSevenSecondsUntilTheScreenCloses() {
        ActivityController<BaseActivity> home = Harness.startBase();
        BaseActivity a = home.get();
        RecyclerView rv = grid(a, RecentFragment.class);
        Harness.until(() -> Harness.images(rv).size() > 0);
        // The pull fails while no server listens on the port; offline returns once a retry is
        // scheduled at least 7000 ms ahead.
        Harness.offline(7000, () -> pull(a, RecentFragment.class));
        // The failed refresh has already cleared the list.
        assertTrue(Harness.images(rv).isEmpty());
        // Moving the clock 7 s runs the scheduled retry, which now reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Harness.until(() -> Harness.images(rv).size() > 0);
        assertEquals(NEWEST, ids(Harness.images(rv)));

        List<RecyclerView> grids = new ArrayList<>();
        for (Class<? extends Fragment> tab : TABS) grids.add(grid(a, tab));
        Harness.until(() -> grids.stream().allMatch(g -> Harness.images(g).size() > 0));
        // Every tab fails at once, so each has a retry pending.
        Harness.offline(7000, () -> TABS.forEach(tab -> pull(a, tab)));
        // Closes the screen, then lets the 7 s of those retries pass; all grids staying empty
        // shows no retry refilled them after close.
        Harness.closeAndWait(home, 7000);
        for (RecyclerView g : grids) assertTrue(Harness.images(g).isEmpty());
    }

    @Test
    public void refreshesWhileLoadingAndErrorRepliesLeaveEachTabWhole() {
        RuntimeEnvironment.getApplication().getSharedPreferences("GridSize", 0).edit().putInt("column", 1).commit(); // tall rows: a scroll binds new ones
        BaseActivity a = Harness.startBase().get();
        for (Class<? extends Fragment> tab : TABS) {
            RecyclerView rv = grid(a, tab);
            Harness.until(() -> Harness.images(rv).size() > 0);
            Harness.settle();
            // The first pull, then a scroll and a second pull, both before the first reply
            // arrives.
            pull(a, tab);
            rv.scrollBy(0, 3000); // before the reply comes
            pull(a, tab); // again while the first reload is pending
            Harness.until(() -> Harness.images(rv).size() > 0);
            Harness.settle();
            // Exactly 11 after overlapping reloads: one page, with no batch appended twice.
            assertEquals(tab.getSimpleName(), 11, Harness.images(rv).size());
            // From here each call on this tab gets a 502.
            Harness.answerErrors(Harness.homeTab(a, tab));
            pull(a, tab);
            Harness.settle();
            // An error reply must turn the refresh spinner off.
            assertFalse(tab.getSimpleName(), refresh(a, tab).isRefreshing());
        }
    }

    @Test
    public void popularOrdersByViewsAndTheFilterDialogReordersByDownloads() {
        BaseActivity a = Harness.startBase().get();
        RecyclerView rv = grid(a, PopularFragment.class);
        Harness.until(() -> Harness.images(rv).size() > 0);
        // Popular starts ordered by views.
        assertEquals(serverIds("fetchpopularwallpapers.php?type=NoBabe&filter=views&offset=0"), ids(Harness.images(rv)));
        Harness.settle();
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The filter action is hidden while Recent, page 0, is shown; page 1 is Popular.
        assertFalse(bar.getMenu().findItem(R.id.action_filter).isVisible());
        ((ViewPager) a.findViewById(R.id.homePager)).setCurrentItem(1);
        Harness.settle();
        assertTrue(bar.getMenu().findItem(R.id.action_filter).isVisible());
        // Opens the filter dialog as a click on the menu item would.
        bar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        ((ViewGroup) d.findViewById(R.id.downloaded)).getChildAt(0).performClick(); // the ripple row passes its listener to its child
        List<Integer> byDownloads = serverIds("fetchpopularwallpapers.php?type=NoBabe&filter=downloads&offset=0");
        // The two orders must differ, or the wait below would prove nothing.
        assertNotEquals(ids(Harness.images(rv)), byDownloads);
        Harness.until(() -> ids(Harness.images(rv)).equals(byDownloads));
        // Choosing a filter closes the dialog.
        assertFalse(d.isShowing());
        // Paging ends with a 404 toast, as on Recent.
        scrollToEnd(rv);
        Harness.until(() -> ShadowToast.shownToastCount() == 1);
        pull(a, PopularFragment.class);
        Harness.until(() -> Harness.images(rv).size() > 0);
        // Only after the pull's reload can the end be reached and reported again, giving a second
        // toast.
        scrollToEnd(rv); // the refresh lets the next page be asked for again
        Harness.until(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void randomAppendsAnotherBatchOnScroll() {
        BaseActivity a = Harness.startBase().get();
        RecyclerView rv = grid(a, RandomFragment.class);
        Harness.until(() -> Harness.images(rv).size() > 0);
        // Random returns the same 11 wallpapers in any order, so sets are compared.
        assertEquals(new HashSet<>(NEWEST), new HashSet<>(ids(Harness.images(rv))));
        scrollToEnd(rv);
        // Scrolling appends a second batch of 11 rather than replacing the first.
        Harness.until(() -> Harness.images(rv).size() == 22);
        assertEquals(new HashSet<>(NEWEST), new HashSet<>(ids(Harness.images(rv).subList(11, 22))));
    }

    @Test
    public void tileHeightFollowsTheColumnSetting() {
        // Each rule is {column, divisor, extra}; the expected height is the grid's measured width
        // / divisor + extra in integer division. With a 1080-pixel width, {2, 2, 20} expects 560.
        int[][] rules = {{4, 3, 0}, {2, 2, 20}, {1, 1, 350}, {3, 2, 100}}; // column: width / n + extra
        for (int[] r : rules) {
            // Written before the activity starts, since the grid reads the setting when it is
            // built.
            RuntimeEnvironment.getApplication().getSharedPreferences("GridSize", 0).edit().putInt("column", r[0]).commit();
            RecyclerView rv = grid(Harness.startBase().get(), RecentFragment.class);
            Harness.until(() -> Harness.images(rv).size() > 0);
            Harness.settle();
            // The column setting becomes the grid's span count.
            assertEquals(r[0], ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
            assertEquals(rv.getMeasuredWidth() / r[1] + r[2], rv.getChildAt(0).getLayoutParams().height);
        }
    }

    @Test
    public void everyApiCallAnswersFromTheServer() throws Exception {
        // APIClient's shared client reaches the server through the proxy port, so the server must
        // be up first.
        Harness.server();
        APICalls api = APIClient.getClient().create(APICalls.class);
        // The total comes back as a plain text body, "4" for Nature.
        assertEquals("4", api.getTotalNumberOfWallpapers("Nature").execute().body().string());
        List<Image> recent = api.getRecentWallpapers(0, "NoBabe").execute().body();
        assertEquals(NEWEST, ids(recent));
        Image i = recent.get(0);
        assertEquals("Desert Dunes Nature nature/dunes.jpg thumbs/dunes.jpg 1.0 MB",
                String.join(" ", i.getName(), i.getCategory(), i.getImage_url(), i.getThumbnail_url(), i.getSize()));
        assertEquals(13, api.getRecentWallpapers(0, "Babe").execute().body().size());
        // Offset 30 is past the last page, so the server answers 404.
        assertEquals(404, api.getRecentWallpapers(30, "NoBabe").execute().code());
        assertEquals(serverIds("fetchpopularwallpapers.php?type=NoBabe&filter=downloads&offset=0"),
                ids(api.getPopularWallpapers("NoBabe", "downloads", 0).execute().body()));
        List<String> names = new ArrayList<>();
        for (Category c : api.getCategories("NoBabe").execute().body()) names.add(c.getName() + "/" + c.getUrl());
        assertEquals(Arrays.asList("Nature/nature.jpg", "City/city.jpg", "Animals/animals.jpg", "Abstract/abstract.jpg"), names);
        // Nature's wallpapers in Recent order.
        assertEquals(Arrays.asList(13, 7, 2, 1), ids(api.getCategoriesWallpapers("Nature", 0, "Recent").execute().body()));
        // The search "lake city" matches these four, in this order.
        assertEquals(Arrays.asList(12, 8, 3, 1), ids(api.getSearchedWallpapers("lake city", "NoBabe").execute().body()));
        assertEquals(new HashSet<>(NEWEST), new HashSet<>(ids(api.getRandomWallpapers("NoBabe").execute().body())));
        // Featured wallpapers are compared as a set, ignoring order.
        assertEquals(new HashSet<>(Arrays.asList(13, 9, 3, 1)), new HashSet<>(ids(api.getFeaturedWallpapers(0, "NoBabe").execute().body())));
    }
}
