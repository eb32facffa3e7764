package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Opens and closes an optional section of an editor form together with the soft keyboard.
 */
public class KeyboardUtil {

    /**
     * Closes the keyboard and hides the section.
     */
    public static void hideKeyboard(Activity activity, View section) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(section.getWindowToken(), 0);
        }
        section.setVisibility(View.GONE);
    }

    /**
     * Shows the section, puts the cursor in its first text field and opens the keyboard there.
     */
    public static void showKeyboard(Activity activity, View section) {
        section.setVisibility(View.VISIBLE);
        EditText field = findFirstField(section);
        if (field == null) {
            return;
        }
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void collapse(Activity activity, View section) {
        hideKeyboard(activity, section);
    }

    public static void expand(Activity activity, View section) {
        showKeyboard(activity, section);
    }

    private static EditText findFirstField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText field = findFirstField(group.getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
