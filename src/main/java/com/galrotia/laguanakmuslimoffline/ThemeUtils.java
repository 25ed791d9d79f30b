package com.galrotia.laguanakmuslimoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from the app's themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that a theme attribute holds, or 0 when the theme doesn't set it.
     */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId);
        }
        return value.data;
    }

    /**
     * The resource id that a theme attribute names, or 0.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour that views themed with themeResId stand on: its colorPrimary, which the toolbar
     * shows.
     */
    static int getThemeColor(Context context, int themeResId) {
        return getColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * A light colour for a dark one and a dark colour for a light one, for icons and text on it.
     */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? 0xdf000000 : 0xdfffffff;
    }

    /**
     * The colour halfway between the two, channel by channel.
     */
    static int blendColor(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
