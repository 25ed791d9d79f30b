package com.galrotia.laguanakmuslimoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The player screen binds it to read its state
 * and hands it the playlist, then starts it with the play, pause, stop, previous and next actions.
 * Every change is reported through LocalBroadcastManager, so the screen can follow it.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The service that is running, for the playlist manager's takePlayback(); null when there is
     * none. That runs on the manager's worker thread, hence volatile.
     */
    private static volatile AudioService runningService;

    /**
     * The position in ms at which the next prepared track starts; 0 starts it from the beginning.
     */
    int startPosition;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * The item that the player holds; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * Kept for the screen; this app plays no cached files.
     */
    private boolean cachingEnabled;

    /**
     * Gives the list the running service's current index and playback state when the service
     * holds a list that matches it. The playlist manager calls it with a list loaded from its
     * file, and with the expanded list of an EXPAND before it replaces the source list, so that
     * the list carries the live track and state into the comparison the screen makes.
     *
     * @return whether the list took them
     */
    static boolean takePlayback(Playlist playlist) {
        AudioService service = runningService;
        if (service == null || service.playlist == null || !service.playlist.matches(playlist)) {
            return false;
        }
        playlist.setCurrentIndex(service.playlist.currentIndex());
        playlist.playbackState = service.state;
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * Runs the action of the intent. START, the action the screen binds with, does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra("com.galrotia.laguanakmuslimoffline.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            playlist.previous();
            moveTo();
        } else if (getNextAction().equals(action)) {
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                moveTo();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * After previous or next: the new current track plays, unless nothing plays. Then only the
     * list's current track has moved, and the state broadcast has the screen redraw its rows.
     */
    private void moveTo() {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            prepareCurrent();
        }
    }

    /**
     * Plays a track of the playlist. An invalid index plays the list's current track, or the first
     * one in play order when there is none; the track that is paused is resumed. The screen can
     * hand over a null or empty list, which leaves nothing to play.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.currentIndex();
            if (index == -1) {
                index = playlist.indexAt(0);
            }
        }
        if (state == PlaybackState.Paused && AudioItem.isSameItem(playlist.itemAt(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    /**
     * Opens the playlist's current track in a new player and prepares it; onPrepared starts it.
     * Assets are read from the playlist's audio folder, remote files and streams from their url.
     */
    private void prepareCurrent() {
        releasePlayer();
        currentItem = playlist.currentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.galrotia.laguanakmuslimoffline.broadcast.TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                String path = (folder == null || folder.isEmpty()) ? currentItem.url : folder + "/" + currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        Intent intent = new Intent("com.galrotia.laguanakmuslimoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    /**
     * The playlist decides what follows a finished track: the same one (ONE_TRACK), the next one,
     * the first one after the last (ALL_TRACKS), or nothing, which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops, then reports the track that could not be played. The error comes after the Stopped
     * state because the screen clears its title text on Stopped, and the message must stay shown.
     */
    private void fail() {
        String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        stop();
        Intent intent = new Intent("com.galrotia.laguanakmuslimoffline.broadcast.ERROR");
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    /**
     * The playlist keeps its current index, so play starts that track again.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist carries the state too, so that it is saved with the list.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent("com.galrotia.laguanakmuslimoffline.broadcast.STATE_CHANGED");
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.STATE", state.name());
        intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list takes the service's playback state, which it carries while the service holds it.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    String getPlayAction() {
        return "com.galrotia.laguanakmuslimoffline.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.galrotia.laguanakmuslimoffline.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.galrotia.laguanakmuslimoffline.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.galrotia.laguanakmuslimoffline.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.galrotia.laguanakmuslimoffline.audio.action.NEXT";
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Remote files and live streams are played from their url.
     */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * A prepared track: playing or paused.
     */
    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * @return the track's length in ms, or -1 without a prepared track
     */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * @return the position in ms, or -1 without a prepared track
     */
    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks in the prepared track and reports the new position.
     */
    void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = new Intent("com.galrotia.laguanakmuslimoffline.broadcast.POSITION_CHANGED");
            intent.putExtra("com.galrotia.laguanakmuslimoffline.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    /**
     * The title of the track, or its url when it has none; "" while stopped.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return state;
    }
}
