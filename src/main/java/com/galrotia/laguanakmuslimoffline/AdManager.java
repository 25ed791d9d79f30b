package com.galrotia.laguanakmuslimoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this project: it shows no ads. The ad layout
 * stays empty and refresh does nothing.
 */
final class AdManager {
    private AdManager() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
