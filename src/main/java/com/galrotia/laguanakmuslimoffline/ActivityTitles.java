package com.galrotia.laguanakmuslimoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's activities, by their index in activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity named at classIndex; the app's name for an index that names none
     * (-1).
     */
    static CharSequence getTitle(Context context, int classIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (classIndex >= 0 && classIndex < classes.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[classIndex]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: the app's name is used
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager);
    }
}
