package com.galrotia.laguanakmuslimoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its url and hands them to the listener. A url that the
 * retriever can't read gives an item with empty fields, so that the dialog still shows the
 * playlist's data.
 */
class RemoteInfoTask extends TrackInfoTask<String, AudioItem> {
    private final TrackInfoTask.Listener listener;

    RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the first url. The retriever takes a url only with a header map, which may be empty.
     */
    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return AudioItem.empty();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfoLoaded(info);
    }
}
