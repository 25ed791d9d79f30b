/*
 * Checks AudioService playback as driven from the Audio209583 screen, with ShadowMediaPlayer
 * giving each opened data source the MediaInfo passed to launch. Tests tap rows, click controls,
 * pick menu items and advance the main looper clock with elapse, each followed by host.settle(),
 * then compare the service state, position and on-screen texts. Asset data sources are named by
 * their offset in the packaged assets and logged in opened, so a test can tell which file the
 * player opened.
 */
package com.galrotia.laguanakmuslimoffline;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Offsets of asset data sources, in the order the player opened them.
     */
    private final List<Long> opened = new ArrayList<Long>();
    private AppHost host;
    private ActivityController<Audio209583> screen;
    private AudioService service;

    /**
     * Launches the screen; every track the player opens gets info. An asset's data source is
     * named by its offset in the packaged assets, which tells the files apart.
     */
    private void launch(ShadowMediaPlayer.MediaInfo info) {
        // Each data source is named "asset@" plus its offset; playerErrorsStopAndShowTheMessage
        // builds the same name to attach an exception to one asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            opened.add(offset);
            return "asset@" + offset;
        });
        // Every data source gets the same info, such as 10000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> info);
        host = new AppHost();
        service = host.service(AudioService.class);
        open();
    }

    private void open() {
        screen = host.launch();
    }

    /**
     * The offset the transform sees for that asset, so tests compare offsets rather than file
     * names.
     */
    private long offsetOf(String asset) throws IOException {
        return host.app.getAssets().openFd("audio/" + asset).getStartOffset();
    }

    private void tapRow(int row) {
        AppHost.row(screen.get(), row).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        host.settle();
    }

    /**
     * Moves the main looper clock forward by ms, running callbacks that fall due, such as a track
     * end, then settles.
     */
    private void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Play and pause swap: while playing, play is GONE and pause VISIBLE; otherwise the reverse.
     */
    private void assertPlaying(boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.get().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsTheTappedTrackAndFollowsTheControls() throws IOException {
        // Tracks of 10000 ms, so time_total reads "0:10"; row 1 is "Song Two".
        launch(new ShadowMediaPlayer.MediaInfo(10000, 0));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(offsetOf("song_two.ogg"), (long) opened.get(0));
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertPlaying(true);

        elapse(3000);
        click(R.id.pause);
        assertPlaying(false);
        // 500 ms into the pause the current time is INVISIBLE; it is VISIBLE again once play
        // resumes.
        elapse(500);
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.time_current).getVisibility());
        elapse(1500);
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.time_current).getVisibility());
        // 3000 ms played before the pause and the 2000 ms paused add nothing: 3000 / 1000 = 3.
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertPlaying(true);

        click(R.id.next);
        assertEquals("Song Three", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song Two", text(R.id.track_title));
        // Going back restarts Song Two at 0.
        assertEquals(0, service.getCurrentPosition() / 1000);

        SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        // Calls the listener directly as a user change to 6000 ms; the service seeks to 6 s and
        // the bar shows 6000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.settle();
        assertEquals(6, service.getCurrentPosition() / 1000);
        assertEquals(6000, seekBar.getProgress());

        // Stop clears the now-playing text and resets time and bar to 0; play afterwards restarts
        // the same track from the start.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", service.getNowPlayingText());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertPlaying(false);
        click(R.id.play);
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(0, service.getCurrentPosition() / 1000);
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        launch(new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Play with nothing chosen starts the first track.
        click(R.id.play);
        assertEquals("Song One", text(R.id.track_title));

        // With repeat all, the last row (2) runs its full 10000 ms and wraps to Song One, still
        // playing.
        menu(R.id.repeat_mode_all);
        tapRow(2);
        elapse(10000);
        assertEquals("Song One", text(R.id.track_title));
        assertPlaying(true);

        menu(R.id.repeat_mode_off);
        tapRow(2);
        elapse(4000);
        // On the last track with repeat off, next keeps Song Three at its 4 s position.
        click(R.id.next);
        assertEquals("Song Three", text(R.id.track_title));
        assertEquals(4, service.getCurrentPosition() / 1000);
        // 4000 + 6000 ms reaches the 10000 ms end; playback stops with the index left on the last
        // track and an empty title.
        elapse(6000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().currentIndex());
        assertEquals("", text(R.id.track_title));
        assertPlaying(false);
    }

    @Test
    public void playerErrorsStopAndShowTheMessage() throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // An I/O error scheduled at 1000 ms; by 2000 ms the service has stopped and the title
        // shows the failure text.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        launch(info);
        tapRow(0);
        elapse(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Song One", text(R.id.track_title));
        assertPlaying(false);

        // Opening Song Two's data source now throws, matched by the "asset@" name the transform
        // gives it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offsetOf("song_two.ogg")), new IOException());
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Song Two", text(R.id.track_title));
    }

    @Test
    public void aReloadedListTakesTheLiveTrack() {
        launch(new ShadowMediaPlayer.MediaInfo(10000, 0));
        tapRow(1);
        // With the screen gone, 10000 ms plays Song Two to its end and on to Song Three; the
        // reopened screen shows the live track.
        screen.pause().stop().destroy();
        host.settle();
        elapse(10000);
        open();
        assertEquals("song_three.ogg", service.getPlaylist().currentItem().url);
        assertEquals("Song Three", text(R.id.track_title));
    }

    @Test
    public void theLaunchTrackPlaysOnceNotAgainAfterARotation() {
        // No data source transform here, so opened stays untouched.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        service = host.service(AudioService.class);
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The "AutoPlayTrack" extra of 1 on the launch intent starts Song Two as the screen comes
        // up.
        screen = Robolectric.buildActivity(Audio209583.class, intent.putExtra("AutoPlayTrack", 1)).setup();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song Two", text(R.id.track_title));

        menu(R.id.stop);
        // The recreated activity gets the same intent with the extra, yet playback stays stopped:
        // the launch track plays only once.
        screen.recreate();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
