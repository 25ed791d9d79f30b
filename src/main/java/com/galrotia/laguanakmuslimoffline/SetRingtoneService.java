package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
        String name = AudioItem.fileKey(item.url);
        try {
            String source = item.url;
            if (item.isAsset() && audioFolder != null && audioFolder.length() > 0) {
                source = audioFolder + "/" + source;
            }
            InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source);
            Uri uri;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Not MimeTypeMap.getFileExtensionFromUrl, which gives "" for a name with a space.
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 on, the MediaStore places the file in the shared folder itself
                    // and refuses a path (DATA): the track is written through the new entry.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File folder = Environment.getExternalStoragePublicDirectory(directory);
                    File sound = new File(folder, name);
                    folder.mkdirs();
                    copy(in, new FileOutputStream(sound));
                    values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } finally {
                in.close();
            }
            if (uri == null) {
                broadcastError("The MediaStore did not take " + name);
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
     * Writes all of in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
