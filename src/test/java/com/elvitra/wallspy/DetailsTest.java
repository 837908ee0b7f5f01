/*
 * Drives the wallpaper details screen under Robolectric against the local wallpaper server that
 * Harness starts. It covers loading, favorites with undo, downloading, setting the wallpaper,
 * sharing, reporting, the info sheet and the tap gestures. Each test opens ImageDetails on one
 * server wallpaper by id, then waits through Harness.until, which idles the main looper while
 * network and image loads answer on other threads. The Wallpapers shadow keeps each bitmap passed
 * to WallpaperManager.setBitmap under its flag, so tests can check which screen got which bitmap.
 * The server's view and download counters are read before and after an action to show it is
 * counted exactly once.
 */
package com.elvitra.wallspy;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.arch.persistence.room.Room;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvitra.wallspy.activities.ImageDetails;
import com.elvitra.wallspy.fragments.DisplayItemInfo;
import com.elvitra.wallspy.fragments.FullImageFragment;
import com.elvitra.wallspy.models.Image;
import com.elvitra.wallspy.utils.RoomDao;
import com.elvitra.wallspy.utils.RoomDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.app.WallpaperManager.FLAG_SYSTEM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    @Test
    public void detailsShowTheWallpaperLoadItBlurAndCountAView() {
        // record reads the server over HTTP, so the server must be listening before the baseline
        // is taken.
        Harness.server();
        // The baseline is read before the screen opens, because opening the screen is what should
        // raise the count.
        int views = Harness.record(7).get("views").getAsInt();
        Image w = Harness.wallpaper(7);
        ImageDetails a = Harness.details(7).get();
        assertEquals(w.getDownloads() + "", text(a, R.id.downloads));
        assertEquals("1.8 MB", text(a, R.id.size));
        // Both conditions are needed: the main image shown and the blurred background given a
        // drawable, since the resolution below is asserted only after this load.
        Harness.until(() -> a.findViewById(R.id.img).getVisibility() == View.VISIBLE
                && ((ImageView) a.findViewById(R.id.blurimage)).getDrawable() != null);
        assertEquals(View.GONE, a.findViewById(R.id.pimg).getVisibility());
        assertEquals("160x90", text(a, R.id.resolution));
        // The view request may land after the image shows, so the test waits for any increase
        // first.
        Harness.until(() -> Harness.record(7).get("views").getAsInt() > views);
        // Settling lets a second, late request land as well, so the exact check below would see a
        // count of views + 2.
        Harness.settle();
        assertEquals(views + 1, Harness.record(7).get("views").getAsInt());
    }

    @Test
    public void favoriteAddsAndRemovesWithUndo() {
        ImageDetails a = Harness.details(2).get();
        // Opens the database named FavoriteWallpapers with main-thread queries allowed, so the
        // assertions can read it synchronously on the test thread.
        RoomDao dao = Room.databaseBuilder(a, RoomDb.class, "FavoriteWallpapers").allowMainThreadQueries().build().roomDao();
        View fab = a.findViewById(R.id.favorite);
        fab.performClick();
        assertTrue(dao.isWallpaperPresent(2));
        // UNDO on the add snackbar must delete the row again.
        undo(a, "Added to favorites");
        assertFalse(dao.isWallpaperPresent(2));
        // Two clicks: the first adds the wallpaper, the second removes it, which leaves a removal
        // snackbar to undo.
        fab.performClick();
        fab.performClick();
        assertFalse(dao.isWallpaperPresent(2));
        undo(a, "Removed from favorites");
        // Checking the name, not just presence, shows that undo restored the whole record.
        assertEquals("Pine Forest", dao.getAllFavoriteWallpapers().get(0).getName());
        // a screen opened on a favourite knows it: one click removes it
        Harness.details(2).get().findViewById(R.id.favorite).performClick();
        // The fresh screen starts knowing the wallpaper is a favourite, so its first click is a
        // removal.
        assertFalse(dao.isWallpaperPresent(2));
    }

    @Test
    public void downloadSavesTheFileOnceAndCountsIt() {
        Harness.server();
        int downloads = Harness.record(1).get("downloads").getAsInt();
        ImageDetails a = Harness.details(1).get();
        a.findViewById(R.id.download).performClick();
        // the saved file means the progress is posted; the alert shows it before the completion
        for (int i = 0; i < 1000 && !saved("Misty Lake1.jpg").isFile(); i++) SystemClock.sleep(20);
        // progress turns true once any window text looks like "312KB / 1024.5KB": whole kilobytes
        // so far, then a decimal total.
        boolean progress = false;
        // Runs queued main-looper tasks one at a time rather than idling, so the progress text can
        // be caught before a later task replaces it. The loop ends when the queue is empty.
        while (!progress && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // texts joins TextView texts with newlines, hence the (?s) flag so that .* spans
            // lines.
            progress = texts(a.getWindow().getDecorView()).matches("(?s).*\\d+KB / [\\d.]+KB.*");
        }
        assertTrue(progress);
        Harness.until(() -> Harness.shows(a, "Download Completed!"));
        // The saved name is the wallpaper's name followed by its id and .jpg, so wallpaper 1
        // "Misty Lake" becomes "Misty Lake1.jpg".
        assertTrue(saved("Misty Lake1.jpg").isFile());
        Harness.until(() -> Harness.record(1).get("downloads").getAsInt() > downloads);
        // A second click on an existing file should only show the message; the settle and exact
        // check below prove no second download was counted.
        a.findViewById(R.id.download).performClick();
        Harness.until(() -> Harness.shows(a, "This wallpaper is already downloaded"));
        Harness.settle();
        assertEquals(downloads + 1, Harness.record(1).get("downloads").getAsInt());
    }

    @Test
    public void beforeTheImageLoadsSetWallpaperAndSingleTapDoNothing() {
        Harness.server();
        Image w = Harness.wallpaper(1);
        // Points the image at a path the server cannot serve, so the full image never loads and
        // the failure message appears.
        w.setImage_url("nature/missing.jpg");
        // Starts from the edited Image directly; details(id) would refetch the record and undo the
        // change.
        ImageDetails a = Harness.start(ImageDetails.class, new Intent(RuntimeEnvironment.getApplication(), ImageDetails.class).putExtra("wallpaper", w)).get();
        Harness.until(() -> Harness.shows(a, "Failed to load wallpaper!"));
        a.findViewById(R.id.set_wallpaper).performClick();
        assertEquals("Try again when the wallpaper is fully loaded", ShadowToast.getTextOfLatestToast());
        // No set-wallpaper dialog may open before the image has loaded.
        assertNull(ShadowDialog.getLatestDialog());
        tap(a.findViewById(R.id.img), SystemClock.uptimeMillis());
        // 500 ms passes the double-tap wait (400 ms is enough in the later test), so a pending
        // single tap would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(fragment(a, FullImageFragment.class));
    }

    @Test
    @Config(shadows = Wallpapers.class)
    public void setWallpaperOnHomeLockAndBoth() {
        // The map is static and outlives each test, so it is cleared to stop an earlier bitmap
        // from meeting the waits below.
        Wallpapers.set.clear();
        ImageDetails a = loaded(4);
        Dialog d = setDialog(a);
        assertTrue(((RadioButton) d.findViewById(R.id.bestFit)).isChecked());
        click(d, R.id.Home);
        Harness.until(() -> wallpaper(FLAG_SYSTEM) != null);
        // Choosing Home sets only the FLAG_SYSTEM entry.
        assertNull(wallpaper(FLAG_LOCK));
        Point screen = new Point();
        // getRealSize gives the full display height, which a best-fit crop should match.
        a.getWindowManager().getDefaultDisplay().getRealSize(screen);
        assertEquals(screen.y, wallpaper(FLAG_SYSTEM).getHeight()); // best fit: cropped to the screen
        // Kept to prove below that setting Lock leaves the home bitmap the same object.
        Bitmap home = wallpaper(FLAG_SYSTEM);
        click(setDialog(a), R.id.Lock);
        Harness.until(() -> wallpaper(FLAG_LOCK) != null);
        assertSame(home, wallpaper(FLAG_SYSTEM));
        // A freshly loaded screen is used for Both. The wait needs a new home bitmap that is also
        // the lock bitmap, as setBitmap stores one bitmap under both flags when both bits are set.
        click(setDialog(loaded(4)), R.id.Both);
        Harness.until(() -> wallpaper(FLAG_SYSTEM) != home && wallpaper(FLAG_SYSTEM) == wallpaper(FLAG_LOCK));
    }

    @Test
    public void shareDownloadsThenOffersTheFile() {
        ImageDetails a = Harness.details(3).get();
        // The file is not downloaded yet, so Share first asks for a download.
        shadowOf(a).clickMenuItem(R.id.share);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download required", ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Sure", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array, because the lambda can only capture an effectively final local; the
        // intent is stored there as soon as it appears.
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it must be kept on the call
        // that returns it.
        Harness.until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = saved("Night Skyline3.jpg");
        assertTrue(file.isFile());
        // The stream is a file-provider content Uri for the saved file, with the space in its name
        // percent-encoded.
        assertEquals("content://com.elvitra.wallspy.fileprovider/wallpapers/Night%20Skyline3.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void reportMailsTheChosenReason() {
        ImageDetails a = Harness.details(5).get();
        // null keeps the reason that is checked by default, so the body asks about "Sexually
        // Explicit".
        Intent mail = report(a, null);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:reports@wallpapers.example", mail.getDataString());
        assertEquals("Report Item ID: 5", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please briefly explain why you found it 'Sexually Explicit'", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Please explain and prove that this Art Work is yours. We'll notify you after reviewing your statement",
                report(a, "Copyrighted").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoFromMenuAndDoubleTapShowsTheWallpaper() {
        Harness.server();
        Image w = Harness.wallpaper(6);
        ImageDetails a = Harness.details(6).get();
        // deatil is the menu item id as it stands.
        shadowOf(a).clickMenuItem(R.id.deatil);
        assertInfo(a, w);
        ((DisplayItemInfo) fragment(a, DisplayItemInfo.class)).dismiss();
        // Waits until the dismissed sheet is no longer added, so the check after the double tap
        // cannot find the old one.
        Harness.until(() -> fragment(a, DisplayItemInfo.class) == null);
        long t = SystemClock.uptimeMillis();
        // Taps at t and t + 150 ms, each with its up 50 ms after its down, fall inside the
        // double-tap window and count as one double tap.
        tap(a.findViewById(R.id.img), t);
        tap(a.findViewById(R.id.img), t + 150);
        assertInfo(a, w);
    }

    @Test
    public void singleTapAfterTheLoadShowsTheFullImage() {
        ImageDetails a = loaded(8);
        tap(a.findViewById(R.id.img), SystemClock.uptimeMillis());
        // Right after one tap nothing opens yet; the detector is still waiting to see whether a
        // second tap follows.
        assertNull(fragment(a, FullImageFragment.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double-tap timeout
        Harness.until(() -> fragment(a, FullImageFragment.class) != null
                && ((ImageView) fragment(a, FullImageFragment.class).getView().findViewById(R.id.fullImage)).getDrawable() != null);
        assertEquals("http://wallpapers.example/casual/city/street.jpg", fragment(a, FullImageFragment.class).getArguments().getString("url"));
    }

    /**
     * Waits for the sheet and its view, then compares all five fields in one string joined by "|",
     * so a mismatch shows every field at once.
     */
    static void assertInfo(FragmentActivity a, Image w) {
        Harness.until(() -> fragment(a, DisplayItemInfo.class) != null && fragment(a, DisplayItemInfo.class).getView() != null);
        View v = fragment(a, DisplayItemInfo.class).getView();
        assertEquals("ID: " + w.getId() + "|Name: " + w.getName() + "|Category: " + w.getCategory() + "|Size: " + w.getSize() + "|Downloads: " + w.getDownloads(),
                text(v, R.id.infoId) + "|" + text(v, R.id.infoName) + "|" + text(v, R.id.infoCategory) + "|" + text(v, R.id.infoSize) + "|" + text(v, R.id.infoDownloads));
    }

    /**
     * Returns the first fragment of the type that is still added, or null; the isAdded check skips
     * a sheet that was dismissed but is still listed.
     */
    static Fragment fragment(FragmentActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return f;
            }
        }
        return null;
    }

    private static String text(Object in, int id) {
        // Looks the id up in an Activity or in a View tree; the result is cast to TextView, so a
        // view of another kind throws.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Depth-first: a TextView, including subclasses such as Button, adds its text and a newline. A
     * ViewGroup adds its children in order, and any other view adds nothing because the loop's
     * instanceof test fails at once.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    static File saved(String name) {
        // Downloads are expected in the WallsPy folder at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "WallsPy/" + name);
    }

    static Bitmap wallpaper(int which) {
        // Null until setBitmap has stored a bitmap under that flag since the last clear.
        return Wallpapers.set.get(which);
    }

    /**
     * Robolectric's own WallpaperManager shadow names a class SDK 35 lacks (WallpaperDescription), so
     * WallpaperManager cannot load with it; this one keeps what setBitmap sets, by flag.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Keyed by FLAG_SYSTEM or FLAG_LOCK, never by a combined mask.
         */
        static final Map<Integer, Bitmap> set = new ConcurrentHashMap<>();

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect hint, boolean backup, int which) {
            // which is a bitmask: FLAG_SYSTEM | FLAG_LOCK stores the same bitmap under both keys,
            // and FLAG_LOCK alone leaves the home entry as it was.
            for (int flag : new int[]{FLAG_SYSTEM, FLAG_LOCK}) {
                if ((which & flag) != 0) {
                    set.put(flag, bitmap);
                }
            }
            return 1;
        }
    }

    /** Clicks a MaterialRippleLayout choice: its child view holds the listener. */
    static void click(Dialog d, int id) {
        ((ViewGroup) d.findViewById(id)).getChildAt(0).performClick();
    }

    private static ImageDetails loaded(int id) {
        // Waits only until the main image is visible, which the tests here treat as loaded.
        ImageDetails a = Harness.details(id).get();
        Harness.until(() -> a.findViewById(R.id.img).getVisibility() == View.VISIBLE);
        return a;
    }

    private static Dialog setDialog(ImageDetails a) {
        a.findViewById(R.id.set_wallpaper).performClick();
        // The latest dialog is the one this click just opened.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(View v, long at) {
        // Down and up share the same down time 50 ms apart at (10, 10): a short tap, far below the
        // long-press delay.
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Reports through the menu's dialog, choosing the given reason (null keeps the default). */
    private static Intent report(ImageDetails a, String reason) {
        // Opens the report dialog from the options menu.
        shadowOf(a).clickMenuItem(R.id.report);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        // Checks the default choice before any change; the list's checked position holds it.
        assertEquals("Sexually Explicit", list.getItemAtPosition(list.getCheckedItemPosition()));
        for (int i = 0; reason != null && i < list.getCount(); i++) {
            if (reason.equals(list.getItemAtPosition(i))) {
                // Clicks every item whose text matches the reason; a null reason never enters the
                // loop.
                shadowOf(list).performItemClick(i);
            }
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the click's posted work starts the chooser before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Clicks UNDO on the Snackbar showing the message (its animations run on the clock). */
    private static void undo(Activity a, String message) {
        // The one-slot array carries the found bar out of the lambda.
        View[] bar = new View[1];
        Harness.until(() -> {
            // Each poll advances the clock 20 ms, so the snackbar's show animation moves forward
            // until its text is laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return (bar[0] = snackbar(a.findViewById(R.id.container), message)) != null;
        });
        bar[0].findViewById(R.id.snackbar_action).performClick();
    }

    /**
     * Returns the parent of the snackbar_text view showing the message, which holds the
     * snackbar_action button too, or null if no view in the tree shows it.
     */
    private static View snackbar(View v, String message) {
        if (v.getId() == R.id.snackbar_text && message.contentEquals(((TextView) v).getText())) {
            return (View) v.getParent();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = snackbar(((ViewGroup) v).getChildAt(i), message);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
