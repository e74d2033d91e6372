package com.torbelio.chebadjel;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A tablet's smallest screen width is 600dp or more.
     */
    static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a tablet stays a tablet in
        // either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in portrait, that is its shorter side, in pixels.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side does not change with rotation: 1920x1080 and 1080x1920 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
