package com.galrotia.laguanakmuslimoffline;

import android.content.res.AssetFileDescriptor;

// STUB: to be written (issue 7)
class AssetFileLoadTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    AssetFileLoadTask(TrackInfoTask.Listener listener) { }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) { return null; }
}
