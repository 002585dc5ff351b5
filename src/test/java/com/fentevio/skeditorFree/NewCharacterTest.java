/*
 * Drives the flows for creating, deleting and renaming characters through the dialogs as a user
 * would, then checks the files in the skins folder and the pick list's rows. The helpers share one
 * pattern: find a view in the dialog that shows, click or type into it, then let queued work
 * finish with Device.idle before asserting. importList, typed and press are also reused by
 * SaveTest, SearchTest and StartTest. The tests rely on the pick list being open after
 * Device.start and reopening after each import.
 */
package com.fentevio.skeditorFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** New characters from the import list, and the pick list's Delete and Rename. */
@RunWith(RobolectricTestRunner.class)
public class NewCharacterTest {
    /** Presses New on the pick list, and returns the import list. */
    static Dialog importList(MainActivity activity) {
        // The first Button found in the pick list's window is taken to be New, so a Button placed
        // before it would break every import test.
        Device.find(activity.pickFileDialog.getWindow().getDecorView(), Button.class).performClick();
        return Device.dialog();
    }

    /** Types a name into the dialog that shows, and returns the dialog. */
    static AlertDialog typed(String name) {
        // Only the first EditText in the dialog is filled, so the name dialog must not hold a
        // second one ahead of it.
        AlertDialog dialog = (AlertDialog) Device.dialog();
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets any posted work, such as a reopened pick list, run before
        // the caller asserts.
        Device.idle();
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void aTemplateOrADownloadBecomesANamedCharacter() throws Exception {
        // Moving the generated skin into the public Downloads folder leaves the skins folder
        // empty, so the test begins as a first run with no characters.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File download = Device.skin("dl", 0xFF00FF00);
        downloads.mkdirs();
        assertTrue(download.renameTo(new File(downloads, "dl.png")));
        MainActivity activity = Device.start();
        Dialog pickList = Device.dialog();
        Dialog imports = importList(activity);
        // Each row's text joins its section header to its label, so row 0 is the Steve template
        // and row 4 is the download; later clicks rely on these indexes.
        assertEquals(Arrays.asList("Templates Steve template", "Alex template", "blank template",
                "Online search Press to search a character online", "Downloads dl"), Device.rows(imports));

        // Cancel on a first run: nothing is copied, the pick list stays
        Device.clickRow(imports, 0);
        // Cancel must write no file and leave the pick list open, because with no character yet
        // there is nothing else to return to.
        press(typed("hero"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, Device.skins().list().length);
        assertTrue(pickList.isShowing());

        // an empty name is refused; a name copies the template and reopens the pick list with it first
        Device.clickRow(importList(activity), 0);
        AlertDialog name = typed("");
        press(name, AlertDialog.BUTTON_POSITIVE);
        // The name dialog stays open after an empty name, and the skins folder is still empty on
        // the next line.
        assertTrue(name.isShowing());
        assertEquals(0, Device.skins().list().length);
        press(typed("hero"), AlertDialog.BUTTON_POSITIVE);
        // The new character must be a byte-for-byte copy of the Steve template that the app keeps
        // in appPrvDir.
        assertArrayEquals(bytes(new File(activity.appPrvDir, "steve.png")), bytes(new File(Device.skins(), "hero.png")));
        assertFalse(pickList.isShowing());
        // The reopened pick list is a new dialog, so it is fetched again rather than reusing
        // pickList.
        assertEquals(Arrays.asList("hero"), Device.rows(Device.dialog()));

        // Row 4 is the Downloads entry, so this imports dl.png under the name fromdl.
        Device.clickRow(importList(activity), 4);
        press(typed("fromdl"), AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(bytes(new File(downloads, "dl.png")), bytes(new File(Device.skins(), "fromdl.png")));
        assertEquals("fromdl", Device.rows(Device.dialog()).get(0));

        // once a character is open, the import list offers a copy of it
        Device.open(activity, "hero");
        // Pressing New on the toolbar while hero is open leads to the import list whose first row
        // offers a copy of the open file.
        activity.findViewById(R.id.btnNew).performClick();
        Device.gl(activity);
        assertEquals("Current file Copy of \"hero.png\"", Device.rows(importList(activity)).get(0));
    }

    @Test
    public void longPressDeletesOrRenamesACharacter() throws Exception {
        // The timestamps put the list in newest-first order knight, mage, rogue, so row 1 is mage
        // and row 0 is knight.
        Device.skin("rogue", 0xFFFF0000).setLastModified(1000000);
        Device.skin("mage", 0xFF00FF00).setLastModified(2000000);
        Device.skin("knight", 0xFF0000FF).setLastModified(3000000);
        MainActivity activity = Device.start();
        Dialog options = longPress(activity, 1, "Delete");
        // Declining the confirmation must keep mage.png, close the options dialog and leave the
        // pick list showing.
        press((AlertDialog) Device.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(Device.skins(), "mage.png").exists());
        assertFalse(options.isShowing());
        assertTrue(activity.pickFileDialog.isShowing());

        longPress(activity, 1, "Delete");
        press((AlertDialog) Device.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(Device.skins(), "mage.png").exists());
        // After the delete the list shrinks to the two remaining names, still newest first.
        assertEquals(Arrays.asList("knight", "rogue"), Device.rows(activity.pickFileDialog));

        options = longPress(activity, 0, "Rename");
        press(typed("paladin"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(Device.skins(), "knight.png").exists());
        assertFalse(options.isShowing());
        assertEquals(Arrays.asList("paladin", "rogue"), Device.rows(activity.pickFileDialog));
        Device.open(activity, "paladin");
        assertEquals("paladin", activity.getActionBar().getSubtitle());
        // The pixel is the blue knight's colour, showing the rename kept the file's content and
        // only changed its name.
        assertEquals(0xFF0000FF, activity.renderer.mSkin.getPixel(63, 63));
    }

    /** A long press on row i of the pick list, then the option; returns the options dialog. */
    static Dialog longPress(MainActivity activity, int i, String option) {
        // Works on activity.pickFileDialog directly because the long press is handled on the
        // list's row views.
        AlertDialog pickList = activity.pickFileDialog;
        // getView with a null convertView makes a fresh row view from the adapter for row i, and
        // its long click is what opens the options dialog.
        pickList.getListView().getAdapter().getView(i, null, pickList.getListView()).performLongClick();
        Dialog options = Device.dialog();
        // The option is found by its visible label, so "Delete" and "Rename" must match the
        // dialog's text exactly.
        Device.text(options.getWindow().getDecorView(), option).performClick();
        Device.idle();
        return options;
    }
}
