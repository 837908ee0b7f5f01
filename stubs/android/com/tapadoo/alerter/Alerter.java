/*
 * Stand-in for the Alerter library: a small working replacement written from the app's call sites.
 * It shows a banner (icon, title, text on a background colour) at the top of the activity's
 * android.R.id.content frame, hides it after a delay unless infinite, runs a click listener on a
 * tap and can be swiped away. Only the members the app calls are here.
 *
 * Threading: the "current alert" is a static field changed synchronously under a lock, so
 * isShowing() is right on any thread straight after show()/hide(). All view work is posted to the
 * main looper (or run at once when already on the main thread).
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class Alerter {

    private static final long DEFAULT_DURATION = 3000L;
    private static final int DEFAULT_COLOR = 0xFF333333;

    private static final Object LOCK = new Object();
    /** The one alert that is current; guarded by LOCK. */
    private static Alerter current;
    /** Counts show() calls, so a delayed hide knows whether its showing is still the latest. */
    private static long showCounter;

    private final WeakReference<Activity> activityRef;
    private volatile String title;
    private volatile String text;
    private volatile int colorRes;
    private volatile Integer colorInt;
    private volatile int iconRes;
    private volatile long duration = DEFAULT_DURATION;
    private volatile boolean infinite;
    private volatile boolean swipeToDismiss;
    private volatile View.OnClickListener clickListener;
    /** Which show() this alert belongs to; guarded by LOCK. */
    private long showId;

    // Views and the timer, touched only on the main thread.
    private LinearLayout banner;
    private TextView titleView;
    private TextView textView;
    private Handler timerHandler;
    private Runnable autoHide;

    private Alerter(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(String title) {
        this.title = title;
        refreshTexts();
        return this;
    }

    /** Also updates the text of an alert already on screen (used for download progress). */
    public Alerter setText(String text) {
        this.text = text;
        refreshTexts();
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        this.colorRes = colorRes;
        this.colorInt = null;
        return this;
    }

    public Alerter setBackgroundColorInt(int color) {
        this.colorInt = color;
        return this;
    }

    public Alerter setIcon(int drawableRes) {
        this.iconRes = drawableRes;
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        this.duration = milliseconds;
        return this;
    }

    public Alerter enableInfiniteDuration(boolean infinite) {
        this.infinite = infinite;
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        this.swipeToDismiss = true;
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /** Makes this the current alert (replacing any other) and puts its banner on screen. */
    public void show() {
        final Alerter previous;
        final long id;
        synchronized (LOCK) {
            previous = current;
            current = this;
            id = ++showCounter;
            showId = id;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (previous != null && previous != Alerter.this) {
                    previous.removeBanner();
                }
                synchronized (LOCK) {
                    if (current != Alerter.this || showId != id) {
                        return; // hidden or replaced before the view work ran
                    }
                }
                addBanner(id);
            }
        });
    }

    /** Hides the current alert, if any. */
    public static void hide() {
        final Alerter alert;
        synchronized (LOCK) {
            alert = current;
            current = null;
        }
        if (alert != null) {
            alert.postRemove();
        }
    }

    /** True while there is a current alert whose activity has not been destroyed. */
    public static boolean isShowing() {
        synchronized (LOCK) {
            if (current == null) {
                return false;
            }
            Activity activity = current.activityRef.get();
            if (activity == null || activity.isDestroyed()) {
                current = null;
                return false;
            }
            return true;
        }
    }

    /** Hides the current alert if it was created for the given activity. */
    public static void clearCurrent(Activity activity) {
        final Alerter alert;
        synchronized (LOCK) {
            if (current == null || current.activityRef.get() != activity) {
                return;
            }
            alert = current;
            current = null;
        }
        alert.postRemove();
    }

    // ---- internals ----

    private static void runOnMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }

    private void postRemove() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                removeBanner();
            }
        });
    }

    private void refreshTexts() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (banner != null) {
                    bindText(titleView, title);
                    bindText(textView, text);
                }
            }
        });
    }

    private static void bindText(TextView view, String value) {
        view.setText(value);
        view.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Main thread only. */
    private void addBanner(final long id) {
        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View found = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (!(found instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = (ViewGroup) found;
        if (banner != null) {
            removeBanner();
        }

        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);

        banner = new LinearLayout(activity);
        banner.setTag("alerter");
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(pad, pad, pad, pad);
        banner.setBackgroundColor(resolveColor(activity));
        banner.setElevation(8 * density);

        ImageView icon = new ImageView(activity);
        int iconSize = Math.round(36 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = pad;
        icon.setVisibility(View.GONE);
        if (iconRes != 0) {
            try {
                icon.setImageResource(iconRes);
                icon.setVisibility(View.VISIBLE);
            } catch (Resources.NotFoundException ignored) {
                // no icon then
            }
        }
        banner.addView(icon, iconParams);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(16);
        textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        bindText(titleView, title);
        bindText(textView, text);
        texts.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        texts.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final View.OnClickListener listener = clickListener;
        if (listener != null) {
            banner.setOnClickListener(listener);
        }
        if (swipeToDismiss) {
            banner.setOnTouchListener(new SwipeToDismiss(id));
        }

        ViewGroup.LayoutParams params;
        if (content instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        } else {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        content.addView(banner, params);
        banner.bringToFront();

        if (!infinite) {
            timerHandler = new Handler(Looper.getMainLooper());
            autoHide = new Runnable() {
                @Override
                public void run() {
                    dismissIfStill(id);
                }
            };
            timerHandler.postDelayed(autoHide, Math.max(0L, duration));
        }
    }

    /** Hides this alert only if it is still the current one from the same show(). */
    private void dismissIfStill(long id) {
        synchronized (LOCK) {
            if (current != this || showId != id) {
                return;
            }
            current = null;
        }
        removeBanner();
    }

    /** Main thread only. */
    private void removeBanner() {
        if (timerHandler != null && autoHide != null) {
            timerHandler.removeCallbacks(autoHide);
        }
        timerHandler = null;
        autoHide = null;
        if (banner != null) {
            ViewParent parent = banner.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(banner);
            }
        }
        banner = null;
        titleView = null;
        textView = null;
    }

    private int resolveColor(Activity activity) {
        Integer explicit = colorInt;
        if (explicit != null) {
            return explicit;
        }
        int res = colorRes;
        if (res == 0) {
            return DEFAULT_COLOR;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return activity.getResources().getColor(res, activity.getTheme());
            }
            return activity.getResources().getColor(res);
        } catch (Resources.NotFoundException e) {
            return DEFAULT_COLOR;
        }
    }

    /** Drags the banner sideways; let go past a third of its width and it is dismissed. */
    private final class SwipeToDismiss implements View.OnTouchListener {
        private final long id;
        private float downX;
        private boolean dragging;

        SwipeToDismiss(long id) {
            this.id = id;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float slop = 16 * v.getResources().getDisplayMetrics().density;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    if (dragging || Math.abs(dx) > slop) {
                        dragging = true;
                        v.setTranslationX(dx);
                        return true;
                    }
                    return false;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!dragging) {
                        return false;
                    }
                    dragging = false;
                    float dx = event.getRawX() - downX;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > v.getWidth() / 3f) {
                        dismissIfStill(id);
                    } else {
                        v.setTranslationX(0f);
                    }
                    v.setPressed(false);
                    return true;
                }
                default:
                    return false;
            }
        }
    }
}
