package com.galrotia.laguanakmuslimoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads what the track info dialog shows about a track in the background. The screen keeps the
 * running task so that it can cancel it with the progress dialog.
 *
 * @param <P> what the task reads: a url or an asset file descriptor
 * @param <R> what it hands to its listener on the main thread
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    interface Listener {
        void onTrackInfoLoaded(AudioItem info);
    }

    /**
     * The title, artist, album and year tags of the retriever's source. A tag that the file lacks
     * stays empty; the year falls back to the first four digits of the date tag, which is where
     * Vorbis files keep it.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem info = AudioItem.empty();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        if (info.year.length() == 0 && date.matches("\\d{4}.*")) {
            info.year = date.substring(0, 4);
        }
        return info;
    }

    /**
     * Frees the retriever's native resources once the tags are read or the source has failed.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
