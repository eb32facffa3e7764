/*
 * Keeps a start count in the default shared preferences and shows the rate dialog when the count
 * is a multiple of ten. Rate Now and No Thanks both set rate_app_done, which ends all later
 * counting and prompting. Later sets nothing, so the count goes on and the dialog comes back ten
 * starts on.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Asks the user to rate the app after some use: on every tenth start of the main screen, until
 * the user rates it or declines for good.
 */
public final class RateAppDialog {

    private static final int STARTS_BETWEEN_PROMPTS = 10;

    private RateAppDialog() {
    }

    public static void show(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("rate_app_done", false)) {
            return;
        }
        // The count is saved before the check, so starts 10, 20 and 30 prompt. For example, a
        // stored 9 becomes 10, 10 % 10 is 0, and the dialog shows.
        int starts = prefs.getInt("rate_app_starts", 0) + 1;
        prefs.edit().putInt("rate_app_starts", starts).apply();
        if (starts % STARTS_BETWEEN_PROMPTS != 0) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate Gun Safe")
                .setMessage("If you find Gun Safe useful, please take a moment to rate it.")
                .setPositiveButton("Rate Now", (dialog, which) -> {
                    // The flag is set before the store is opened, so the prompts stop even when no
                    // store app is found.
                    prefs.edit().putBoolean("rate_app_done", true).apply();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName()));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // This is thrown when no installed app handles the market scheme.
                        Toast.makeText(activity, "No app store found.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No Thanks",
                        (dialog, which) -> prefs.edit().putBoolean("rate_app_done", true).apply())
                .show();
    }
}
