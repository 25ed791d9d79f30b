/*
 * Robolectric tests of the track info dialog of Audio209583. Each check opens a row's info through
 * context item 6, lets the background loading finish through AppHost.settle, then reads the
 * dialog's visible sections. Tags come from ShadowMediaMetadataRetriever, keyed by asset offset
 * through a descriptor transform that each test installs before launch. One test queues the
 * loading tasks across a recreate. Another saves a playlist file first and serves a stream status
 * page from a local HTTP server.
 */
package com.galrotia.laguanakmuslimoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asks for a row's track info and returns the info dialog once the loading is done. Android
     * prepares the dialog on each show, Robolectric only when it creates it: so it is removed first.
     */
    private static Dialog info(AppHost host, Audio209583 activity, int row) {
        activity.removeDialog(2);
        activity.onContextItemSelected(AppHost.contextItem(AppHost.row(activity, row), 6));
        // The progress dialog shows at once, before any loading runs, so the info dialog can only
        // be the latest one after settle.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return dialog;
    }

    /**
     * A section's text, null when the dialog hides it.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section maps to null, so assertNull tells a hidden section apart from one shown
        // with empty text.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * The retriever's key for an asset: its offset in the package, which the test's descriptor
     * transform gives (Robolectric would key each opened descriptor apart).
     */
    private static String asset(AppHost host, String name) throws Exception {
        return "asset@" + host.app.getAssets().openFd("audio/" + name).getStartOffset();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        AppHost host = new AppHost();
        // The transform has to be set before launch so that the descriptors the activity opens get
        // the same asset@offset keys that the metadata below is stored under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String one = asset(host, "song_one.ogg");
        ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged One");
        ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // song_two has only a date tag. Row 1 is later expected to show year "2008", the first
        // four digits of this date, so the year falls back to the date when no year tag exists.
        ShadowMediaMetadataRetriever.addMetadata(asset(host, "song_two.ogg"),
                MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        // Retrieval for song_three throws. Row 2 is expected to hide the artist but still show its
        // description, so a failed read leaves the list's own text in place.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset(host, "song_three.ogg")),
                new IllegalArgumentException("not media"));
        Audio209583 activity = host.launch().get();

        Dialog dialog = info(host, activity, 0);
        assertEquals("Tagged One", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // No description tag was added, so this text comes from the app's track list and not from
        // the retriever.
        assertEquals("A rising tune of four notes", text(dialog, R.id.description_text));

        assertEquals("2008", text(info(host, activity, 1), R.id.year_text));

        dialog = info(host, activity, 2);
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A bright tune of four notes", text(dialog, R.id.description_text));
    }

    @Test
    public void aRotationWhileTheTagsLoadShowsThemOnTheNewScreen() throws Exception {
        AppHost host = new AppHost();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset(host, "song_two.ogg"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Two");
        ActivityController<Audio209583> screen = host.launch();
        List<Runnable> loading = new ArrayList<Runnable>();
        // Queuing the tasks instead of running them keeps the tag loading pending while the screen
        // is recreated.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        screen.get().onContextItemSelected(AppHost.contextItem(AppHost.row(screen.get(), 1), 6));
        screen.recreate();
        // Android restores the old screen's progress dialog on the new one, before its list has loaded.
        screen.get().onPrepareDialog(3, screen.get().onCreateDialog(3));
        // Direct execution is restored first, so any task the queued ones start runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : loading) {
            task.run();
        }
        host.settle();
        // The tag loaded for the old screen must reach the dialog of the recreated activity.
        assertEquals("Tagged Two", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void streamAndRemoteTracksOfASavedList() throws Exception {
        AppHost host = new AppHost();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // String.valueOf turns a missing header into "null", which gets a 403. Only a request
            // whose User-Agent begins with Mozilla gets the body.
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
            // From these fields the test expects 12 listeners, 30 peak, 500 maximum, 9 unique and
            // 128 kbps. The text after the sixth comma, "Artist - Song, live", stays whole even
            // though it contains a comma.
            byte[] body = "<HTML><body>12,1,30,500,9,128,Artist - Song, live</body></html>".getBytes("UTF-8");
            // A length of -1 sends no body with the 403.
            exchange.sendResponseHeaders(browser ? 200 : 403, browser ? body.length : -1);
            if (browser) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Binding to port 0 and then closing the socket yields a local port with nothing
        // listening, so the dead URL fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String remote = base + "/far.ogg";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far Tag");
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = "Audio209583/playlist_686265_495624_209583";
        builder.className = Audio209583.class.getName();
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        builder.setTracks(new String[]{base + "/stream", dead, remote},
                new String[]{"Radio", "Dead Radio", "Far Song"}, new String[]{"Live", "Gone", "Far away"},
                new String[]{"stream", "stream", "remote"});
        // The list is written under this file name before launch, so the activity loads these
        // three tracks instead of the asset ones.
        OutputStream file = host.app.openFileOutput("Audio209583_playlist.json", 0);
        new Playlist.PlaylistFile(builder.build()).saveTo(new DataOutputStream(file));
        file.close();
        try {
            Audio209583 activity = host.launch().get();

            Dialog dialog = info(host, activity, 0);
            String eol = System.getProperty("line.separator");
            // A stream's title joins the list title and the current song with a blank line.
            assertEquals("Radio" + eol + eol + "Artist - Song, live", text(dialog, R.id.title_text));
            assertEquals("The stream is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 30" + eol
                    + "Maximum listeners: 500" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));

            dialog = info(host, activity, 1);
            assertEquals("Dead Radio", text(dialog, R.id.title_text));
            assertEquals("Gone", text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            // The unreachable stream's URL is recorded as the last bad status page, and its
            // shoutcast section stays hidden.
            assertEquals(dead, activity.lastBadHtml);

            dialog = info(host, activity, 2);
            assertEquals("Far Tag", text(dialog, R.id.title_text));
            assertEquals("Far away", text(dialog, R.id.description_text));
        } finally {
            // The finally block stops the server even when an assertion fails, and 0 stops it with
            // no delay.
            server.stop(0);
        }
    }
}
