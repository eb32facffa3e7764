/*
 * Keeps an alert dialog's positive button enabled only while the watched text parses as a float,
 * checking again after every edit.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Text watchers shared by the dialogs.
 */
public class TextWatchers {

    /**
     * Enables a dialog's positive button only while the watched text holds a number.
     */
    public static class DialogTextWatcher implements TextWatcher {

        public final AlertDialog dialog;

        public DialogTextWatcher(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean isNumber;
            try {
                // Float.parseFloat accepts text such as "2.5", "-3" or "1e3" and throws on empty
                // text, so clearing the field disables the button.
                Float.parseFloat(editable.toString());
                isNumber = true;
            } catch (NumberFormatException nfe) {
                isNumber = false;
            }
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // getButton returns null until the dialog has been shown, so an edit made before that
            // changes nothing instead of failing.
            if (button != null) {
                button.setEnabled(isNumber);
            }
        }
    }
}
