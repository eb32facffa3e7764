/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.Utils (the library is not served
 * here): only the unit conversion the other stand-in classes use.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {

    private Utils() {
    }

    /**
     * Density-independent pixels to pixels, by the screen density of the system.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
