/*
 * Tests each editing tool, the colour chooser, the recent colour slots and undo on a character
 * that openHero loads as solid blue before each test. face turns a point on the model into view
 * coordinates by applying the renderer's model-view-projection matrix, so touches land on known
 * skin pixels however the view is sized. Results are read from the renderer's skin bitmap and
 * selected colour and from the activity's recentColors. The chooser tests draw the
 * ColorChooserView into a bitmap before reading its layout fields.
 */
package com.fentevio.skeditorFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editing tools, the colour chooser, the colour slots and undo. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * BLUE is the starting colour of the whole skin; RED and GREEN are the colours the tools
     * apply.
     */
    static final int BLUE = 0xFF3366CC, RED = 0xFFFF0000, GREEN = 0xFF00FF00;
    MainActivity activity;
    skRenderer renderer;

    @Before
    public void openHero() throws Exception {
        Device.skin("hero", BLUE);
        activity = Device.start();
        Device.open(activity, "hero");
        // renderer is kept for the test because every assertion reads its bitmap or selected
        // colour.
        renderer = activity.renderer;
    }

    /** Where the point (x, y) of the head's front, in skin pixels of the model, is on the view. */
    float[] face(float x, float y) {
        float[] p = new float[4];
        // The point gets z = 4 and w = 1, and multiplyMV applies mMVP to give clip coordinates.
        Matrix.multiplyMV(p, 0, renderer.mMVP, 0, new float[]{x, y, 4, 1}, 0);
        // Dividing by w gives device coordinates from -1 to 1; adding 1 and halving maps them to
        // 0..1 of the view, with y flipped because screen rows grow downward, so (0, 0) lands at
        // the view's centre.
        return new float[]{(p[0] / p[3] + 1) / 2 * renderer.mWidth, (1 - p[1] / p[3]) / 2 * renderer.mHeight};
    }

    int[] paint(float[] at) throws Exception {
        return Device.paint(activity, at[0], at[1]);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void paintHideAndEraseChangeTheTouchedPixel() throws Exception {
        // By the assertions below, (0.5, 12.5) hits skin pixel (12, 11) and (-2.5, 14.5) hits (9,
        // 9), both inside the face square x 8 to 15, y 8 to 15.
        float[] at = face(0.5f, 12.5f);
        activity.selectThisColor(RED);
        click(R.id.btnPaint);
        assertArrayEquals(new int[]{12, 11}, paint(at));
        assertEquals(RED, renderer.mSkin.getPixel(12, 11));
        activity.selectThisColor(GREEN);
        click(R.id.btnHide);
        // Hide, like Paint, writes the selected colour, here GREEN, into the touched pixel.
        assertArrayEquals(new int[]{12, 11}, paint(at));
        assertEquals(GREEN, renderer.mSkin.getPixel(12, 11));
        click(R.id.btnErase);
        assertArrayEquals(new int[]{12, 11}, paint(at));
        // Erase sets the pixel to 0, fully transparent.
        assertEquals(0, renderer.mSkin.getPixel(12, 11));
    }

    @Test
    public void fillRecoloursTheTouchedSameColouredAreaOfTheFaceOnly() throws Exception {
        activity.selectThisColor(GREEN);
        click(R.id.btnPaint);
        // A green dot at (12, 11) splits the blue face so the fill must go around it.
        paint(face(0.5f, 12.5f));
        activity.selectThisColor(RED);
        click(R.id.btnFill);
        float[] at = face(-2.5f, 14.5f);
        // Fill is applied with a tap, unlike Paint which goes through Device.paint.
        Device.tap(activity, at[0], at[1]);
        for (int i = 0; i < 64 * 64; i++) {
            int x = i % 64, y = i / 64;
            boolean inFace = x >= 8 && x < 16 && y >= 8 && y < 16;
            // Every pixel is checked: the green dot stays, the rest of the face square turns red,
            // and everything outside the face keeps its blue, though it is the same colour and
            // touches the face.
            int expected = x == 12 && y == 11 ? GREEN : inFace ? RED : BLUE;
            assertEquals("pixel " + x + "," + y, expected, renderer.mSkin.getPixel(x, y));
        }
    }

    @Test
    public void sampleMakesTheTouchedColourSelectedAndFirst() throws Exception {
        activity.selectThisColor(RED);
        click(R.id.btnSample);
        float[] at = face(0.5f, 12.5f);
        Device.tap(activity, at[0], at[1]);
        assertEquals(BLUE, renderer.mUserSelectedColor);
        // The sampled colour moves to the front of recentColors and the previous colour RED shifts
        // to second.
        assertArrayEquals(new int[]{BLUE, RED, 0, 0, 0, 0, 0, 0}, activity.recentColors);
        GradientDrawable first = (GradientDrawable) activity.findViewById(R.id.btnColor1).getBackground();
        assertEquals(BLUE, first.getColor().getDefaultColor());
    }

    @Test
    public void paletteOkChoosesAColourAndCancelChangesNothing() {
        click(R.id.btnPalette);
        skColorChooser.ColorChooserView chooser = chooser();
        // The y of scale * 28 is taken to lie on the hue bar; x is its middle.
        touch(chooser, chooser.hueLeft + chooser.hueBarWidth * chooser.scale / 2, chooser.scale * 28);
        // Column 128, row 64 of the saturation square, converted to screen pixels with scale.
        touch(chooser, chooser.satLeft + 128 * chooser.scale, chooser.scale * (chooser.satBarTop + 64));
        int chosen = chooser.selectedColor;
        // Colours picked from the square are always fully opaque.
        assertEquals(255, android.graphics.Color.alpha(chosen));
        touch(chooser, chooser.okLeft + 10, chooser.scale * (chooser.okTop + 20));
        assertFalse(Device.dialog().isShowing());
        assertEquals(chosen, renderer.mUserSelectedColor);
        assertEquals(chosen, activity.recentColors[0]);

        click(R.id.btnPalette);
        chooser = chooser();
        touch(chooser, chooser.hueLeft + 10, chooser.scale * 28);
        // Cancel after picking a different hue must leave both the selected colour and the slots
        // unchanged.
        touch(chooser, chooser.cancelLeft + 10, chooser.scale * (chooser.cancelTop + 20));
        assertFalse(Device.dialog().isShowing());
        assertEquals(chosen, renderer.mUserSelectedColor);
        assertArrayEquals(new int[]{chosen, 0, 0, 0, 0, 0, 0, 0}, activity.recentColors);
    }

    @Test
    public void chooserStartsOnTheSelectedColourAndSelectsTheColourUnderItsCursor() {
        activity.selectThisColor(0xFFFFFFFF);
        click(R.id.btnPalette);
        skColorChooser.ColorChooserView chooser = chooser();
        // White stands at the square's top left corner.
        assertEquals((int) chooser.satLeft, chooser.cursorX);
        assertEquals((int) (chooser.scale * chooser.satBarTop), chooser.cursorY);
        // A hue selects its pure colour, at the square's top right corner.
        touch(chooser, chooser.hueLeft + chooser.hueBarWidth * chooser.scale / 3, chooser.scale * 28);
        // satColors holds the square row by row, 256 cells wide, so index 255 is the top right
        // cell, the pure hue.
        assertEquals(chooser.satColors[255], chooser.selectedColor);
        // The square's cell (100, 64), give or take the cell that a screen pixel rounds to.
        touch(chooser, Math.round(chooser.satLeft + 100 * chooser.scale), Math.round(chooser.scale * (chooser.satBarTop + 64)));
        boolean under = false;
        for (int row = 63; row <= 65; row++)
            for (int col = 99; col <= 101; col++) under |= chooser.satColors[col + 256 * row] == chooser.selectedColor;
        assertTrue(under);
    }

    /** The colour chooser that shows, drawn as the screen would draw it. */
    skColorChooser.ColorChooserView chooser() {
        skColorChooser.ColorChooserView view = Device.find(Device.dialog().getWindow().getDecorView(), skColorChooser.ColorChooserView.class);
        // Drawing into an offscreen bitmap runs the view's draw before the test reads hueLeft,
        // satLeft, scale and the other layout fields.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    void touch(skColorChooser.ColorChooserView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at one point and time make a tap; the chooser may act on either event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Device.idle();
    }

    @Test
    public void aColourSlotSelectsItsColourAndAnEmptySlotIsIgnored() {
        activity.selectThisColor(RED);
        // After these two calls the slots hold GREEN then RED.
        activity.selectThisColor(GREEN);
        click(R.id.btnColor2);
        assertEquals(RED, renderer.mUserSelectedColor);
        click(R.id.btnColor5);
        // Slot 5 is empty, so clicking it leaves RED selected.
        assertEquals(RED, renderer.mUserSelectedColor);
    }

    @Test
    public void undoRevertsTheLastChangeAndWithNothingToUndoDoesNothing() throws Exception {
        click(R.id.btnUndo);
        Device.gl(activity);
        // Undo with nothing recorded leaves the pixel at its original blue.
        assertEquals(BLUE, renderer.mSkin.getPixel(12, 11));
        activity.selectThisColor(RED);
        click(R.id.btnPaint);
        paint(face(0.5f, 12.5f));
        paint(face(-2.5f, 14.5f));
        click(R.id.btnUndo);
        Device.gl(activity);
        // The first undo reverts only the second stroke, at (9, 9).
        assertEquals(BLUE, renderer.mSkin.getPixel(9, 9));
        assertEquals(RED, renderer.mSkin.getPixel(12, 11));
        click(R.id.btnUndo);
        Device.gl(activity);
        // The second undo reverts the first stroke, at (12, 11), so each paint is its own undo
        // step.
        assertEquals(BLUE, renderer.mSkin.getPixel(12, 11));
    }
}
