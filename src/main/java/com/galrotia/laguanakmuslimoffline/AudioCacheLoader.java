package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME from the app's files and registers the map with
 * AudioCacheService.putCacheMap() under that name before it broadcasts LOADED, so that the
 * receiver finds it there. A missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Every
 * broadcast carries FILENAME and echoes MERGE_AND_DELETE, which tells the service what to do with
 * the map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
        Intent cast = new Intent();
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            cast.setAction("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            cast.setAction("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            cast.setAction("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.ERROR");
        }
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME", filename);
        cast.putExtra("com.galrotia.laguanakmuslimoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(cast);
    }
}
