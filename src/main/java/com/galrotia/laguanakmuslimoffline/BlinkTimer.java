package com.galrotia.laguanakmuslimoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every blinkDelay ms while running: blinkRunnable runs it and posts itself again.
 * The owner posts blinkRunnable on target to start, and removes it to stop.
 */
class BlinkTimer {
    final Handler target = new Handler(Looper.getMainLooper());
    long blinkDelay = 500;
    boolean running;
    final Runnable blinkRunnable;

    BlinkTimer(final Runnable toggle) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    toggle.run();
                    target.postDelayed(this, blinkDelay);
                }
            }
        };
    }
}
