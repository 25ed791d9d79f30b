package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The sound pickers only
 * offer files that the MediaStore knows as such sounds, so the track is copied into the shared
 * folder of its sound type, added to the MediaStore with that type's flag, and made the default.
 * RINGTONE_SET tells that it is done; ERROR, with ERROR_MESSAGE, that a step failed.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * AUDIO_ITEM is the track: an asset under AUDIO_FOLDER (the assets root when that is null or
     * empty) or a local file. RINGTONE_TYPE is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.galrotia.laguanakmuslimoffline.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.galrotia.laguanakmuslimoffline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        File sound = new File(folder, AudioItem.fileKey(item.url));
        try {
            folder.mkdirs();
            String source = item.url;
            if (item.isAsset() && audioFolder != null && audioFolder.length() > 0) {
                source = audioFolder + "/" + source;
            }
            copy(item.isAsset() ? getAssets().open(source) : new FileInputStream(source), sound);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Not MimeTypeMap.getFileExtensionFromUrl, which gives "" for a name with a space.
            String extension = sound.getName().substring(sound.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                broadcastError("The MediaStore did not take " + sound);
                return;
            }
            // Needs WRITE_SETTINGS, which the screen has secured before starting this service.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // The MediaStore refuses values it won't take with IllegalArgumentException.
            e.printStackTrace();
            broadcastError(e.toString());
            return;
        }
        Intent done = new Intent("com.galrotia.laguanakmuslimoffline.SetRingtoneService.RINGTONE_SET");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.galrotia.laguanakmuslimoffline.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes all of in to the file, replacing an earlier copy, and closes both.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
