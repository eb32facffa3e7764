/*
 * Shows a confirmation dialog whose Delete button calls the given list's deleteAll; nothing is
 * deleted until the user taps it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.taltedor.firearmenator.free.R;

/**
 * Confirms and runs "Delete All Items" on the shown list.
 */
public class DeleteAllHelper {

    public static void confirmDeleteAll(Activity activity, final DeletableList list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm_delete);
        builder.setMessage(R.string.sure_you_want_to_delete);
        builder.setPositiveButton(R.string.delete, (dialog, which) -> list.deleteAll());
        // The empty listener only adds a Cancel button that closes the dialog.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {});
        builder.show();
    }
}
