package com.taltedor.firearmenator.free.activityhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * The free build's upgrade offer: the full version of Gun Safe is a separate app in the app store.
 */
public class UpgradeHelper {

    /** The package of the full version. */
    public static final String PAID_PACKAGE = "com.taltedor.firearmenator";

    /**
     * Runs the blocked action only when the store says the full version has been paid for;
     * otherwise offers the upgrade, whose button opens the full version in the app store. callback
     * may be null.
     */
    public static void showUpgradeOffer(final Activity activity, Runnable callback) {
        if (AppStore.hasPaid(activity, PAID_PACKAGE)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        trackAction(activity, "upgrade", "offer_shown");
        new AlertDialog.Builder(activity)
                .setTitle("Upgrade to Gun Safe")
                .setMessage("The free version of Gun Safe holds up to five items in each list and two "
                        + "photos per item, and shows ads. The full version has no limits and no ads, "
                        + "and can import and restore databases.")
                .setPositiveButton("Upgrade", (dialog, which) -> openStore(activity))
                .setNegativeButton("Not Now", null)
                .show();
    }

    private static void openStore(Activity activity) {
        trackAction(activity, "upgrade", "open_store");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PAID_PACKAGE));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app store found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records a user action. There is no tracking service in this build, so it is only logged.
     */
    public static void trackAction(Context ctx, String category, String action) {
        Log.i("GunSafeFree", "Track: " + category + " / " + action);
    }
}
