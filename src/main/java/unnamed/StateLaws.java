package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Shows a state's gun laws: the state's "Gun laws in ..." encyclopedia page opens in the browser.
 */
public class StateLaws {

    public static String getStateLawsUrl(String state) {
        return "https://en.wikipedia.org/wiki/Gun_laws_in_" + Uri.encode(state.trim().replace(' ', '_'));
    }

    /**
     * Opens the page of the given state; with no state entered, the state is chosen first.
     */
    public static void showStateLaws(Activity activity, String state) {
        if (state == null || state.trim().isEmpty()) {
            chooseState(activity);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStateLawsUrl(state))));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No browser found to show the state laws.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the user pick a state from the permit states, then opens its page.
     */
    public static void chooseState(final Activity activity) {
        final String[] states = PermitRepository.getStateNames();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("View a State's Gun Laws");
        builder.setItems(states, (dialog, which) -> showStateLaws(activity, states[which]));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
        builder.show();
    }
}
