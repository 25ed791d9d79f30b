package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per request into a local file, one request at a time, and reports through
 * FileDownloader broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR). Every broadcast
 * carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT...), so AudioCacheService can hand a result on unchanged.
 *
 * The file is written to TO_PATH plus ".part" and renamed to TO_PATH only when complete, so
 * TO_PATH never holds a partial download.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.galrotia.laguanakmuslimoffline.FileDownloader.action.CANCEL";
    /**
     * Milliseconds between two PROGRESS broadcasts; each one updates a notification.
     */
    private static final long PROGRESS_INTERVAL = 500;
    /**
     * Connect and read timeout in ms, so a stalled server ends in ERROR instead of holding up
     * the requests queued behind it.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Urls whose download is to stop. onStartCommand() writes it on the main thread and the worker
     * thread reads it while it copies.
     */
    private final Set<String> cancelledUrls =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because the worker thread is busy with the
        // download that it should stop. It flags the url for a running or queued download. A new
        // request for the url clears an earlier flag, so a cancel that came after its download
        // ended does not stop the next one. The intent still goes to super and reaches
        // onHandleIntent() as a no-op.
        String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            cancelledUrls.add(fromUri);
        } else {
            cancelledUrls.remove(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.TO_PATH"));
        // Without OVERWRITE a file already at TO_PATH is kept: it can only be a complete download
        // of this url, since paths are made per url and partial files never get that name.
        if (!intent.getBooleanExtra("com.galrotia.laguanakmuslimoffline.extra.OVERWRITE", false)
                && target.exists()) {
            broadcast("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        broadcast("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.DOWNLOADING", intent);
        File part = new File(target.getPath() + ".part");
        boolean cancelled = cancelledUrls.contains(fromUri);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.ACCEPT_HEADER"));
                // Redirects are followed only within one protocol, so any answer other than 2xx
                // (an error, or a redirect that was not followed) is not the file.
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                if (isUnacceptable(connection.getContentType(), intent.getStringArrayListExtra(
                        "com.galrotia.laguanakmuslimoffline.extra.UNACCEPTABLE_MIME_TYPES"))) {
                    error(intent, "Unacceptable content type " + connection.getContentType());
                    return;
                }
                cancelled = copy(connection, part, intent);
            }
            if (cancelled) {
                part.delete();
                broadcast("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                // renameTo does not replace an existing file on every platform.
                target.delete();
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot rename " + part + " to " + target);
                }
                broadcast("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the response body into the file, sending PROGRESS now and then, until the end or
     * until the url is flagged as cancelled.
     * @return true when the copy stopped because of a cancel
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        long total = connection.getContentLength();
        long done = 0;
        long lastProgress = 0;
        String fromUri = request.getStringExtra("com.galrotia.laguanakmuslimoffline.extra.FROM_URI");
        boolean cancelled = false;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; !cancelled && (n = in.read(buffer)) != -1; cancelled = cancelledUrls.contains(fromUri)) {
                out.write(buffer, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    Intent progress = result("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.PROGRESS", request);
                    progress.putExtra("com.galrotia.laguanakmuslimoffline.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.galrotia.laguanakmuslimoffline.extra.TOTAL_BYTES", total);
                    broadcaster.sendBroadcast(progress);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return cancelled;
    }

    /**
     * @return true when the content type, without its parameters, is one of the unacceptable ones
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim();
        for (String bad : unacceptable) {
            if (type.equalsIgnoreCase(bad)) {
                return true;
            }
        }
        return false;
    }

    private void error(Intent request, String message) {
        Intent cast = result("com.galrotia.laguanakmuslimoffline.FileDownloader.broadcast.ERROR", request);
        cast.putExtra("com.galrotia.laguanakmuslimoffline.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(cast);
    }

    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(result(action, request));
    }

    /**
     * A broadcast with the action that carries all of the request's extras.
     */
    private static Intent result(String action, Intent request) {
        Intent cast = new Intent(action);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtras(request);
        return cast;
    }
}
