package com.elvitra.wallspy;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvitra.wallspy.MyRetrofit.APICalls;
import com.elvitra.wallspy.MyRetrofit.APIClient;
import com.elvitra.wallspy.activities.BaseActivity;
import com.elvitra.wallspy.activities.ImageDetails;
import com.elvitra.wallspy.adapters.ImageAdapter;
import com.elvitra.wallspy.fragments.HomeFragment;
import com.elvitra.wallspy.models.Image;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import wallpaperserver.WallpaperServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the wallpaper server stand-in, waiting for the app's callbacks, and
 * reading what its screens hold.
 */
public final class Harness {
    public static final String API = "http://wallpapers.example/script/casual/2.0/";

    private Harness() {
    }

    /** Starts the server stand-in on the port the JVM's http proxy setting names. */
    public static void server() {
        try {
            WallpaperServer.start(Integer.getInteger("http.proxyPort"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (network and Glide answer on other threads). */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets work already started on other threads finish, then runs what it posted and the next
     * frames (menus are built on an animation frame).
     */
    public static void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    public static ActivityController<BaseActivity> startBase() {
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(BaseActivity.class).setup();
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The Home tab page of the given type. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T homeTab(FragmentActivity activity, Class<T> type) {
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("Home");
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /**
     * Runs the action while nothing listens on the proxy port, until its failed loads have set
     * their retries, due in delayMillis.
     */
    public static void offline(long delayMillis, Runnable action) {
        String port = System.getProperty("http.proxyPort");
        OkHttpClient client = (OkHttpClient) APIClient.getClient().callFactory();
        until(() -> client.dispatcher().runningCallsCount() == 0); // loads already started end first
        client.connectionPool().evictAll(); // so the next loads must connect anew
        System.setProperty("http.proxyPort", "1");
        try {
            long retry = SystemClock.uptimeMillis() + delayMillis;
            action.run();
            until(() -> client.dispatcher().runningCallsCount() == 0
                    && shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= retry);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Closes the screen, then lets the time of the retries it had pending pass. */
    public static void closeAndWait(ActivityController<?> screen, long millis) {
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Gives a screen's own API client a host the server does not serve, so each call gets a 502. */
    public static void answerErrors(Object screen) {
        try {
            Field field = screen.getClass().getDeclaredField("apiClient");
            field.setAccessible(true);
            field.set(screen, APIClient.getClient().newBuilder().baseUrl("http://down.example/").build().create(APICalls.class));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The wallpapers an ImageAdapter grid holds. */
    @SuppressWarnings("unchecked")
    public static List<Image> images(RecyclerView grid) {
        try {
            Field field = ImageAdapter.class.getDeclaredField("imageArrayList");
            field.setAccessible(true);
            return (List<Image>) field.get(grid.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A GET to the server stand-in through the proxy setting; the body as text. */
    public static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                return "HTTP " + connection.getResponseCode();
            }
            try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server's current record of one wallpaper, views and downloads included. */
    public static JsonObject record(int id) {
        for (JsonElement element : new JsonParser().parse(get(API + "fetchrecentwallpapers.php?offset=0&type=Babe")).getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("no wallpaper " + id);
    }

    /** One wallpaper as the app parses it from the server. */
    public static Image wallpaper(int id) {
        return new Gson().fromJson(record(id), Image.class);
    }

    /** ImageDetails opened on a server wallpaper, as a grid tap opens it. */
    public static ActivityController<ImageDetails> details(int id) {
        server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetails.class).putExtra("wallpaper", wallpaper(id));
        return start(ImageDetails.class, intent);
    }

    /** True while a visible TextView in the activity's window shows exactly this text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (find(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
