package com.galrotia.laguanakmuslimoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its play order (sequential or shuffled) and its repeat
 * mode. The screen and AudioService share it; the playlist manager saves, loads and rebuilds it.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum OriginType { AUTOMATIC }

    /**
     * MANUAL: the user asks for the next track. COMPLETED: the current track played to its end.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The assets folder that holds the tracks that ship with the app.
     */
    static final String AUDIO_FOLDER = "audio";

    String playlistId;
    String key;
    String sourceUri;
    String className;
    String title;
    String description;
    String type;
    String trackType;
    String audioFolder = AUDIO_FOLDER;
    OriginType originType = OriginType.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    List<AudioItem> items = new ArrayList<AudioItem>();
    List<Integer> shuffleOrder = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that a PlaylistFile has loaded.
     */
    Playlist(PlaylistFile file, Context context) {
        JSONObject data = file.data;
        playlistId = data.optString("playlistId", null);
        key = data.optString("key", null);
        sourceUri = data.optString("sourceUri", null);
        className = data.optString("className", null);
        title = data.optString("title", null);
        description = data.optString("description", null);
        type = data.optString("type", null);
        trackType = data.optString("trackType", null);
        audioFolder = data.optString("audioFolder", AUDIO_FOLDER);
        originType = OriginType.valueOf(data.optString("originType", OriginType.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
        playbackState = AudioService.PlaybackState.valueOf(
                data.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
        JSONArray list = data.optJSONArray("items");
        for (int n = 0; list != null && n < list.length(); n++) {
            JSONObject json = list.optJSONObject(n);
            AudioItem item = new AudioItem();
            item.title = json.optString("title");
            item.description = json.optString("description");
            item.url = json.optString("url");
            item.artist = json.optString("artist");
            item.album = json.optString("album");
            item.year = json.optString("year");
            item.type = AudioItem.Type.valueOf(json.optString("type", AudioItem.Type.ASSET.name()));
            items.add(item);
        }
        JSONArray order = data.optJSONArray("shuffleOrder");
        for (int n = 0; order != null && n < order.length(); n++) {
            shuffleOrder.add(order.optInt(n));
        }
        setCurrentIndex(data.optInt("currentIndex", -1));
    }

    /**
     * Every list of this app is kept through its playlist manager: the saved file is asked for
     * first (LOAD), and the manager rebuilds it from the resources (EXPAND) when there is no
     * fresh one. So the answer is yes from the first start, before any file exists.
     */
    static boolean hasSavedPlaylist(Context context) {
        return true;
    }

    /**
     * The lists are shared objects in one process, so there is nothing to bring in step.
     */
    static void sync() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String sourceAt(int index) {
        AudioItem item = itemAt(index);
        return (item != null) ? item.url : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Whether other is the same list (the same id), in whatever version: loaded, expanded or
     * played by the service.
     */
    boolean matches(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * A new play order of all the indices.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int n = 0; n < items.size(); n++) {
            order.add(n);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. A track that COMPLETED in ONE_TRACK mode stays
     * current; past the last track ALL_TRACKS wraps to the first, and the other modes stay at the
     * end.
     *
     * @return false at the end of the list (nothing follows), true when a track follows
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last
     * and the other modes stay at the first.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * The index of the track at a position of the play order.
     */
    int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Builds a list from the four string arrays of a playlist: files (asset names or urls),
     * titles, descriptions and type words.
     */
    static class Builder {
        enum BuilderSource { RESOURCES }

        String key;
        String sourceUri;
        String className;
        String type;
        String title;
        String description;
        String trackType;
        OriginType originType = OriginType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        BuilderSource source;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        Builder(Context context) {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int n = 0; n < files.length; n++) {
                AudioItem item = new AudioItem();
                item.url = files[n];
                item.title = at(titles, n);
                item.description = at(descriptions, n);
                item.type = AudioItem.Type.fromWord(at(types, n));
                tracks.add(item);
            }
            return this;
        }

        private static String at(String[] values, int n) {
            return (values != null && n < values.length) ? values[n] : "";
        }

        /**
         * The list's id is its key.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.playlistId = key;
            playlist.sourceUri = sourceUri;
            playlist.className = className;
            playlist.type = type;
            playlist.title = title;
            playlist.description = description;
            playlist.trackType = trackType;
            playlist.originType = originType;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Rebuilds a list from its resources for the playlist manager's EXPAND; the manager may
     * cancel it from another thread.
     */
    static class PlaylistExpander extends Builder {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;

        PlaylistExpander(String playlistId, String sourceUri) {
            super(null);
            this.key = playlistId;
            this.sourceUri = sourceUri;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        @Override
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            super.setTracks(files, titles, descriptions, types);
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }
    }

    /**
     * A playlist file in the app's files: JSON with the time it was written. A PlaylistFile()
     * loads one, a PlaylistFile(playlist) saves that playlist.
     */
    static class PlaylistFile {
        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile State state;
        /**
         * When the file was written, in System.currentTimeMillis() ms.
         */
        long timestamp;
        private final Playlist playlist;
        private JSONObject data;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is not a playlist file
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                for (int count; state == State.LOADING && (count = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            if (state != State.LOADING) {
                return;
            }
            try {
                data = new JSONObject(text.toString());
                timestamp = data.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        boolean isLoaded() {
            return state == State.DONE && data != null;
        }

        void saveTo(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlistId", playlist.playlistId);
                json.put("key", playlist.key);
                json.put("sourceUri", playlist.sourceUri);
                json.put("className", playlist.className);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("type", playlist.type);
                json.put("trackType", playlist.trackType);
                json.put("audioFolder", playlist.audioFolder);
                json.put("originType", playlist.originType.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playbackState", playlist.playbackState.name());
                json.put("currentIndex", playlist.currentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("url", item.url);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
