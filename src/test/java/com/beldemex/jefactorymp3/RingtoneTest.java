/*
 * Checks SetRingtoneService through the context menu of playlist rows. One entry group each makes
 * a track the default ringtone, notification or alarm sound. MediaStoreProvider is registered
 * under MediaStore's "media" authority, so inserted audio rows and the default sound Uri can be
 * checked here. The tests also cover the write settings and storage permission gates before a set
 * starts. They cover refusals that only toast, and failures that end with an ERROR broadcast and
 * no default set.
 */
package com.beldemex.jefactorymp3;

import static com.beldemex.jefactorymp3.ScreenTest.contextMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String P = "com.beldemex.jefactorymp3.SetRingtoneService.";

    private final Host host = new Host();
    /**
     * The "media" authority routes the app's MediaStore inserts to this provider.
     */
    private final MediaStoreProvider mediaStore =
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    /**
     * Each attempt that reaches the service ends in one of these two broadcasts, so the list's
     * size counts finished attempts.
     */
    private final List<Intent> heard = host.listen(P + "RINGTONE_SET", P + "ERROR");

    private Audio521798 launch(boolean storageGranted)
    {
        // Granted before launch when asked for, so the set runs without a permission request.
        if (storageGranted)
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return host.launch().get();
    }

    /** Chooses the row's context menu entry of group (1 ringtone, 2 notification, 3 alarm). */
    private static void choose(Audio521798 activity, int row, int group)
    {
        Menu menu = contextMenu(activity, row);

        // Selects every entry of the group, which in these menus is one entry.
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getItem(i).getGroupId() == group)
                activity.onContextItemSelected(menu.getItem(i));
    }

    /** Answers the storage permission request as the platform's permission dialog does. */
    private static void answer(Audio521798 activity, int requestCode, int result) throws Exception
    {
        // The activity reads the permission names and results from these extras, the way the
        // platform hands over a request's answer.
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        // The dispatch method is not public, so it is reached by reflection and invoked with the
        // request code under test.
        java.lang.reflect.Method dispatch = android.app.Activity.class.getDeclaredMethod(
            "dispatchRequestPermissionsResult", int.class, Intent.class);

        dispatch.setAccessible(true);
        dispatch.invoke(activity, requestCode, data);
    }

    private void setWriteSettings(boolean allowed)
    {
        // Sets this app's WRITE_SETTINGS operation to allowed or errored, which decides whether
        // changing settings is permitted.
        shadowOf((android.app.AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED :
                android.app.AppOpsManager.MODE_ERRORED);
    }

    private void assertSet(int type, String folder, String flag)
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentValues row = mediaStore.rows.get(uri);

        assertTrue(row.getAsBoolean(flag));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The track is copied into the public folder for the sound type under its own file name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), "track2.wav"),
            copy);
        assertEquals(32044, copy.length());
        assertEquals("Second Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void eachEntrySetsThatDefaultSound()
    {
        Audio521798 activity = launch(true);

        // Row 1 is Second Tone, played from track2.wav.
        choose(activity, 1, 1);
        host.until(() -> heard.size() == 1);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
            MediaStore.Audio.AudioColumns.IS_RINGTONE);

        choose(activity, 1, 2);
        host.until(() -> heard.size() == 2);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        choose(activity, 1, 3);
        host.until(() -> heard.size() == 3);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
            MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals(P + "RINGTONE_SET", heard.get(2).getAction());
    }

    @Test
    public void writeSettingsIsAskedForFirst()
    {
        setWriteSettings(false);
        Audio521798 activity = launch(true);

        choose(activity, 1, 2);
        // Without write settings permission, a confirmation dialog comes first.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog)confirm).getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The positive button opens the settings screen for this package only.
        assertEquals("package:com.beldemex.jefactorymp3", settings.getDataString());

        setWriteSettings(true);
        // Once permission is given and the settings screen returns, the pending set goes ahead.
        shadowOf(activity).receiveResult(settings, 0, null);
        host.until(() -> heard.size() == 1);
        assertEquals(P + "RINGTONE_SET", heard.get(0).getAction());

        setWriteSettings(false);
        choose(activity, 1, 3);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        choose(activity, 1, 3);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Returning from settings while still denied sets nothing, so the count stays at one and
        // no alarm is set.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult()
            .intent, 0, null);
        host.settle();
        assertEquals(1, heard.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
            RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storagePermissionIsRequestedWithRationaleAfterARefusal() throws Exception
    {
        Audio521798 activity = launch(false);

        choose(activity, 1, 2);
        // Without storage permission, a request is made and the set waits for its answer.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is 2 for the notification entry, and a refusal starts nothing.
        answer(activity, 2, PackageManager.PERMISSION_DENIED);
        host.settle();
        assertTrue(heard.isEmpty());

        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // After a refusal with rationale on, a dialog explains first, and its positive button
        // requests again with code 3 for the alarm entry.
        choose(activity, 1, 3);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission is granted to the app as well, so the check made after the answer also
        // passes.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(activity, 3, PackageManager.PERMISSION_GRANTED);
        host.until(() -> heard.size() == 1);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
            MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void liveStreamsPhonelessRingtonesAndMissingStorageAreRefused()
    {
        Audio521798 activity = launch(true);

        // Row 2 is a live stream and is refused with a toast before any copy.
        choose(activity, 2, 2);
        assertEquals("A live stream cannot be set as notification sound",
            ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the row's menu has four entries, one fewer than the five a row has
        // otherwise.
        assertEquals(4, contextMenu(activity, 0).size());
        // A ringtone-group item is added by hand, so the handler's own phone check is reached and
        // toasts.
        activity.onContextItemSelected(contextMenu(activity, 0).add(1, 0, 0, "Ringtone"));
        assertEquals("This device has no phone, so a ringtone cannot be set",
            ShadowToast.getTextOfLatestToast());

        // Unmounted storage is refused before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, 3);
        assertEquals("No storage is available to save the alarm sound",
            ShadowToast.getTextOfLatestToast());
        host.settle();
        // None of the refusals reach the service.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void failedCopySetsNothing() throws Exception
    {
        // Points the only row at an asset that does not exist, so the copy fails.
        host.savePlaylist(new String[] { "missing.wav" }, new String[] { "Lost" },
            new String[] { "" }, new String[] { "asset" });
        Audio521798 activity = launch(true);
        host.until(() -> ScreenTest.rows(activity).getChildCount() == 1);

        choose(activity, 0, 2);
        host.until(() -> heard.size() == 1);

        assertEquals(P + "ERROR", heard.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
            RingtoneManager.TYPE_NOTIFICATION));
        // A failed copy inserts no media row.
        assertTrue(mediaStore.rows.isEmpty());
    }
}
