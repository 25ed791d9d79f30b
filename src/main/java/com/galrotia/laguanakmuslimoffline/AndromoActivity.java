package com.galrotia.laguanakmuslimoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: the subclass sets its layout in setContentView(), and the
 * layout's toolbar becomes the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen in the app to go up to.
     */
    public static class ReachabilityChecker {
        /**
         * True when the activity's parent classes name another activity of this app.
         *
         * @param navigationStyle the app's navigation style, which doesn't change the answer
         */
        public boolean isReachable(Context context, String navigationStyle) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            AndromoActivity activity = (AndromoActivity) context;
            PackageManager packageManager = context.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                String className = context.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        packageManager.getActivityInfo(new ComponentName(context, className), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names (without the package) of the screens that this one belongs to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's colours, -1 for a colour that there isn't.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
    }

    /**
     * Called when an ad may be loaded late; the app shows no ads (see AdManager).
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Hands the toolbar's colour on once the subclass's onCreate has built its views. There is no
     * darker swatch: primaryColorDark is -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable background = (toolbar != null) ? toolbar.getBackground() : null;
        int primaryColor = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
        onToolbarSwatchReady(primaryColor, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The subclass has inflated its own items; the base adds none.
     *
     * @param withCommonItems whether the subclass asks for the base's items
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
