/*
 * Changes the password behind the encrypted databases. showChangePasswordDialog collects the old
 * password, new password and hint, then hands them to changePassword. changePassword accepts the
 * old password only if the key derived from it equals the current session key. It then rekeys the
 * main database and, if the file exists, the lock database, with a key derived from the new
 * password plus hint. Only after both succeed does it store the new key, hint and password, and
 * re-encrypt the fingerprint copy.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteException;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * Changing the safe's password (a blank new password is allowed, which disables it).
 */
public final class PasswordUtils {

    private PasswordUtils() {
    }

    public static void changePassword(Activity activity) {
        showChangePasswordDialog(activity);
    }

    /**
     * Asks for the old password, the new one and its hint. The old one must open the safe; the
     * database and the lock database are then rekeyed to the new one, and a fingerprint login is
     * renewed with it.
     */
    public static void showChangePasswordDialog(final Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText oldText = addField(layout, "Old password", true);
        final EditText newText = addField(layout, "New password (leave blank for none)", true);
        final EditText hintText = addField(layout, "Password hint", false);
        // The hint field starts with the current hint, and a null hint shows as blank.
        String hint = AppLockManager.getInstance().getHint(activity);
        hintText.setText(hint == null ? "" : hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Change Password");
        builder.setView(layout);
        // The dialog closes whatever the result; a rejected or failed change is reported only by
        // the toast that changePassword shows.
        builder.setPositiveButton("Change", (dialog, which) -> {
            if (changePassword(activity, oldText.getText().toString(), newText.getText().toString(),
                    hintText.getText().toString())) {
                Toast.makeText(activity, "Password changed.", Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private static EditText addField(LinearLayout layout, String hint, boolean password) {
        EditText field = new EditText(layout.getContext());
        field.setHint(hint);
        // The two password fields add the password variation so their text is masked; the hint
        // field stays plain text.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        layout.addView(field);
        return field;
    }

    /**
     * Rekeys the open safe from the old password to the new one. As at login, the hint follows
     * the typed password.
     */
    public static boolean changePassword(Activity activity, String oldPassword, String newPassword, String newHint) {
        LibraryInitializer keys = LibraryInitializer.getInstance();
        // The typed old password is joined to the value migrateLegacyPassword returns, the same
        // way the key is built at login, so a correct password reproduces the session key exactly.
        String oldKey = keys.deriveNewKey(oldPassword + AppLockManager.getInstance().migrateLegacyPassword(activity));
        if (!oldKey.equals(keys.getSessionKey())) {
            Toast.makeText(activity, "The old password is not correct.", Toast.LENGTH_LONG).show();
            return false;
        }
        // The new password and hint are concatenated into the key source, e.g. "abc" with hint
        // "pet" gives "abcpet".
        String fullPassword = newPassword + newHint;
        String newKey = keys.deriveNewKey(fullPassword);
        try {
            // If this rekey throws, the method returns before setKey, so the session key still
            // matches the unchanged database.
            DatabaseHelper.getInstance().getWritableDatabase().rawExecSQL("PRAGMA rekey = '" + newKey + "'");
            File lockDb = BackupUtils.getLockDbFile(activity);
            if (lockDb.exists()) {
                // The lock database is still keyed with the old key, so it must be opened with
                // oldKey before it can be rekeyed.
                SQLiteDatabase lock = SQLiteDatabase.openOrCreateDatabase(lockDb.getPath(), oldKey, null);
                lock.rawExecSQL("PRAGMA rekey = '" + newKey + "'");
                lock.close();
            }
        } catch (SQLiteException e) {
            Log.e("GunSafe", "Unable to change the password", e);
            Toast.makeText(activity, "Unable to change the password: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
        // The session key is replaced only after every rekey has succeeded, so later database
        // opens use the new key.
        keys.setKey(newKey);
        keys.storeHint(newHint);
        keys.storePassword(fullPassword);
        // The fingerprint ciphertext is renewed only while that login is enabled, so decrypting it
        // after a finger yields the new password.
        if (SettingsStore.isFingerprintLoginEnabled(activity)) {
            PasswordCodec.encodePassword(fullPassword, activity);
        }
        return true;
    }
}
