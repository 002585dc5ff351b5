/*
 * Runs the online search against a local HTTP server from SkinServer, started on the port taken
 * from the app's skinServerUrl, so the download path is exercised without network access. The
 * search dialog is reached through the import list's Online search row; a miss keeps the dialog
 * open with a message, while a hit closes it, writes the skin into Downloads and makes it
 * importable. The server is stopped in finally so its port is free for later tests.
 */
package com.fentevio.skeditorFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import skinserver.SkinServer;

/** Online search through the skin server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void searchDownloadsANamedSkinIntoDownloadsForTheImportList() throws Exception {
        // The server publishes the skins folder, so the zed skin written here is what the search
        // finds.
        File served = Device.skin("zed", 0xFF884422).getParentFile();
        MainActivity activity = Device.start();
        HttpServer server = SkinServer.start(served, Uri.parse(activity.getString(R.string.skinServerUrl)).getPort());
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            NewCharacterTest.importList(activity);
            // Row 3 of the import list is Online search.
            Device.clickRow(Device.dialog(), 3);
            AlertDialog search = NewCharacterTest.typed("");
            NewCharacterTest.press(search, AlertDialog.BUTTON_POSITIVE);
            // An empty search term leaves the dialog open.
            assertTrue(search.isShowing());

            NewCharacterTest.press(NewCharacterTest.typed("nobody"), AlertDialog.BUTTON_POSITIVE);
            assertTrue(search.isShowing());
            // For an unknown name the dialog stays open, names the file it looked for, and writes
            // nothing into Downloads.
            assertTrue(Device.texts(search.getWindow().getDecorView()).contains("nobody.png"));
            assertFalse(new File(downloads, "nobody.png").exists());

            NewCharacterTest.press(NewCharacterTest.typed("zed"), AlertDialog.BUTTON_POSITIVE);
            assertFalse(search.isShowing());
            assertTrue(BitmapFactory.decodeFile(new File(downloads, "zed.png").getPath())
                    .sameAs(BitmapFactory.decodeFile(new File(served, "zed.png").getPath())));
            // After a successful download the reopened import list's Downloads row, index 4, shows
            // the new skin.
            assertEquals("Downloads zed", Device.rows(Device.dialog()).get(4));

            Device.clickRow(Device.dialog(), 4);
            NewCharacterTest.press(NewCharacterTest.typed("found"), AlertDialog.BUTTON_POSITIVE);
            assertTrue(new File(Device.skins(), "found.png").exists());
        } finally {
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }
}
