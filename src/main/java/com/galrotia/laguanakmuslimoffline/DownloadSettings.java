package com.galrotia.laguanakmuslimoffline;

import android.os.Environment;

/**
 * Whether the audio cache can download, and whether it should do so on its own.
 */
final class DownloadSettings {
    private DownloadSettings() {
    }

    /**
     * The cache folder is on external storage, so downloads and deletes need it mounted for
     * writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued tracks are downloaded without the user asking. This app has no such setting,
     * so it is always off.
     */
    static boolean isAutoDownload() {
        return false;
    }
}
