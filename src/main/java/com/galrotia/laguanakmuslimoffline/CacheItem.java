package com.galrotia.laguanakmuslimoffline;

/**
 * One entry of an AudioCacheMap: the cached file of a url, its download state and the playback
 * marks that the player screen sets on it.
 */
public class CacheItem {
    /**
     * The download states that the cache service reports (READY, QUEUED, DOWNLOADING, DOWNLOADED,
     * CANCELLED, ERROR) and the marks that the player screen sets (NONE, PLAYING, STREAMING,
     * PAUSED, STOPPED). NONE means that the entry has no file.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The key of the entry in its map: the url that it caches.
     */
    String filename = "";
    /**
     * The local path that receives or holds the download, "" while there is none.
     */
    String path = "";
    /**
     * True while the entry's file is downloaded (setDownloaded).
     */
    boolean pinned;
    Status state = Status.NONE;
    /**
     * Download progress in percent.
     */
    int progress;
    /**
     * The playback position in ms to resume from.
     */
    int savedPosition;

    static CacheItem empty() {
        return new CacheItem();
    }
}
