package unnamed;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.taltedor.firearmenator.NewEditAmmoActivity;

/**
 * The dialog behind the "Custom" entry of the ammo editor's step size spinner.
 */
public class CountByDialogs {

    /**
     * Asks for a step size. A number above zero is added to the spinner's options and selected.
     * Cancel, or no usable number, selects the first option again, so "Custom" never stays
     * selected as a step size.
     */
    public static void showCustomCountByDialog(final NewEditAmmoActivity activity) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Count By");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Custom Count");
        builder.setMessage("Enter the number of rounds to add or remove at a time");
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            int countBy = 0;
            try {
                countBy = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException nfe) {
                countBy = 0;
            }
            if (countBy > 0) {
                AmmoStore.getInstance().setCountBy(countBy);
                activity.populateIncrementSizes();
                activity.selectIncrementSize(String.valueOf(countBy));
            } else {
                selectFirstOption(activity);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> selectFirstOption(activity));
        builder.setOnCancelListener(dialog -> selectFirstOption(activity));
        builder.create().show();
    }

    public static void selectFirstOption(NewEditAmmoActivity activity) {
        activity.selectIncrementSize(AmmoStore.getInstance().getCountByOptions()[0]);
    }
}
