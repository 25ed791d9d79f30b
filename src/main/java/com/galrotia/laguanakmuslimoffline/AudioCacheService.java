package com.galrotia.laguanakmuslimoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a service that keeps track of cached audio files downloaded from the internet.
 * The cache maps are saved to and loaded from files in the background.
 *
 * To add an audio file to the cache, use the {@link #download} method.  This method returns
 * immediately but starts a {@link FileDownloader} that downloads the file in the background.
 * The FileDownloader broadcasts are received by this service, which updates the cache and
 * rebroadcasts the results as AudioCache broadcasts.
 *
 * To look up a cached audio file, use the {@link #getItem} and {@link #getItemPath} methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the preferences file that holds the not-found flags.
     */
    protected static final String PREFS_AUDIO_CACHE_SERVICE = "AudioCacheService";
    protected static final String PREFS_NOT_FOUND = "notfound_";   // a prefix
    //
    private static Map<String, AudioCacheMap> cacheMaps;
    //
    String currentFilename = "";
    private String pendingFilename = "";
    /**
     * Null until onCreate sets it to "". An empty string means no load is running.
     */
    private String loadingFilename;
    /**
     * An empty string means no save is running.
     */
    private String savingFilename;
    /**
     * Changes count as unsaved while lastActivityTime is later than lastSaveTime. Both times are
     * in System.currentTimeMillis() milliseconds.
     */
    private long lastSaveTime = 0;
    private long lastActivityTime = 0;
    private NotificationManager notificationManager;
    private Set<String> pendingUrls;
    private AudioCacheApi.StatusListener clientStatusListener;
    /**
     * Downloads started or finished here that keep the service in the foreground. It is never
     * allowed to fall below zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Receives the outcome of deletes made through the map and turns it into DELETED or ERROR
     * broadcasts.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Associates the AudioCacheMap with the specified filename.  A null map removes the
     * association.
     * @param filename string filename
     * @param map AudioCacheMap object
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty filenames are ignored. A null map removes the entry, which matters because
        // ConcurrentHashMap accepts no null values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieve a cached AudioCacheMap by its filename.
     * @param filename string filename
     * @return AudioCacheMap object, or null if not found
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty filename, or one that has never been registered.
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Records in the preferences that the specified filename is marked as not found.
     * @param filename The filename to mark
     */
    static private void markNotFound(Context context, String filename) {
        // The flag is stored under "notfound_" plus the filename. apply() writes it in the
        // background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Checks whether the specified filename has been marked as not found in the preferences.
     * @param filename the filename to look up.
     * @return true if the specified filename is marked as not found.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        // filename must not be null. An empty filename is never reported as not found.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREFS_NOT_FOUND + filename, false);
                }
        }
        return notFound;
    }

    // -------------------------------------------------------------------------------------
    // SAVE AND LOAD

    /**
     * Saves the current cache map under the specified filename.
     * @param filename string filename
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Creates or overwrites a local file containing the contents of the specified cache.
     * Does this using a background service, which broadcasts the result upon completion.
     * @param filename string name of the local file to write to.  If the file already exists, it
     *                 will be overwritten.
     * @param map The AudioCacheMap object to save
     */
    private void startSave(String filename, AudioCacheMap map) {
        // Only one save per filename runs at a time. savingFilename is cleared again by
        // AudioCacheSaverReceiver on SAVED, CANCELLED or ERROR, and a request for the same file
        // made before then is dropped.
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The saver is given only the filename. The map is therefore registered in the static
            // table under that name before the saver is started.
            putCacheMap(filename, map);
            intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME", filename);
            savingFilename = filename;
            // On Android 8.0 and later a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }


    // -------------------------------------------------------------------------------------
    // DOWNLOAD AND CLEAR

    /**
     * Downloads the specified url and stores that download in the audio cache directory.  If the
     * file already exists, it is not redownloaded.
     * @param fromUri web address to download
     * @return true if the download is pending, already in the cache or has been started,
     * false if it can't be downloaded
     */
    public boolean downloadDefault(String fromUri) {
        // Downloads without overwriting and without autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Downloads the specified url and stores that download in the audio cache directory, optionally
     * overwriting an existing file.
     * @param fromUri web address to download
     * @param overWrite If true, downloads the file even if it is already in the cache.
     * @param autoPlay If true, launches the specified autoPlayIntent when download has completed.
     * @param autoPlayIntent The intent to fire for playback of a media file when downloading completes.
     * @return true if the download is pending, already in the cache or has been started,
     * false if it can't be downloaded
     */
    public boolean download(String fromUri, boolean overWrite, boolean autoPlay,
                            PendingIntent autoPlayIntent) {
        // A url that is already being downloaded is not started again.
        if (isPending(fromUri)) {
            // A url already in flight returns before the download count and the foreground
            // notification are touched. Each pending url is counted only once.
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (!overWrite && cacheMap.isCached(fromUri)) {
            // If it is already in our cache and we're not overwriting, don't download it.
            String toPath = cacheMap.getPath(fromUri);
            // The map may list a url whose file has since gone from disk. ALREADY_IN_CACHE is sent
            // only when the file exists; otherwise the url is downloaded again.
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                //
                Intent intent = new Intent();
                intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // data
                intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH", toPath);
                // broadcast
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!DownloadSettings.isAvailable()) {
            return false;
        }

        // Counted only once a download starts: its result counts it down again.
        // The builder is shared with the progress updates, so the previous file name has to be
        // cleared from the content text.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // Create the audio directory if it doesn't already exist.
        File file = new File(cacheMap.getDirectory());
        file.mkdirs();

        // Create the local path that receives the download
        String toPath = cacheMap.makePath(fromUri);
        // The path is stored in the map before the downloader starts. TO_PATH below reads it back
        // from the map.
        cacheMap.setPath(fromUri, toPath);
        //
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY", autoPlay);
        // This tag lets FileDownloaderReceiver tell whether a result belongs to the map that is
        // current at that time (thisCacheMap) or to another cache file. A result for another file
        // is handed on to the AudioCacheUpdater.
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.OVERWRITE", false);
        ArrayList<String> mimeTypeList = new ArrayList<>();
        mimeTypeList.add("text/html");
        intent.putStringArrayListExtra("com.galrotia.laguanakmuslimoffline.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypeList);

        startService(intent);

        // The url stays pending until a DOWNLOADED, CANCELLED or ERROR result, or an updater
        // result, removes it.
        addPendingUrl(fromUri);

        return true;
    }

    /**
     * Deletes the local file which is referenced by the url (fromUri) and marks the entry as
     * no longer downloaded.
     */
    public boolean deleteFile(final String fromUri) {
        // Returns true whenever the url is cached, even when its path is empty and nothing is
        // deleted. It also returns true before an asynchronous delete finishes; the outcome
        // arrives as a DELETED or ERROR broadcast.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0 || !DownloadSettings.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // The delete runs in the background. The map is changed only in the callback,
                    // and only when the delete succeeded.
                    deleteTask.execute(path);

                } else {
                    // Not there so consider it deleted.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Add the specified url to the set of pending urls.
     * @param url the url being downloaded
     */
    private void addPendingUrl(String url) {
        // pendingUrls is created on first use and set back to null when it empties, so every
        // reader checks it for null.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Data
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH", toPath);
        // Broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Data
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH", toPath);
        // Broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error with an empty FILE extra and no message.
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the url of the item that failed, not a cache filename.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the receipt of FileDownloader broadcast events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.AUDIO_CACHE_FILENAME");
            // A null or missing AUDIO_CACHE_FILENAME never matches the current file.
            boolean thisCacheMap = (filename != null && filename.equals(currentFilename));
            if ("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Results tagged with another cache file are still applied when the current
                    // map holds the url.
                    if (thisCacheMap || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Keep track of the fact that we have commenced downloading this audio file.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Each broadcast has one action, so at most one of these branches runs.
            if ("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCacheMap || cacheMap.hasItem(fromUri)) {
                        // toPath is the local file that received the download.
                        String toPath = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH");
                        // Mark that we've downloaded this audio file (and thus don't need to
                        // download it again unless instructed to).
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Remove it from the pending list and broadcast the "downloaded"
                        // message to our clients.
                        boolean countDown = thisCacheMap || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only decrement the active download count for downloads of the
                        // current cache map or downloads that were pending here.
                        if (countDown) {
                            activeDownloads--;
                            // The count is clamped at zero. When the last download ends, changes
                            // are saved and the notification is removed with the foreground state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result tagged with another cache file goes to the AudioCacheUpdater even
                    // when the current map also holds the url and has just been updated above.
                    // That way the other file records the download as well.
                    if (!thisCacheMap) {
                        // The download belongs to another cache file: let the AudioCacheUpdater
                        // mark it as downloaded in that file.
                        final String toPath = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, AUTOPLAY and
                            // AUTOPLAY_INTENT included, but for a url that the current map holds:
                            // its autoplay intent has been sent above. The filename, key and path
                            // are then set on top of them.
                            updaterIntent.putExtras(intent.getExtras());
                            if (cacheMap.hasItem(fromUri)) {
                                updaterIntent.removeExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY");
                            }
                            updaterIntent.putExtra("com.galrotia.laguanakmuslimoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            // specify the things to update on the cache
                            updaterIntent.putExtra("com.galrotia.laguanakmuslimoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.galrotia.laguanakmuslimoffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCacheMap || cacheMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.galrotia.laguanakmuslimoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.galrotia.laguanakmuslimoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH");
                        String title = "";
                        if (toPath != null) {
                            // The notification shows the last path segment. "/a/b/song.mp3"
                            // becomes "song.mp3", and a backslash is used only when the path has
                            // no '/'.
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                title = toPath.substring(lastSlash + 1);
                            } else {
                                title = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // The same id as startForeground is used, so this updates the foreground
                        // notification instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCacheMap || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean countDown = thisCacheMap || isPending(fromUri);
                        if (countDown) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCacheMap || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.galrotia.laguanakmuslimoffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean countDown = thisCacheMap || isPending(fromUri);
                        if (countDown) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Data
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH", toPath);
        // Broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the receipt of AudioCacheUpdater broadcast events
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.PATH");
                    if (intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Check to see if we've commenced downloading this key
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Check to see if we've commenced downloading this key
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Check to see if we've commenced downloading this key
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A save starts only when a status change or a load has happened since the last confirmed
     * save. For example, activity at 5000 ms and a save at 4000 ms means one is due. When both are
     * still 0, nothing is written.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFilename, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * One builder is reused for every download notification. Its channel id must match the channel
     * created in onCreate. setOnlyAlertOnce keeps frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // -------------------------------------------------------------------------------------
    // SERVICE STUFF

    public void setItemFlag(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Keeps the playback position (ms) to resume the url from in its cache entry.
     */
    public void setSavedPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setSavedPosition(key, position);
        }
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * A load for the filename already being loaded is not started again. loadingFilename is
     * cleared when the loader reports LOADED for the current file, or FILE_NOT_FOUND, CANCELLED or
     * ERROR.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A pending load for this filename is now under way, so it no longer waits.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sets the specified filename as the currently "active" set of cache items.  The older
     * list of cache items (if they exist) is merged into the specified set, but the older items
     * remain in their cache maps (they are not deleted).
     * @param newFilename The new filename to set as active
     * @param mergePrevious if true, merges the previous cache set into the new cache set.
     * This is usually desired.
     */
    void setCurrentFile(String newFilename, boolean mergePrevious) {
        // When no map is registered for newFilename, an empty map becomes current right away and
        // the file loads in the background. mergePrevious has no effect in this branch, and the
        // previous map stays registered under its own filename.
        AudioCacheMap map = getCacheMap(newFilename);
        if (map == null) {
            // Create a new empty map to associate with the newFilename
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            // And store it with the filename for future use
            putCacheMap(newFilename, cacheMap);
            // And then load it from file.
            loadFile(newFilename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;
            if (mergePrevious) {
                // Merging is skipped when the registered map is already the current one.
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // currentFilename changes right away, even though a load may still be running.
        currentFilename = newFilename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get direct access to this service through the binder.
        return new LocalBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel fgChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            fgChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            fgChannel.setShowBadge(false);
            fgChannel.enableLights(false);
            fgChannel.enableVibration(false);
            notificationManager.createNotificationChannel(fgChannel);
        }

        // The field initializer leaves the map without a status listener, so it is attached here.
        // An EMPTY map is replaced so that the shared EMPTY instance is never given this service's
        // listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Results from saves started before this receiver existed are not received, so no
                // save is treated as running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is treated as running when the receiver is first registered.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galrotia.laguanakmuslimoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered, so this instance never sees the outcome of this
        // last save.
        saveIfChanged();
        if (cacheMap != null) {
            // Really don't want anything happening about these items.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.galrotia.laguanakmuslimoffline.AudioCache.action.START")) {
            // Nothing more to do than starting the service.
        } else if (action.equals("com.galrotia.laguanakmuslimoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
            // A missing or empty filename falls back to the current cache file.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when there are unsaved changes.
            if (!intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("com.galrotia.laguanakmuslimoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.galrotia.laguanakmuslimoffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.

        } else if (action.equals("com.galrotia.laguanakmuslimoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrotia.laguanakmuslimoffline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.galrotia.laguanakmuslimoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
            deleteFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Tells whether the specified fromUri is considered "pending" - meaning the service has
     * initiated the download but hasn't finished it yet.
     * @param fromUri String fromUri
     * @return true if pending, false otherwise
     */
    boolean isPending(String fromUri) {
        // Null-safe for both a missing set and a null url.
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * Handles the receipt of AudioCacheLoader broadcast events
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newFilename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
                if (newFilename != null && newFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache map into the current one and delete its file.
                        boolean merged = false;
                        // Merge-and-delete is skipped when the loaded file is already the current
                        // one, so a file is never merged into itself and then deleted.
                        if (!newFilename.equals(currentFilename)) {
                            AudioCacheMap audioCacheMap = getCacheMap(newFilename);
                            if (audioCacheMap != null) {
                                if (audioCacheMap != null) {
                                    // Item status changes of the loaded map go to this service.
                                    audioCacheMap.deleteListener = mapListener;
                                    audioCacheMap.statusListener = mapStatusListener;
                                    if (audioCacheMap != cacheMap) {
                                        if (cacheMap != null) {
                                            // Merge the current cache into the loaded one.
                                            audioCacheMap.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = audioCacheMap;
                                    // Store an entry in the memory cache table that associates
                                    // the current filename with the merged cache map.
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // Delete the loaded cache file
                                File f = getFileStreamPath(newFilename);
                                String absPath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The result is ignored.
                                        }
                                    });
                                    deleteTask.execute(absPath);

                                }
                                // From now on isNotFound reports true for the merged-away file.
                                markNotFound(AudioCacheService.this, newFilename);
                                if (getCacheMap(newFilename) != null || cacheMaps != null) {
                                    if (newFilename != null && newFilename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(newFilename);
                                        }
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map is newer than the last save, so the next
                            // saveIfChanged() writes it to the current file.
                            lastActivityTime = System.currentTimeMillis();
                            // Let the caller know that this loading is done.
                            broadcastLoaded(newFilename);
                        }
                    } else {
                        // A load that finishes after the current file has changed is ignored. Only
                        // the file that is current at that time is installed and announced.
                        if (newFilename.equals(currentFilename)) {
                            // The loaded map is registered under this name, so setCurrentFile
                            // finds it and merges the previous current map into it.
                            setCurrentFile(newFilename, true);
                            if (newFilename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            // Let the caller know that this loading is done.
                            broadcastLoaded(newFilename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String newFilename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found. No error is
                // broadcast.
                if (intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, newFilename);
                } else {
                    if (newFilename != null && newFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String newFilename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
                if (newFilename != null && newFilename.equals(loadingFilename)) {
                    broadcastCancelled(newFilename);
                    loadingFilename = "";
                }
            } else if ("com.galrotia.laguanakmuslimoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String newFilename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
                // In merge mode load errors are not reported to clients.
                if (!intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.MERGE_AND_DELETE", false)) {
                    if (newFilename != null && newFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the receipt of AudioCacheSaver broadcast events
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
                // Results for any filename other than the one this service is saving are ignored.
                // Whatever the outcome, a load waiting in pendingFilename starts only after the
                // save has ended.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime advances only on a confirmed save. After a cancelled or failed
                    // save, hasUnsavedChanges() stays true and the next saveIfChanged() tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(savingFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.galrotia.laguanakmuslimoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // This listener listens to the AudioCacheMap item-level updates, and broadcasts those changes
    // to local receivers and to the client status listener.
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status state) {
            // Every item status change marks the cache as having unsaved changes.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // data
            intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.STATUS", state.name());
            intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILE", key);
            // broadcast
            localBroadcastManager.sendBroadcast(intent);
            if (clientStatusListener != null) {
                clientStatusListener.onStatusChanged(key, state);
            }
        }
    };

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.laguanakmuslimoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // data
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.FILENAME", filename);
        // broadcast
        localBroadcastManager.sendBroadcast(intent);
    }
}
