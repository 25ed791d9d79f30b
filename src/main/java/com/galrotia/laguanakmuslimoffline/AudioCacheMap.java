package com.galrotia.laguanakmuslimoffline;

// STUB: to be written (issue 9)
public class AudioCacheMap {
    interface MapDeleteListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    MapDeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    AudioCacheMap(MapDeleteListener deleteListener) { this.deleteListener = deleteListener; }
    boolean isCached(String url) { return false; }
    boolean hasItem(String url) { return false; }
    String getPath(String url) { return null; }
    void setPath(String url, String path) { }
    String makePath(String url) { return null; }
    String getDirectory() { return null; }
    void setStatus(String url, CacheItem.Status status) { }
    CacheItem.Status getStatus(String url) { return CacheItem.Status.NONE; }
    void setDownloaded(String url, boolean downloaded) { }
    void setProgress(String url, int progress) { }
    void setSavedPosition(String url, int position) { }
    CacheItem getItem(String url) { return CacheItem.empty(); }
    void merge(AudioCacheMap other) { }
}
