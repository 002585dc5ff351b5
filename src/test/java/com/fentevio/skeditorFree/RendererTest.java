/*
 * Opens characters into the 3D view and checks the result through the renderer's fields: its skin
 * bitmap, hat flag, size, scale and the skin pixel a touch paints. Painting at a screen point is
 * the probe throughout: Device.paint returns the skin pixel hit, or null when the touch misses the
 * model. Mode buttons (Paint, Rotate) must be pressed before the touches they govern. Preferences
 * written in one test step are read back either from SharedPreferences or on the next
 * Device.start.
 */
package com.fentevio.skeditorFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opening a character as a 3D model, and the view's gestures. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    static final int RED = 0xFFFF0000;

    @Test
    public void pickingACharacterOpensItWithSubtitleAndMovingHelpOnce() throws Exception {
        // A uniform colour lets any single pixel, here (63, 63), confirm which file was loaded.
        Device.skin("hero", 0xFF3366CC);
        MainActivity activity = Device.start();
        Device.open(activity, "hero");
        assertEquals("hero", activity.getActionBar().getSubtitle());
        assertEquals(0xFF3366CC, activity.renderer.mSkin.getPixel(63, 63));
        // With no hat preference set, the outer layer starts hidden.
        assertFalse(activity.renderer.mHat);

        // The moving help is the latest AlertDialog right after opening; its title identifies it.
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.helpTitleMoving), shadowOf(help).getTitle());
        Device.find(help.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Checking the box before OK stores prefShowMoveHelp as false, so the help is not shown on
        // later opens.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefShowMoveHelp", true));
    }

    @Test
    public void aSmallerSkinGoesToTheTopLeftOfA64x64One() throws Exception {
        // A 64x32 skin is built in memory and saved so the loader receives a half-height image.
        android.graphics.Bitmap old = android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888);
        old.eraseColor(RED);
        Device.skin("old", old);
        MainActivity activity = Device.start();
        Device.open(activity, "old");
        assertEquals(64, activity.renderer.mSkin.getHeight());
        assertEquals(RED, activity.renderer.mSkin.getPixel(63, 31));
        // Row 31 is the old image's last row and keeps its red; row 32 starts the added half and
        // is transparent, value 0.
        assertEquals(0, activity.renderer.mSkin.getPixel(0, 32));
    }

    @Test
    public void withTheHatSettingTheOuterLayerIsShownAndEdited() throws Exception {
        Device.skin("hero", 0xFF3366CC);
        // commit writes the hat preference synchronously so the activity started next reads it at
        // creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefHatDefault", true).commit();
        MainActivity activity = Device.start();
        Device.open(activity, "hero");
        activity.selectThisColor(RED);
        activity.findViewById(R.id.btnPaint).performClick();
        int[] painted = Device.paint(activity, activity.renderer.mWidth / 2f, activity.renderer.mHeight / 2f);
        // The centre touch lands in x 20 to 27, y 36 to 47, rows below the front body range of y
        // 20 to 31 asserted in the next test, so the hit is on the outer layer.
        assertTrue(painted[0] >= 20 && painted[0] < 28 && painted[1] >= 36 && painted[1] < 48);
    }

    @Test
    public void dragRotatesPinchZoomsAndPaintMakesTouches() throws Exception {
        Device.skin("hero", 0xFF3366CC);
        MainActivity activity = Device.start();
        Device.open(activity, "hero");
        skRenderer renderer = activity.renderer;
        // The view's size is read once; all touch points are fractions of it.
        float w = renderer.mWidth, h = renderer.mHeight;
        activity.selectThisColor(RED);

        // the middle of the view: the body's front
        activity.findViewById(R.id.btnPaint).performClick();
        int[] painted = Device.paint(activity, w / 2, h / 2);
        // The front of the body occupies skin columns 20 to 27 and rows 20 to 31.
        assertTrue(painted[0] >= 20 && painted[0] < 28 && painted[1] >= 20 && painted[1] < 32);

        // a horizontal drag in Rotate mode turns the model half a turn: the body's back
        activity.findViewById(R.id.btnRotate).performClick();
        // The test takes 360 pixels scaled by screen density as a half turn, so the drag length is
        // the same in dp on any test display.
        float halfTurn = 360 * activity.getResources().getDisplayMetrics().density;
        Device.touch(activity, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        Device.touch(activity, MotionEvent.ACTION_MOVE, w / 2 + halfTurn, h / 2);
        Device.touch(activity, MotionEvent.ACTION_UP, w / 2 + halfTurn, h / 2);
        activity.findViewById(R.id.btnPaint).performClick();
        painted = Device.paint(activity, w / 2, h / 2);
        // Columns 32 to 39 are the body's back, so the same centre touch now hits the other side.
        assertTrue(painted[0] >= 32 && painted[0] < 40 && painted[1] >= 20 && painted[1] < 32);

        // near the edge nothing is hit, until a pinch apart brings the camera nearer
        float edge = w / 2 + w * 0.25f;
        assertNull(Device.paint(activity, edge, h / 2));
        activity.findViewById(R.id.btnRotate).performClick();
        Device.pinch(activity, w / 2 - 50, h / 2, 100, 300);
        // A smaller mScale than DEFAULT_SCALE is what the pinch produces here, and it brings the
        // edge point onto the model.
        assertTrue(renderer.mScale < skRenderer.DEFAULT_SCALE);
        activity.findViewById(R.id.btnPaint).performClick();
        assertTrue(Device.paint(activity, edge, h / 2) != null);
    }
}
