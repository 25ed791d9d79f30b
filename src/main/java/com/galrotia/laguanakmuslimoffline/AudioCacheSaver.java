package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files, and broadcasts SAVED, or ERROR when there is no such map or the write fails,
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Its own notification id, so that it neither replaces nor removes the download notification.
     */
    private static final int NOTIFICATION_ID = 9101;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is started with startForegroundService(), so it must go to the foreground at
        // once. The channel is the one that AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent cast = new Intent("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.ERROR");
        if (map != null) {
            try {
                AudioCacheMap.save(this, filename, map);
                cast.setAction("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // ERROR stays.
            }
        }
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(cast);
    }
}
