/*
 * Declares a single callback that receives a new bounds rectangle.
 */
package unnamed;

import android.graphics.Rect;

public interface BoundsListener {
    void onBoundsChanged(Rect newValue);
}
