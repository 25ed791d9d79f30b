/*
 * Drives AudioCacheService end to end under Robolectric against a loopback HttpServer whose
 * handler picks a response by request path, and records every cache, downloader and updater
 * broadcast in order. Each test starts the service with intents built by cache or downloadAndPlay,
 * lets host.settle() run the queued work, then checks the broadcast sequence, the cache map
 * entries and the files on disk. The receiver also snapshots the started services at each
 * broadcast, so a test can see whether the autoplay PendingIntent fired. The two latches let
 * cancelStopsARunningDownload hold the /slow.mp3 response open until its cancel has been
 * delivered.
 */
package com.galrotia.laguanakmuslimoffline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name used here; the receiver strips it so assertions
     * compare short action names.
     */
    private static final String P = "com.galrotia.laguanakmuslimoffline.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private AppHost host;
    private HttpServer server;
    /**
     * Counts requests reaching serve, so a test can prove that a cached url was not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Counted down by serve once the first half of the slow body has been flushed, telling the
     * test the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Counted down by the test after the cancel intent is in; serve waits on it for up to 10
     * seconds before writing the rest of the slow body.
     */
    private final CountDownLatch cancelDelivered = new CountDownLatch(1);
    /** Broadcast actions received, without P. */
    private final List<String> seen = new ArrayList<>();
    /** Actions of the services started by the time of each broadcast. */
    private final List<String> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The substring only works because listen prefixes every registered action with P.
            seen.add(intent.getAction().substring(P.length()));
            // getAllStartedServices is cumulative, so started grows on each broadcast and may hold
            // duplicates; tests only ask whether it contains an action.
            for (Intent service : shadowOf(host.app).getAllStartedServices()) {
                started.add(service.getAction());
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted for every test in this class.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // Port 0 lets the system pick a free port, which url() reads back from getAddress();
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" routes every path to serve.
        server.createContext("/", this::serve);
        server.start();
        // Registered on this host's LocalBroadcastManager; savedCacheLoadsIntoANewService calls
        // listen again for its second host.
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener at once; each test gets its own server and port.
        server.stop(0);
    }

    /**
     * Answers by path: /missing.mp3 gets a 404 with no body, /page.mp3 a 200 HTML page of 6 bytes,
     * /slow.mp3 a chunked body that pauses midway, and any other path gets its own path as an
     * audio/mpeg body, so "/a/song.mp3" returns the 11 bytes "/a/song.mp3".
     */
    private void serve(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        OutputStream body = exchange.getResponseBody();
        if (path.equals("/missing.mp3")) {
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/page.mp3")) {
            // A successful status but an HTML type; refusedDownloadsEndInError expects this to end
            // in ERROR.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            body.write("<html>".getBytes());
        } else if (path.equals("/slow.mp3")) {
            // Length 0 selects chunked encoding, so the client cannot tell where the body ends
            // until the exchange closes.
            exchange.sendResponseHeaders(200, 0);
            body.write(new byte[100]);
            body.flush();
            // Counted down only after the flush, so the first 100 bytes have reached the client
            // before the test cancels.
            requested.countDown();
            try {
                cancelDelivered.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
            body.write(new byte[100]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is the path's character count, equal to its byte count for these
            // ASCII paths.
            exchange.sendResponseHeaders(200, path.length());
            body.write(path.getBytes());
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Explicit intent to AudioCacheService with action P + "AudioCache.action." + action and the
     * url in FROM_URI; url is null for SAVE_CACHE and LOAD_CACHE.
     */
    private Intent cache(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(FROM_URI, url);
    }

    /**
     * A DOWNLOAD that also asks for autoplay: the PendingIntent targets AudioService with the PLAY
     * action, which shows up in started once it fires.
     */
    private Intent downloadAndPlay(String url) {
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class);
        return cache("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0));
    }

    /**
     * Uses the platform default charset, which is enough for the ASCII bodies served here.
     */
    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadStoresTheFileAndPlaysIt() throws IOException {
        // Both urls end in song.mp3 but differ in directory.
        String a = url("/a/song.mp3");
        String b = url("/b/song.mp3");
        host.app.startService(downloadAndPlay(a));
        host.app.startService(cache("DOWNLOAD", b));
        // Both downloads are queued before one settle, which yields both DOWNLOADED broadcasts.
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), seen);
        assertTrue(started.contains(P + "audio.action.PLAY"));
        assertTrue(service.isCached(a) && service.isCached(b));
        // Cached files sit directly in the cache map's directory, not in subfolders taken from the
        // url path.
        assertEquals(service.cacheMap.getDirectory(), new File(service.getItemPath(a)).getParent());
        // Same file name, different urls: two files.
        assertNotEquals(service.getItemPath(a), service.getItemPath(b));
        // Each file holds its own url path, so the two bodies were not swapped.
        assertEquals("/a/song.mp3", read(service.getItemPath(a)));
        assertEquals("/b/song.mp3", read(service.getItemPath(b)));

        seen.clear();
        host.app.startService(downloadAndPlay(a));
        host.settle();
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), seen);
        // A file still on disk for an entry no longer marked downloaded is kept, not fetched again.
        service.setItemFlag(a, false);
        host.app.startService(cache("DOWNLOAD", a));
        host.settle();
        assertTrue(service.isCached(a));
        // Only the two first downloads reached the server; the repeat and the flag-cleared request
        // both used the file on disk.
        assertEquals(2, hits.get());
        // Every request has ended, the answered one too: the downloading notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedDownloadsEndInError() {
        String[] urls = {url("/missing.mp3"), url("/page.mp3")};
        for (String url : urls) {
            host.app.startService(cache("DOWNLOAD", url));
        }
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(Arrays.asList("AudioCache.broadcast.ERROR", "AudioCache.broadcast.ERROR"), seen);
        for (String url : urls) {
            assertEquals(CacheItem.Status.ERROR, service.cacheMap.getStatus(url));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(new File(service.getItemPath(url) + ".part").exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        String a = url("/a/song.mp3");
        host.app.startService(cache("DOWNLOAD", a));
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        String path = service.getItemPath(a);
        assertTrue(new File(path).exists());

        seen.clear();
        // DELETE emits exactly one DELETED broadcast, removes the file and clears the entry.
        host.app.startService(cache("DELETE", a));
        host.settle();
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), seen);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        String a = url("/a/song.mp3");
        host.app.startService(cache("DOWNLOAD", a));
        host.settle();
        String path = host.service(AudioCacheService.class).getItemPath(a);
        // SAVE_CACHE needs no url; the FILENAME extra names the file the map is written to.
        host.app.startService(cache("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "saved.dat"));
        host.settle();
        host.service(AudioCacheService.class).onDestroy();

        // A new process has the file only. A LOADED map is installed only for the current file.
        AudioCacheService.putCacheMap("saved.dat", null);
        host = new AppHost();
        // The receiver is registered again on the new host's broadcast manager; seen still holds
        // entries from the first host.
        listen();
        AudioCacheService fresh = host.service(AudioCacheService.class);
        // Set by hand so that "saved.dat" is the current file when LOADED arrives.
        fresh.currentFilename = "saved.dat";
        host.app.startService(cache("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "saved.dat"));
        host.settle();
        assertTrue(seen.contains("AudioCache.broadcast.LOADED"));
        assertTrue(fresh.isCached(a));
        // Same path as before: the loaded entry points at the file downloaded by the first
        // service.
        assertEquals(path, fresh.getItemPath(a));
    }

    @Test
    public void resultForAnotherCacheFileGoesToThatFile() throws IOException {
        // Starts with "other.dat" current; switcher makes "main.dat" current when FileDownloader
        // broadcasts DOWNLOADING, so the result arrives for a file that is no longer current and
        // must be saved to "other.dat", read back through AudioCacheMap.load.
        final AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile("other.dat", false);
        // The current file changes while the download runs.
        BroadcastReceiver switcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                service.setCurrentFile("main.dat", false);
            }
        };
        IntentFilter downloading = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(switcher, downloading);
        String a = url("/a/song.mp3");
        host.app.startService(downloadAndPlay(a));
        host.settle();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(switcher);
        assertTrue(seen.toString(), seen.contains("AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(seen.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(started.contains(P + "audio.action.PLAY"));
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertTrue(other.isCached(a));
        assertEquals("/a/song.mp3", read(other.getPath(a)));
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String slow = url("/slow.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Delivered by hand: host.settle() would wait for the blocked download.
        service.onStartCommand(cache("DOWNLOAD", slow), 0, 1);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Blocks until serve has flushed the first 100 bytes.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel names the same url in FROM_URI and uses startId 2.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra(FROM_URI, slow), 0, 2);
        // Releases the server only after the cancel was delivered, so it hits a running download.
        cancelDelivered.countDown();
        host.settle();
        // CANCELLED alone: no ERROR and no DOWNLOADED.
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), seen);
        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(slow));
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertFalse(new File(service.getItemPath(slow) + ".part").exists());
    }
}
