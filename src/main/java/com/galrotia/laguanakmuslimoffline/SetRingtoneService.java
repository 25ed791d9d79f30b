package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.Intent;

// STUB: to be written
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
