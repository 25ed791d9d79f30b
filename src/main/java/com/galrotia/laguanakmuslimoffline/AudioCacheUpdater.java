package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one. SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache named by AUDIO_CACHE_FILENAME: in the map registered under that
 * name if there is one, else in the map read from the file (a new one when there is no file), and
 * writes the map to the file. It broadcasts SAVED, or ERROR when the file cannot be read or
 * written, with all of the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Its own notification id, so that it neither replaces nor removes the download notification.
     */
    private static final int NOTIFICATION_ID = 9102;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is started with startForegroundService(), so it must go to the foreground at
        // once. The channel is the one that AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.KEY");
        Intent cast = new Intent("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheMap.save(this, filename, map);
            cast.setAction("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            // ERROR stays; a file that cannot be read is not overwritten.
        }
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(cast);
    }
}
