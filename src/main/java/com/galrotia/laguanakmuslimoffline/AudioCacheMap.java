package com.galrotia.laguanakmuslimoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache, by url. The service reads and changes it on the main thread
 * while AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater read or fill it on their worker
 * threads, so the entries are held in a ConcurrentHashMap.
 *
 * It also owns the one file format of a cache map (see {@link #load} and {@link #save}).
 */
public class AudioCacheMap {
    /**
     * Told the outcome of deletes made through a map.
     */
    interface MapDeleteListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * A shared map that no service owns.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    MapDeleteListener deleteListener;
    /**
     * Told of every change of an entry's status, when set.
     */
    AudioCacheApi.StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * @return true when the url has an entry whose file is downloaded
     */
    boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * @return the local path of the url's file, "" when the url has no entry
     */
    String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    void setPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * A local path under {@link #getDirectory()} for the url's file. The file name is kept, so
     * that it can be shown, behind a digest of the whole url, so that two urls ending in the same
     * file name get different files. The same url always gets the same path.
     */
    String makePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String prefix = digest(url);
        return new File(getDirectory(),
                name == null ? prefix : prefix + "_" + name.replaceAll("[^\\w.-]", "_")).getPath();
    }

    /**
     * The audio cache folder. Downloads need external storage (see DownloadSettings.isAvailable),
     * and the app's own folder there is removed with the app.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galrotia.laguanakmuslimoffline/files/audio").getPath();
    }

    /**
     * Sets the status of the url's entry and tells the status listener when it changes.
     */
    void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        if (item.state != status) {
            item.state = status;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    /**
     * @return the status of the url's entry, NONE when the url has no entry
     */
    CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    void setDownloaded(String url, boolean downloaded) {
        item(url).pinned = downloaded;
    }

    void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    void setSavedPosition(String url, int position) {
        item(url).savedPosition = position;
    }

    /**
     * @return the url's entry, or an empty item (not added to the map) when there is none
     */
    CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Copies the other map's entries into this one; they replace this map's entries for the same
     * urls. The entries are copied, so the two maps do not share items.
     */
    void merge(AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            items.put(item.filename, copy(item));
        }
    }

    /**
     * The url's entry, created on first use.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            CacheItem created = CacheItem.empty();
            created.filename = url;
            item = items.putIfAbsent(url, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.filename = item.filename;
        copy.path = item.path;
        copy.pinned = item.pinned;
        copy.state = item.state;
        copy.progress = item.progress;
        copy.savedPosition = item.savedPosition;
        return copy;
    }

    /**
     * The first 16 hex digits of the url's SHA-1.
     */
    private static String digest(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", hash[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Android runtime has SHA-1 and UTF-8.
            throw new IllegalStateException(e);
        }
    }

    // -------------------------------------------------------------------------------------
    // FILE FORMAT

    /**
     * Reads a cache map from a file of the app's files folder, written by {@link #save}: a JSON
     * object whose "items" array holds one object per entry.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or is not a cache map
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.filename = entry.getString("url");
                item.path = entry.getString("path");
                item.pinned = entry.getBoolean("downloaded");
                item.state = CacheItem.Status.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                item.savedPosition = entry.getInt("position");
                map.items.put(item.filename, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the map to a file of the app's files folder, replacing it. Writers are serialised, so
     * the saver and the updater never write a file at the same time.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map)
            throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : map.items.values()) {
                array.put(new JSONObject()
                        .put("url", item.filename)
                        .put("path", item.path)
                        .put("downloaded", item.pinned)
                        .put("state", item.state.name())
                        .put("progress", item.progress)
                        .put("position", item.savedPosition));
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
