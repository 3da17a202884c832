package com.zaldenex;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Display settings and sizes.
 */
public class DisplayUtils {

    /**
     * Key of the user setting, in the default shared preferences, that turns the automatic column
     * count on or off.
     */
    static final String AUTO_COLUMN_COUNT_KEY = "auto_column_count";

    /**
     * Whether grids pick their column count from their width; on unless set off.
     *
     * @param context A Context.
     * @return True if enabled.
     */
    public static boolean isAutoColumnCountEnabled(Context context) {
        // True when the user has never set it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTO_COLUMN_COUNT_KEY, true);
    }

    /**
     * The width, in pixels, for which a requested column count is right: the display's smaller
     * side.
     *
     * @param context A Context.
     * @return Width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side gives the same width in portrait and landscape: 1080×1920 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
