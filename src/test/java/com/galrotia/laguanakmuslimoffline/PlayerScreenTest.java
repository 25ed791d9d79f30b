/*
 * Checks the Audio209583 screen on its own: its first layout, the shuffle and repeat controls with
 * their toasts, icons and menu checks, the share text and the go-to-current-track toast. The
 * playlist is read from the RecyclerView's PlaylistAdapter and the menu from the toolbar, so
 * assertions see what the screen shows.
 */
package com.galrotia.laguanakmuslimoffline;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh host.
     */
    private final AppHost host = new AppHost();

    private static String text(Audio209583 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Playlist playlist(Audio209583 screen) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static Menu menu(Audio209583 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Pops the next started activity, so each call consumes one share intent, which must be
     * ACTION_SEND.
     */
    private static String sharedText(Audio209583 screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTitleControlsAndTracks() {
        Audio209583 screen = host.launch().get();
        assertEquals("Lagu Anak Muslim", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Transport controls, both mode indicators and the seek bar are all shown before any track
        // plays.
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // The three rows carry the track titles in list order.
        String[] titles = {"Song One", "Song Two", "Song Three"};
        for (int n = 0; n < titles.length; n++) {
            assertEquals(titles[n], ((TextView) AppHost.row(screen, n).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void shuffleAndRepeatModesChangeWithTheirIconsAndAreKept() {
        ActivityController<Audio209583> controller = host.launch();
        Audio209583 screen = controller.get();
        // Turning shuffle on builds an order covering all 3 tracks.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(screen).shuffleMode);
        assertEquals(3, playlist(screen).shuffleOrder.size());

        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click steps repeat OFF to ONE_TRACK to ALL_TRACKS to OFF; only ONE_TRACK has its
        // own icon.
        for (int n = 0; n < 3; n++) {
            repeat.performClick();
            assertEquals(toasts[n], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[n], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[n], playlist(screen).repeatMode);
        }

        // Menu items set each mode directly: repeat all and shuffle off, then shuffle on leaves
        // repeat at ALL_TRACKS.
        menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
        menu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist(screen).shuffleMode);
        menu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(screen).repeatMode);

        // After the screen is destroyed and launched again, both modes come back.
        controller.pause().stop().destroy();
        host.settle();
        screen = host.launch().get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(screen).repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(screen).shuffleMode);
        // The menu is rebuilt so its checked items reflect the restored modes.
        screen.invalidateOptionsMenu();
        host.settle();
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheListeningText() {
        Audio209583 screen = host.launch().get();
        // With no track chosen, the app title is shared.
        menu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Lagu Anak Muslim", sharedText(screen));

        // Next from no track moves to Song One, which the share text then names.
        screen.findViewById(R.id.next).performClick();
        host.settle();
        menu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Song One", sharedText(screen));

        // Context item 4 on row 1 shares that row's title rather than the current track's.
        screen.onContextItemSelected(AppHost.contextItem(AppHost.row(screen, 1), 4));
        assertEquals("Listening to Song Two", sharedText(screen));
    }

    @Test
    public void goToCurrentTrackGivesItsToast() {
        Audio209583 screen = host.launch().get();
        menu(screen).performIdentifierAction(R.id.goto_current_track, 0);
        // With no current track, the action only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
