package com.galrotia.laguanakmuslimoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track that ships in the app's assets and hands them to the listener. A file
 * that the retriever can't read gives an item with empty fields, so that the dialog still shows
 * the playlist's data.
 */
class AssetFileLoadTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final TrackInfoTask.Listener listener;

    AssetFileLoadTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the first descriptor and closes it.
     */
    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return AudioItem.empty();
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfoLoaded(info);
    }
}
