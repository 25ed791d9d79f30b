/*
 * Checks Audio209583_PlaylistManager: how the screen's playlist is loaded, expanded and saved to
 * "Audio209583_playlist.json", and the broadcasts and stored status for each outcome. The receiver
 * turns each broadcast into its name after "broadcast." plus the STATUS extra when present, such
 * as "PLAYLIST_NOT_LOADED NOT_FOUND", so a test can compare the whole sequence as one string.
 * Tests reach the manager either by launching the screen or by starting it with action intents
 * through manager.
 */
package com.galrotia.laguanakmuslimoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix; broadcasts append "broadcast." and action intents append "action.".
     */
    private static final String ACTION = "com.galrotia.laguanakmuslimoffline.Audio209583.PlaylistManager.";
    private static final String EXTRA = "com.galrotia.laguanakmuslimoffline.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<String>();
    private File file;

    @Before
    public void listen() {
        file = host.app.getFileStreamPath("Audio209583_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // ACTION.length() + 10 skips the prefix and "broadcast.", which is 10 characters
                // long.
                broadcasts.add(intent.getAction().substring(ACTION.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private static Playlist playlist(Audio209583 screen) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * Reads the status the manager last stored, so a test can check the outcome persisted apart
     * from the broadcasts.
     */
    private PlaylistStatus status() {
        return Audio209583_PlaylistManager.readStatus(host.app);
    }

    private void manager(String action, String filename) {
        host.app.startService(new Intent(ACTION + "action." + action, null, host.app, Audio209583_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    @Test
    public void firstStartExpandsAndSavesThenTheSavedListComesBack() throws Exception {
        ActivityController<Audio209583> controller = host.launch();
        // With no file, the first launch reports NOT_FOUND, then expands and saves.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(file.exists());

        Audio209583 screen = controller.get();
        // Three clicks from no track select index 0, then 1, then 2.
        for (int n = 0; n < 3; n++) {
            screen.findViewById(R.id.next).performClick();
            host.settle();
        }
        assertEquals(2, playlist(screen).currentIndex());
        controller.pause().stop().destroy();
        host.settle();

        broadcasts.clear();
        screen = host.launch().get();
        // The second launch loads the saved file, and the index and size come back.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(2, playlist(screen).currentIndex());
        assertEquals(3, playlist(screen).size());
    }

    @Test
    public void aStaleOrUnreadableFileIsRebuilt() throws Exception {
        host.launch().pause().stop().destroy();
        host.settle();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the saved timestamp by 25 h, that is 25 * 60 * 60 * 1000 = 90,000,000 ms; the
        // next launch reports STALE and rebuilds.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        broadcasts.clear();
        Audio209583 screen = host.launch().get();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(3, playlist(screen).size());

        // Truncates the file to zero bytes; LOAD then reports ERROR_LOADING and rebuilds anyway.
        new FileOutputStream(file).close();
        broadcasts.clear();
        manager("LOAD", "Audio209583_playlist.json");
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
    }

    @Test
    public void refreshShowsProgressRebuildsAndSaves() {
        Audio209583 screen = host.launch().get();
        // Two clicks from no track leave index 1 selected.
        for (int n = 0; n < 2; n++) {
            screen.findViewById(R.id.next).performClick();
            host.settle();
        }
        Playlist before = playlist(screen);
        // The file is removed so that its return proves the refresh saved.
        file.delete();
        broadcasts.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The action view stays expanded while the refresh runs and collapses once work has
        // settled.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        // The refresh installs a new list that is not equal to the old one, yet keeps 3 tracks.
        assertNotEquals(before, playlist(screen));
        assertEquals(3, playlist(screen).size());
        // The rebuilt list keeps the current track.
        assertEquals(1, playlist(screen).currentIndex());
        assertTrue(file.exists());
    }

    @Test
    public void managerErrorsAndCancel() {
        // An empty file name ends in ERROR with ERROR_LOADING.
        manager("LOAD", "");
        host.settle();
        assertEquals("[ERROR ERROR_LOADING]", broadcasts.toString());

        broadcasts.clear();
        // With no current playlist, SAVE fails with ERROR_SAVING and EXPAND with ERROR_EXPANDING.
        Audio209583_PlaylistManager.setCurrentPlaylist(null);
        manager("SAVE", "Audio209583_playlist.json");
        host.settle();
        assertEquals("[ERROR ERROR_SAVING]", broadcasts.toString());

        broadcasts.clear();
        manager("EXPAND", "Audio209583_playlist.json");
        host.settle();
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts.toString());

        broadcasts.clear();
        // A CANCEL queued ahead of LOAD makes that load end as CANCELLED_LOADING.
        manager("CANCEL", null);
        manager("LOAD", "Audio209583_playlist.json");
        host.settle();
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts.toString());

        broadcasts.clear();
        // Even with a playlist to expand, a prior CANCEL ends EXPAND as CANCELLED_EXPANDING, and
        // that status is stored.
        Audio209583_PlaylistManager.setCurrentPlaylist(new Playlist());
        manager("CANCEL", null);
        manager("EXPAND", "Audio209583_playlist.json");
        host.settle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
