package com.elbedor.app;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Display settings of the track grid.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the settings ask the grid to fit its column count to its width.
     */
    static boolean useDynamicColumns(Context context) {

        // Off when the setting was never stored, so a fresh install keeps a fixed column count.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dynamic_columns", false);
    }

    /**
     * The width, in pixels, that the grid's column count setting is meant for.
     */
    static int getReferenceWidth(Context context) {

        // Rounded to whole pixels for the current screen density.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
