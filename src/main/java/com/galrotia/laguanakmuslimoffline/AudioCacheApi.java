package com.galrotia.laguanakmuslimoffline;

/**
 * What a client can ask of the audio cache.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status state);
    }

    /**
     * @return true when the entry for key has its file downloaded
     */
    boolean isCached(String key);

    /**
     * @return true when the cache has an entry for key
     */
    boolean hasItem(String key);
}
