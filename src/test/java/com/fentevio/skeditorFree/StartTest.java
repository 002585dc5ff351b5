/*
 * Covers startup and app-wide behaviour: the pick list's ordering and its New button, the two
 * startup failures, the Settings screen's hat default, the rate prompt counter and the ad
 * listeners. Each test starts its own activity with Device.start or a Robolectric controller and
 * reads results from dialogs, toasts, started intents and SharedPreferences. startedAfterAWhile
 * advances the main looper clock so delayed posts run before an intent is checked.
 */
package com.fentevio.skeditorFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Start, Settings, the rate prompt and the ads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void pickListOpensNewestFirstWithStorageGranted() throws Exception {
        Device.skin("old", 0xFFFF0000).setLastModified(1000000);
        Device.skin("new", 0xFF00FF00).setLastModified(2000000);
        Device.start();
        Dialog pickList = Device.dialog();
        assertTrue(pickList.isShowing());
        // Files with larger modification times come first, so new precedes old.
        assertEquals(Arrays.asList("new", "old"), Device.rows(pickList));
        // With characters present the New button carries no animation; compare the empty case
        // below.
        assertEquals(null, Device.find(pickList.getWindow().getDecorView(), Button.class).getAnimation());
    }

    @Test
    public void emptyPickListBlinksNew() {
        Device.start();
        // The first Button in the pick list's window is New; with no characters it has an
        // animation set, which is the blinking.
        Button newButton = Device.find(Device.dialog().getWindow().getDecorView(), Button.class);
        assertEquals("New", newButton.getText().toString());
        assertNotNull(newButton.getAnimation());
    }

    @Test
    public void deniedStorageShowsErrNoPermsAndFinishes() {
        MainActivity activity = Device.start(0x20000, false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The result is delivered by hand with the activity's own request code and a denial for
        // the requested permission.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.errNoPerms), ShadowToast.getTextOfLatestToast());
        // A denial both shows errNoPerms and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutOpenGlEs2ShowsErrOpenGlAndFinishes() {
        // The device is configured before the controller builds the activity, so create sees it.
        Device.device(0x10000, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Idling lets posted work run so the toast and finish happen before the checks.
        Device.idle();
        assertEquals(controller.get().getString(R.string.errOpenGl), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void settingsCheckBoxStoresHatDefaultForTheNextStart() throws Exception {
        MainActivity activity = Device.start();
        assertEquals(false, activity.prefHatDefault);
        shadowOf(activity).clickMenuItem(R.id.mnuSettings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ListView list = settings.getListView();
        // Clicking the first preference row, the hat default checkbox, toggles prefHatDefault to
        // true.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefHatDefault", false));

        Device.skin("hero", 0xFF3366CC);
        // A fresh start reads the stored preference, and opening a character then shows the hat.
        MainActivity next = Device.start();
        assertTrue(next.prefHatDefault);
        Device.open(next, "hero");
        assertTrue(next.renderer.mHat);
    }

    @Test
    public void ratePromptAfterTenPickListClosingsAndOnlyYesOpensTheStore() throws Exception {
        Device.skin("hero", 0xFF3366CC);
        MainActivity activity = Device.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Opening hero closes the pick list once; the counter then reads 11 on the first pass and
        // 20 on the tenth.
        Device.clickRow(activity.pickFileDialog, 0);
        for (int i = 1; i <= 10; i++) {
            // No store page may open before the prompt appears.
            assertNull(startedAfterAWhile(activity));
            assertEquals(10 + i, prefs.getInt("prefRateThisCounter", 0));
            activity.showPickFileDialog();
            activity.pickFileDialog.cancel();
        }
        // After the tenth cancel the rate prompt is the latest dialog.
        AlertDialog prompt = (AlertDialog) Device.dialog();
        // Yes sits on the negative button and Never on the positive one, so tests press by button
        // constant, not by position.
        assertEquals(activity.getString(R.string.Yes), prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        NewCharacterTest.press(prompt, AlertDialog.BUTTON_NEGATIVE);
        // Yes leads, after the delayed posts run, to the store page for this package.
        assertEquals("market://details?id=com.fentevio.skeditorFree", startedAfterAWhile(activity).getDataString());

        activity.showPickFileDialog();
        activity.pickFileDialog.cancel();
        prompt = (AlertDialog) Device.dialog();
        assertEquals(activity.getString(R.string.Never), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        NewCharacterTest.press(prompt, AlertDialog.BUTTON_POSITIVE);
        // Never stores -1, which the remaining lines show stops the prompt from appearing again.
        assertEquals(-1, prefs.getInt("prefRateThisCounter", 0));
        activity.showPickFileDialog();
        activity.pickFileDialog.cancel();
        assertNull(startedAfterAWhile(activity));
        // The pick list is still the latest dialog, so no prompt was shown over it.
        assertSame(activity.pickFileDialog, Device.dialog());
    }

    /** The activity started once the handler's delayed posts have run, or null. */
    static Intent startedAfterAWhile(MainActivity activity) {
        // Advancing the clock by 100 ms runs handler posts delayed up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bannerAndInterstitialRunThroughTheAdStandIn() {
        Device.start();
        MainActivity activity = Device.controller.get();
        // The banner ad is the view laid out with id adView.
        assertSame(activity.findViewById(R.id.adView), activity.bannerAd);
        assertNotNull(activity.bannerAd.listener);
        assertNotNull(activity.interstitialAd.listener);
        activity.bannerAd.listener.onAdClosed();
        // The full lifecycle runs through pause, resume, stop and destroy with both ads attached.
        Device.controller.pause().resume().pause().stop().destroy();
    }
}
