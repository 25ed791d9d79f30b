package com.galrotia.laguanakmuslimoffline;

import android.os.AsyncTask;

// STUB: to be written (issue 7)
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    interface Listener {
        void onTrackInfoLoaded(AudioItem info);
    }
}
