package unnamed;

import android.app.Activity;

/**
 * Activity callback that ignores the activity
 */
public final class ActivityListener implements ActivityCallback {

    /**
     * Does nothing; for places where a callback is required but no action is wanted.
     */
    @Override
    public void onActivity(Activity activity) {}
}
