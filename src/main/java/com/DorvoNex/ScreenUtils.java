/*
 * Reads two facts about the screen from the resources: whether its size class is large, and its
 * shorter side in pixels.
 */
package com.DorvoNex;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Figures of the device's screen.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Whether the screen is of the large or extra-large size class (a tablet). */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; LARGE and XLARGE are the values at or above LARGE, so
        // both count.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width in pixels that content has when the screen is held upright: its shorter side. */
    public static int getContentScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
