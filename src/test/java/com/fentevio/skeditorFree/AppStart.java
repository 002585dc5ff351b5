/*
 * One Robolectric test that starts the app through Device, takes the dialog shown last, prints its
 * texts and rows, and draws its window into a bitmap saved as a PNG.
 */
package com.fentevio.skeditorFree;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start: the app on a device that reports OpenGL ES 2.0, storage granted. Prints
 * what the screen shows (the pick list) and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device.start();
        Dialog pickList = Device.dialog();
        View screen = pickList.getWindow().getDecorView();
        System.out.println("Screen: " + Device.texts(screen));
        for (String row : Device.rows(pickList)) System.out.println("  row: " + row);
        // Sized to the decor view's laid-out size; the window is drawn in software onto this
        // bitmap.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream does not create folders, so the target folder must exist before the
        // test runs.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/screen.png");
    }
}
