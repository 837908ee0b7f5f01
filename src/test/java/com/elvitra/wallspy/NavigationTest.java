/*
 * Drives BaseActivity under Robolectric through its drawer, back button, connectivity broadcasts,
 * ad counter and permission callback. It checks titles, view visibility, started intents, dialogs
 * and toasts. Most tests start from Harness.startBase and reach drawer items through tap, which
 * finds and clicks the item's own view, so a click runs the same path as a user's. Several tests
 * seed the "GridSize" preferences before the activity starts and read them back through prefs.
 * Work posted to the main looper runs only when a test idles it, so actions are followed by an
 * idle or a Harness.until condition.
 */
package com.elvitra.wallspy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitra.wallspy.activities.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Store listing address that the rate and share actions must carry: compared whole with the
     * rate intent's data and searched for inside the share text.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.elvitra.wallspy";

    /** Taps a drawer item's view, as the user does (also used by SettingsTest). */
    static void tap(BaseActivity a, int id) {
        // The drawer's first child is the scrolling menu list, and only items currently laid out
        // as views can be found, hence the scroll passes below.
        ViewGroup nav = a.findViewById(R.id.nav_view);
        // Offsets are cumulative: 0 tries the current position, +2000 scrolls far down, then -4000
        // goes back past the start to the top, so the three passes cover current, bottom and top.
        for (int dy : new int[]{0, 2000, -4000}) { // the list scrolls: find the item below or above the fold
            nav.getChildAt(0).scrollBy(0, dy);
            View item = item(nav, id);
            if (item != null) {
                item.performClick();
                // Idles the main looper so the fragment change, title update or intent the click
                // posts has run before the caller asserts.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Reached when none of the three scroll positions lays out a view for the id.
        throw new AssertionError("no drawer item " + id);
    }

    /**
     * Depth-first search for the NavigationMenuItemView whose menu item has this id, returning the
     * first match in child order, or null; a view that is not a ViewGroup stops at the loop's
     * instanceof check.
     */
    private static View item(View v, int id) {
        if (v instanceof NavigationMenuItemView && ((NavigationMenuItemView) v).getItemData().getItemId() == id) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = item(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GridSize", 0);
    }

    private static String title(BaseActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void sectionsSetTitleAndBannerAndAboutShowsVersion() {
        BaseActivity a = Harness.startBase().get();
        // The banner starts visible on Home; Settings and About hide it with INVISIBLE, so it
        // keeps its space, and Favorites and Home show it again.
        View banner = a.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        tap(a, R.id.nav_settings);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        tap(a, R.id.nav_favorites);
        assertEquals(View.VISIBLE, banner.getVisibility());
        tap(a, R.id.nav_about);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals("About", title(a));
        assertTrue(Harness.shows(a, "WallsPy"));
        assertTrue(Harness.shows(a, "Version 1.0"));
        tap(a, R.id.navigation_home);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void drawerRateShareAndFeedbackStartTheirIntents() {
        BaseActivity a = Harness.startBase().get();
        ShadowActivity s = shadowOf(a);
        // getNextStartedActivity pops started intents in order, so each tap here must start
        // exactly one for the next read to see rate, share and feedback in turn.
        tap(a, R.id.nav_rate);
        Intent rate = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
        tap(a, R.id.nav_share);
        // Share and feedback go through a chooser, so chosen unwraps the target intent before its
        // action, type and data are checked.
        Intent share = chosen(s);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
        tap(a, R.id.nav_feedback);
        Intent mail = chosen(s);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // None of the three actions navigates, so the title stays the home one.
        assertEquals("WallsPy", title(a));
    }

    private static Intent chosen(ShadowActivity s) {
        // Pops the next started intent, requires it to be a chooser and returns the intent it
        // wraps under EXTRA_INTENT.
        Intent chooser = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void backClosesDrawerThenReturnsHome() {
        BaseActivity a = Harness.startBase().get();
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        tap(a, R.id.nav_favorites);
        // Opened without animation so the drawer is fully open before back; back must then close
        // it and leave the Favorites section showing.
        drawer.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        // Robolectric draws no frames: let the drawer settle by hand
        Harness.until(() -> {
            // Each pass advances the looper 50 ms and lets the drawer step its closing scroll; the
            // wait ends once the drawer reports closed.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertEquals("Favorites", title(a));
        // Back from a section other than Home returns to Home instead of finishing; Settings is
        // checked the same way, and the activity must still be running.
        a.onBackPressed();
        assertHome(a);
        tap(a, R.id.nav_settings);
        a.onBackPressed();
        assertHome(a);
        assertFalse(a.isFinishing());
    }

    private static void assertHome(BaseActivity a) {
        // Home is confirmed four ways: title, checked drawer item, visible tab strip and the
        // visible fragment tagged Home.
        shadowOf(getMainLooper()).idle();
        assertEquals("WallsPy", title(a));
        assertTrue(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.navigation_home).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("Home").isVisible());
    }

    @Test
    public void backOnHomeAsksToRate() {
        BaseActivity a = Harness.startBase().get();
        // With no Rate value stored, back on Home brings the rate dialog; the neutral button
        // finishes the activity and leaves Rate unset.
        press(a, BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
        a = Harness.startBase().get(); // Remind me later: asked again
        // The positive button stores Rate as false, opens the store listing and keeps the activity
        // open.
        press(a, BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("Rate", true));
        assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(a.isFinishing());
        // Rate is set back to true so the negative button gets its own prompt; it also stores
        // false, then finishes.
        prefs().edit().putBoolean("Rate", true).commit();
        a = Harness.startBase().get();
        press(a, BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("Rate", true));
        assertTrue(a.isFinishing());
    }

    /** Back on Home brings the rate prompt; presses one of its buttons. */
    private static void press(BaseActivity a, int button) {
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // The dialog is the most recent one Robolectric recorded; its title is read from the
        // AppCompat alertTitle view.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Rate this app", ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        // Clicking the real button runs the dialog's listener; the idle after it lets posted work
        // such as finish or startActivity complete.
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        // Storing Rate as false first makes back on Home skip the rate prompt and reach the
        // double-press exit.
        prefs().edit().putBoolean("Rate", false).commit();
        BaseActivity a = Harness.startBase().get();
        // back_pressed is static: forget the presses of earlier tests
        Field last = BaseActivity.class.getDeclaredField("back_pressed");
        last.setAccessible(true);
        // Zero puts the first press outside the two-second window whatever time earlier tests
        // left; a null target works because the field is static.
        last.setLong(null, 0);
        a.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The second press follows at once, well inside the window, so the activity finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void connectivityBroadcastShowsAndClearsNoInternetAlertUntilTheScreenCloses() {
        // The controller is kept so the activity can be destroyed at the end and its receivers
        // checked.
        ActivityController<BaseActivity> home = Harness.startBase();
        BaseActivity a = home.get();
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network is the no-connection case; the broadcast makes the activity react
        // and show the alert.
        cm.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.until(() -> Harness.shows(a, "No internet connection"));
        // connected, but neither by Wi-Fi nor mobile: a toast, the alert stays
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals("Connection Lost", ShadowToast.getTextOfLatestToast());
        assertTrue(Harness.shows(a, "No internet connection"));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
        // Wi-Fi is set both as the active network and under TYPE_WIFI, so lookups by either route
        // find it connected; the alert must then go away.
        cm.setActiveNetworkInfo(wifi);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.until(() -> !Harness.shows(a, "No internet connection"));
        home.pause().stop().destroy();
        // After destroy no receiver for CONNECTIVITY_ACTION may remain, so the activity must
        // unregister it during teardown.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    private static NetworkInfo network(int type, boolean up) {
        // Builds a NetworkInfo of the given type whose detailed and coarse states both say
        // connected or both say disconnected; subtype 0 and available true are fixed.
        return ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true,
                up ? State.CONNECTED : State.DISCONNECTED);
    }

    @Test
    public void sixDetailViewsBringTheInterstitialOnFocus() {
        ActivityController<BaseActivity> base = Harness.startBase();
        // Each pass records one more detail view and expects adCounter to equal the count before
        // focus; e.g. views 1 to 5 leave the counter at 1 to 5 after focus too.
        for (int views = 1; views <= 6; views++) {
            Harness.details(views);
            assertEquals(views, prefs().getInt("adCounter", 0));
            base.windowFocusChanged(true);
            // shown at 6: the ad's opening sets the counter back to 1
            assertEquals(views < 6 ? views : 1, prefs().getInt("adCounter", 0));
        }
    }

    @Test
    public void deniedStoragePermissionExplainsInLongToast() {
        Harness.server();
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Setup asks for a permission on start; the recorded request supplies the code and
        // permissions to answer with.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        int toasts = ShadowToast.shownToastCount();
        // A grant, and a denial under a different request code, must both show no toast; only a
        // denial for the activity's own code does, and as a long toast.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        a.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertEquals(toasts, ShadowToast.shownToastCount());
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If you reject permission"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
