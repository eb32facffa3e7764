package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the device screen in pixels.
 */
public class ScreenMetrics {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The longer side of the screen, so an image decoded at this size fills the screen in either
     * orientation.
     */
    public static int getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
