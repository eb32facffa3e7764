package unnamed;

import android.app.Dialog;
import android.util.Log;

/**
 * Dialog helpers.
 */
public class DialogHelper {

    /**
     * Dismisses the dialog. A dialog whose window is already gone (its activity finished) throws
     * IllegalArgumentException on dismiss; that is only logged.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ex) {
            Log.w("GunSafe", "Could not dismiss dialog.", ex);
        }
    }
}
