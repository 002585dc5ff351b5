/*
 * Helpers that the app's Robolectric tests share. start configures the shadowed device and
 * launches MainActivity, and the skin helpers write files under SkEditor in external storage. The
 * view helpers walk dialog views by text and row. The input helpers build MotionEvents and then
 * call gl so the renderer processes them. State is static: the controller of the last started
 * activity and one clock thread for the whole run, and calls that post work are followed by idle
 * so that main-looper tasks run before the test looks.
 */
package com.fentevio.skeditorFree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device as the README's start sets it up (OpenGL ES 2.0, storage granted), with the calls a
 * device's GL thread and a user's fingers would make.
 */
public class Device {
    public static MainActivity start() {
        // 0x20000 is how ConfigurationInfo encodes GL ES 2.0: the major version in the upper 16
        // bits, the minor in the lower.
        return start(0x20000, true);
    }

    /**
     * The last started activity's controller, replaced by each start.
     */
    public static ActivityController<MainActivity> controller;

    public static Thread clock;

    public static MainActivity start(int glEsVersion, boolean storageGranted) {
        device(glEsVersion, storageGranted);
        // Robolectric's clock stands still; a device's runs, and RefreshCacheFile's waits count on it.
        if (clock == null) {
            // Started once and never stopped, as a daemon so it does not keep the JVM alive; each
            // loop moves the shadow clock 10 ms per 10 ms of real sleep.
            clock = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            clock.setDaemon(true);
            clock.start();
        }
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs what it posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static void device(int glEsVersion, boolean storageGranted) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        // Sets what ActivityManager.getDeviceConfigurationInfo returns, so a GL ES version check
        // reads glEsVersion.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        if (storageGranted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the root itself counts, and the first match in child order wins; null when
        // none matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog dialog() {
        // Idles first so that a dialog shown by posted work is already there, then returns the one
        // shown most recently.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static File skins() {
        return new File(Environment.getExternalStorageDirectory(), "SkEditor");
    }

    /** Writes a 64x64 skin of one colour as SkEditor/NAME.png. */
    public static File skin(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return skin(name, bitmap);
    }

    /** Writes a skin as SkEditor/NAME.png. */
    public static File skin(String name, Bitmap bitmap) throws Exception {
        skins().mkdirs();
        // An existing file of that name is overwritten.
        File file = new File(skins(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The texts of a list dialog's rows, as the screen shows them. */
    public static List<String> rows(Dialog dialog) {
        ListView list = ((AlertDialog) dialog).getListView();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a fresh row from the adapter, whether or not that
            // row is on screen.
            texts.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The texts of the text views under a view, in order. */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = texts(((ViewGroup) view).getChildAt(i));
            // Empty texts are dropped and the rest joined by single spaces; a view with no text
            // gives an empty string.
            if (inner.length() > 0) text.append(text.length() > 0 ? " " : "").append(inner);
        }
        return text.toString();
    }

    /** The text view under a view that shows text. */
    public static TextView text(View view, String text) {
        // Exact match on the whole text; the first such view in depth-first order, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks row i of a list dialog: its picture, as a finger would. */
    public static void clickRow(Dialog dialog, int i) {
        ListView list = ((AlertDialog) dialog).getListView();
        // The loop below follows the last child down each level, where the row's picture is, and
        // clicks that freshly built view.
        View row = list.getAdapter().getView(i, null, list);
        while (row instanceof ViewGroup) row = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
        row.performClick();
        idle();
    }

    /** Opens a character from the pick list, and makes the GL thread's first calls. */
    public static void open(MainActivity activity, String name) throws Exception {
        idle();
        Dialog pickList = activity.pickFileDialog;
        // name must be in the list, since indexOf gives -1 otherwise.
        clickRow(pickList, rows(pickList).indexOf(name));
        skRenderer renderer = activity.renderer;
        // No GL thread makes these calls here, so they are made by hand with the laid-out view
        // size; skRenderer does not use the GL10 or config arguments.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, activity.glSurfaceView.getWidth(), activity.glSurfaceView.getHeight());
        gl(activity);
    }

    /** Waits for what was queued on the GL thread, then draws a frame as the GL thread would. */
    public static void gl(MainActivity activity) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // This runnable runs after the events queued before it, so its countdown marks them done;
        // await gives up after five seconds and the frame is drawn anyway.
        activity.glSurfaceView.queueEvent(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
        idle();
        activity.renderer.onDrawFrame(null);
        // The second idle runs UI work posted during the frame, such as runOnUiThread calls.
        idle();
    }

    /** A finger on the GL view at view point (x, y), sent through the window as the screen would. */
    public static void touch(MainActivity activity, int action, float x, float y) {
        int[] at = new int[2];
        activity.glSurfaceView.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Window coordinates, the view's place in the window plus the view point, sent to the
        // decor view so the window's own hit testing routes the event to the GL view.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
    }

    /** A tap on the GL view, then the frame that applies it. */
    public static void tap(MainActivity activity, float x, float y) throws Exception {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        // The tool is applied only in onDrawFrame, so the frame is needed before the edit shows.
        gl(activity);
    }

    /** Taps the GL view and returns the one skin pixel that changed, or null when none did. */
    public static int[] paint(MainActivity activity, float x, float y) throws Exception {
        Bitmap before = activity.renderer.mSkin.copy(Bitmap.Config.ARGB_8888, false);
        tap(activity, x, y);
        int[] changed = null;
        for (int i = 0; i < 64 * 64; i++) {
            // i % 64 is x and i / 64 is y, so i = 130 is pixel (2, 2); a second changed pixel
            // fails the test, which suits Paint but not Fill.
            if (before.getPixel(i % 64, i / 64) == activity.renderer.mSkin.getPixel(i % 64, i / 64)) continue;
            if (changed != null) throw new AssertionError("more than one pixel changed");
            changed = new int[]{i % 64, i / 64};
        }
        return changed;
    }

    /** Two fingers on the GL view: the first stays at (x, y), the second moves from x + from to x + to. */
    public static void pinch(MainActivity activity, float x, float y, float from, float to) throws Exception {
        View view = activity.glSurfaceView;
        // ACTION_POINTER_INDEX_SHIFT places a pointer index in the action, so 1 shifted by it
        // names pointer 1, the second finger.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Sent to the GL view directly, so coordinates are view-relative; from 50 to 150 spreads
        // the fingers 100 pixels further apart in one move.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << second), x, y, x + from, y));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, x, y, x + to, y));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << second), x, y, x + to, y));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, x, y));
        gl(activity);
    }

    /** A touch event with a finger at each (x, y) pair, relative to the view. */
    public static MotionEvent fingers(int action, float... xy) {
        // One pointer for each pair, with ids 0 to n-1; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // metaState and buttonState 0, precision 1 on both axes, and deviceId, edgeFlags, source
        // and flags all 0.
        return MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
