package com.galrotia.laguanakmuslimoffline;

// STUB: to be written (issue 7)
class RemoteInfoTask extends TrackInfoTask<String, AudioItem> {
    RemoteInfoTask(TrackInfoTask.Listener listener) { }

    @Override
    protected AudioItem doInBackground(String... urls) { return null; }
}
