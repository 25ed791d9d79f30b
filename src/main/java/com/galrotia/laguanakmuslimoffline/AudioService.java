package com.galrotia.laguanakmuslimoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// STUB: to be written (issue 5)
public class AudioService extends Service {
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    int startIndex;
    private Playlist playlist;

    static boolean b(Playlist playlist) { return false; }
    static boolean c(Playlist playlist) { return false; }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    void setCachingEnabled(boolean enabled) { }
    String getPlayAction() { return "com.galrotia.laguanakmuslimoffline.audio.action.PLAY"; }
    String getPauseAction() { return "com.galrotia.laguanakmuslimoffline.audio.action.PAUSE"; }
    String getStopAction() { return "com.galrotia.laguanakmuslimoffline.audio.action.STOP"; }
    String getPreviousAction() { return "com.galrotia.laguanakmuslimoffline.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.galrotia.laguanakmuslimoffline.audio.action.NEXT"; }
    boolean isStopped() { return true; }
    boolean isPaused() { return false; }
    boolean isPlaying() { return false; }
    boolean isStreaming() { return false; }
    boolean hasTrack() { return false; }
    int getDuration() { return -1; }
    int getCurrentPosition() { return -1; }
    void seekTo(int ms) { }
    String getNowPlayingText() { return ""; }
    AudioItem getCurrentItem() { return null; }
    PlaybackState getPlaybackState() { return PlaybackState.Stopped; }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
