/*
 * Tests the context items that copy a track into shared storage and make it the default ringtone,
 * notification or alarm sound, together with the permission steps that come first. Write-settings
 * access is simulated through the AppOpsManager shadow, and storage access through granted or
 * denied permissions. In these tests host.chooseContextItem takes a row position and item 1, 2 or
 * 3 for ringtone, notification or alarm. Outcomes are read from RingtoneManager's default, the
 * MediaStore row it points to, the latest dialog or the latest toast.
 */
package com.selvavel.baqarah;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound, and the permission steps. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio30785 screen;

    @Before
    public void start() {
        host = new Host();
        screen = host.start();
    }

    /**
     * Sets this app's OP_WRITE_SETTINGS mode for its own uid and package; MODE_ERRORED is how a
     * refusal is represented.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void eachItemMakesTheTrackTheDefaultOfItsType() {
        allowWriteSettings(true);
        grantStorage();
        int[][] cases = {
                {1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Positions alternate 0, 1, 0, so the ringtone and alarm come from tone_a and the
        // notification from tone_b.
        for (int i = 0; i < cases.length; i++) {
            host.chooseContextItem(i % 2, cases[i][0]);
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, cases[i][1]);
            assertTrue(String.valueOf(set), set != null && set.toString().startsWith("content://media/external/audio/media"));
            // The default URI is resolved through the content resolver to its DATA column, the
            // path of the copied file.
            Cursor row = host.app.getContentResolver().query(set, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            row.close();
            // Each copy lands in the public folder of its type; the third case, an alarm, must
            // land in DIRECTORY_ALARMS.
            assertEquals(folders[i], file.getParentFile().getName());
            assertTrue(file.getName(), file.getName().startsWith(i % 2 == 0 ? "tone_a" : "tone_b"));
            assertEquals(8044, file.length());
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() {
        allowWriteSettings(false);
        grantStorage();
        // Without write-settings access, an explanation dialog comes before anything is copied.
        host.chooseContextItem(0, 2);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.getAction());
        assertEquals("package:com.selvavel.baqarah", asked.getDataString());

        allowWriteSettings(true);
        // Access is granted before the result arrives, so RESULT_OK resumes the pending
        // notification request.
        shadowOf(screen).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        host.pump();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aRefusedPermissionSetsNothing() {
        allowWriteSettings(false);
        host.chooseContextItem(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled settings screen drops the request.
        shadowOf(screen).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
        host.pump();

        allowWriteSettings(true);
        host.chooseContextItem(0, 3);
        // Write settings now pass but storage is not granted, so storage is requested with code 3,
        // the same number as the alarm item.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aStreamNoStorageOrNoPhoneEachGiveTheirToast() {
        allowWriteSettings(true);
        grantStorage();
        // Row 3 is the live stream, which cannot be copied, so only a toast appears.
        host.chooseContextItem(3, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseContextItem(0, 1);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Set while the storage request is still pending, so the ringtone item disappears from the
        // menu as that earlier request waits.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue("no ringtone item on a device that is not a phone", !host.chooseContextItem(0, 1));
        // Answering the pending request as granted leads to the phone check, which now fails and
        // gives its toast.
        screen.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Unable to set a ringtone on a device that is not a phone", ShadowToast.getTextOfLatestToast());

        grantStorage();
        // With storage granted but no external storage mounted, the alarm item gives its own
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseContextItem(0, 3);
        assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
    }
}
