/*
 * Checks setting a track as a system sound, through the screen's row context menu and through
 * SetRingtoneService directly. A receiver collects the service's RINGTONE_SET and ERROR
 * broadcasts; tests then inspect the content resolver's inserts and the defaults in
 * RingtoneManager. The first test walks the write-settings rationale dialog, the settings screen's
 * result and the copy into MediaStore, then a missing asset; the second covers a device without
 * phone, unmounted storage and a denied storage permission.
 */
package com.galrotia.laguanakmuslimoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private void listen(Context context) {
        IntentFilter filter = new IntentFilter("com.galrotia.laguanakmuslimoffline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.galrotia.laguanakmuslimoffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void alarmSoundIsCopiedToTheMediaStoreAndMadeTheDefault() throws Exception {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and writable, so only the write-settings permission blocks the first
        // attempt.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Maps ".ogg" to audio/ogg so the inserted MIME type can be checked.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        listen(host.app);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused, so choosing a sound must first show the rationale.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio209583 activity = host.launch().get();

        // Context item 3 on row 1 targets Song Two, which the later checks find stored as an
        // alarm.
        activity.onContextItemSelected(AppHost.contextItem(AppHost.row(activity, 1), 3));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set this sound, allow the app to change the system settings.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Cancel", rationale.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens the system's write-settings screen.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result returns, so the retry after it succeeds.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        // Exactly one broadcast: RINGTONE_SET.
        assertEquals(1, broadcasts.size());
        assertEquals("com.galrotia.laguanakmuslimoffline.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("Song Two", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_ALARMS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertTrue(!values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default alarm now points into MediaStore's external audio.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority(), alarm.getAuthority());
        InputStream copy = host.app.getContentResolver().openInputStream(alarm);
        int size = 0;
        // Reads the copy through the resolver in 4096-byte chunks until -1, summing byte counts;
        // it must total 8813.
        for (int count; (count = copy.read(new byte[4096])) != -1; ) {
            size += count;
        }
        copy.close();
        assertEquals(8813, size);

        // An item whose url names no file in the "audio" folder.
        AudioItem missing = new AudioItem();
        missing.url = "gone.ogg";
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.galrotia.laguanakmuslimoffline.SetRingtoneService.AUDIO_ITEM", missing)
                .putExtra("com.galrotia.laguanakmuslimoffline.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("com.galrotia.laguanakmuslimoffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.settle();
        // The service broadcasts ERROR with a message naming the missing file, and the insert
        // count stays at 1.
        assertEquals("com.galrotia.laguanakmuslimoffline.SetRingtoneService.ERROR", broadcasts.get(1).getAction());
        assertTrue(broadcasts.get(1).getStringExtra("com.galrotia.laguanakmuslimoffline.extra.ERROR_MESSAGE").contains("gone.ogg"));
        assertEquals(1, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void nothingIsSetWithoutPhoneStorageOrPermission() {
        AppHost host = new AppHost();
        // A device reported as having no phone.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio209583 activity = host.launch().get();
        // Item 1 is not offered on a device without phone.
        assertNull(AppHost.contextItem(AppHost.row(activity, 0), 1));

        // With storage unmounted, item 3 only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(AppHost.contextItem(AppHost.row(activity, 0), 3));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 2 with storage permission denied, then a denied answer for request code 2: nothing
        // is inserted, and neither the alarm nor the notification default is set.
        activity.onContextItemSelected(AppHost.contextItem(AppHost.row(activity, 0), 2));
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
