package com.galrotia.laguanakmuslimoffline;

import android.os.AsyncTask;

// STUB: to be written (issue 9)
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean result);
    }

    FileDeleteTask(DeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
