package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.Intent;

// STUB: to be written
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
