package com.galrotia.laguanakmuslimoffline;

// STUB: to be written (issue 7)
class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface Listener {
        void onMetadataLoaded(ShoutcastInfo info);
    }

    MetadataTask(Listener listener) { }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) { return ShoutcastInfo.empty(); }
}
