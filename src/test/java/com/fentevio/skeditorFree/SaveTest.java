/*
 * Checks that edits reach disk by saving explicitly, by pressing New and by pausing the activity,
 * and that each file keeps its own recent colours. paintMiddle selects a colour, switches to Paint
 * and touches the view's centre, returning the skin pixel it changed; saved decodes the written
 * PNG so it can be compared with the renderer's bitmap. Device.gl runs after toolbar actions
 * before files are inspected, and Device.controller drives pause and resume.
 */
package com.fentevio.skeditorFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Random;

/** Save with its export advice, the toolbar's New, and saving on pause. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    static final int BLUE = 0xFF3366CC, RED = 0xFFFF0000, GREEN = 0xFF00FF00;

    /**
     * Returns the skin pixel hit so callers can later check that exact pixel in the saved file.
     */
    static int[] paintMiddle(MainActivity activity, int color) throws Exception {
        activity.selectThisColor(color);
        activity.findViewById(R.id.btnPaint).performClick();
        return Device.paint(activity, activity.renderer.mWidth / 2f, activity.renderer.mHeight / 2f);
    }

    /**
     * Decodes the PNG from the skins folder, returning null if the file is missing or unreadable.
     */
    static Bitmap saved(String name) {
        return BitmapFactory.decodeFile(new File(Device.skins(), name + ".png").getPath());
    }

    @Test
    public void saveWritesTheEditedSkinAndABigPngGetsExportAdviceWhoseSendSharesIt() throws Exception {
        Bitmap noise = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The fixed seed keeps the noise the same on every run, and opaque random pixels compress
        // poorly, so the PNG grows larger than MaxPngSize.
        Random random = new Random(1);
        // Index i walks the image row by row: i % 64 is the column, i / 64 the row; the OR sets
        // alpha to 255.
        for (int i = 0; i < 64 * 64; i++) noise.setPixel(i % 64, i / 64, 0xFF000000 | random.nextInt());
        Device.skin("noisy", noise);
        MainActivity activity = Device.start();
        Device.open(activity, "noisy");
        paintMiddle(activity, RED);

        activity.findViewById(R.id.btnSave).performClick();
        Device.gl(activity);
        // sameAs compares the saved image pixel by pixel with the bitmap being edited.
        assertTrue(saved("noisy").sameAs(activity.renderer.mSkin));
        assertTrue(new File(Device.skins(), "noisy.png").length() > activity.MaxPngSize);

        AlertDialog advice = (AlertDialog) Device.dialog();
        assertTrue(advice.isShowing());
        NewCharacterTest.press(advice, AlertDialog.BUTTON_POSITIVE);
        // The positive button of the advice starts a chooser, and the actual share request travels
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the saved file's own Uri in the skins folder.
        assertEquals(Uri.fromFile(new File(Device.skins(), "noisy.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void toolbarNewSavesAndShowsThePickListWithTheFileFirst() throws Exception {
        // hero is given the older time, so hero appearing first after New does not follow from the
        // starting timestamps.
        Device.skin("hero", BLUE).setLastModified(1000000);
        Device.skin("zed", GREEN).setLastModified(2000000);
        MainActivity activity = Device.start();
        Device.open(activity, "hero");
        int[] at = paintMiddle(activity, RED);
        activity.findViewById(R.id.btnNew).performClick();
        Device.gl(activity);
        assertEquals(RED, saved("hero").getPixel(at[0], at[1]));
        Dialog pickList = Device.dialog();
        assertTrue(pickList.isShowing());
        assertEquals("hero", Device.rows(pickList).get(0));
    }

    @Test
    public void pauseSavesAndTheFilesRecentColoursComeBack() throws Exception {
        Device.skin("hero", BLUE);
        Device.skin("zed", GREEN);
        MainActivity activity = Device.start();
        // A pause and resume before any character is open runs the save path with no file loaded.
        Device.controller.pause().resume();
        Device.open(activity, "hero");
        activity.selectThisColor(GREEN);
        // Selecting GREEN then painting RED leaves recent colours as RED, GREEN, most recent
        // first.
        int[] at = paintMiddle(activity, RED);
        Device.controller.pause().resume();
        assertEquals(RED, saved("hero").getPixel(at[0], at[1]));

        activity.findViewById(R.id.btnNew).performClick();
        Device.gl(activity);
        Device.open(activity, "zed");
        // zed was never painted, so its recent colours are all empty slots.
        assertArrayEquals(new int[8], activity.recentColors);
        activity.findViewById(R.id.btnNew).performClick();
        Device.gl(activity);
        Device.open(activity, "hero");
        // Reopening hero restores the two colours in the order they were last used.
        assertArrayEquals(new int[]{RED, GREEN, 0, 0, 0, 0, 0, 0}, activity.recentColors);
    }
}
