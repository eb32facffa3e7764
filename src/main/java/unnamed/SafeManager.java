package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltedor.firearmenator.LoginActivity;

import java.io.File;

/**
 * The safe's files on disk (database, lock database, upgrade marks) and the login screen's
 * create-safe and forgot-password dialogs.
 */
public final class SafeManager {

    private SafeManager() {
    }

    public static boolean hasDatabase(Context ctx) {
        return BackupUtils.getGunsDbFile(ctx).exists();
    }

    public static boolean hasLockDatabase(Context ctx) {
        return BackupUtils.getLockDbFile(ctx).exists();
    }

    /**
     * True while a safe has not been through the upgrade to the current standard: its marks
     * CUF1.mt (cipher) and RECUF1.mt (database) are missing.
     */
    public static boolean needsCipherUpgrade(Context ctx) {
        return hasDatabase(ctx)
                && !(BackupUtils.getCufFile(ctx).exists() && BackupUtils.getRecufFile(ctx).exists());
    }

    public static void markCipherUpgraded(Context ctx) {
        LibraryInitializer.writeFile(BackupUtils.getCufFile(ctx), String.valueOf(System.currentTimeMillis()));
    }

    public static void markDatabaseUpgraded(Context ctx) {
        LibraryInitializer.writeFile(BackupUtils.getRecufFile(ctx), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Asks for the new safe's password (blank allowed) and hint, creates the database keyed with
     * them and the lock data, then logs in with that password.
     */
    public static AlertDialog showCreateSafeDialog(final LoginActivity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText passwordText = new EditText(activity);
        passwordText.setHint("Password (leave blank for none)");
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordText);
        final EditText hintText = new EditText(activity);
        hintText.setHint("Password hint");
        hintText.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(hintText);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Create New Safe");
        builder.setMessage("Enter the password for your new safe and a hint to remind you of it.");
        builder.setView(layout);
        builder.setPositiveButton("Create", (dialog, which) -> {
            String password = passwordText.getText().toString();
            if (createSafe(activity, password, hintText.getText().toString())) {
                activity.updateLoginState();
                activity.fillAndOpen(password);
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.show();
    }

    /**
     * Creates the database keyed with the password and hint (the hint follows the typed
     * password, as at login), the lock database and the upgrade marks. A create that fails puts
     * the earlier hint back, so an existing safe still opens with its own key.
     */
    private static boolean createSafe(Context ctx, String password, String hint) {
        String earlierHint = AppLockManager.getInstance().getHint(ctx);
        try {
            LibraryInitializer.getInstance().storeHint(hint);
            String fullPassword = password + AppLockManager.getInstance().migrateLegacyPassword(ctx);
            DatabaseHelper.getInstance().getWritableDatabase(LibraryInitializer.getInstance().deriveNewKey(fullPassword));
            DatabaseHelper.getInstance().close();
            LibraryInitializer.getInstance().storePassword(fullPassword);
            markCipherUpgraded(ctx);
            markDatabaseUpgraded(ctx);
            return true;
        } catch (RuntimeException e) {
            LibraryInitializer.getInstance().storeHint(earlierHint);
            Log.e("GunSafe", "Unable to create the safe", e);
            Toast.makeText(ctx, "Unable to create the safe: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Explains that passwords cannot be recovered and offers to restore an exported safe (from a
     * file or from Drive) or to start a new safe.
     */
    public static void showForgotPasswordHelp(final LoginActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Forgot Password");
        builder.setMessage("Passwords are not recoverable, so this option will let you restore from a "
                + "previously exported version or create a new safe.");
        builder.setPositiveButton("Restore From File", (dialog, which) -> activity.openImportActivity());
        builder.setNeutralButton("Restore From Drive", (dialog, which) -> activity.openDriveImport());
        builder.setNegativeButton("New Safe", (dialog, which) -> confirmNewSafe(activity));
        builder.show();
    }

    private static void confirmNewSafe(final LoginActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Create New Safe");
        builder.setMessage("This deletes the current safe and everything in it. This cannot be undone.");
        builder.setPositiveButton("Delete And Create", (dialog, which) -> {
            deleteSafe(activity);
            activity.updateLoginState();
            activity.dialog = showCreateSafeDialog(activity);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Removes the safe: database, lock database, hint, upgrade marks and the fingerprint login.
     */
    private static void deleteSafe(Context ctx) {
        AppLockManager.getInstance().closeDatabases(ctx);
        ctx.deleteDatabase(BackupUtils.getGunsDbFile(ctx).getName());
        ctx.deleteDatabase(BackupUtils.getLockDbFile(ctx).getName());
        for (File file : new File[]{BackupUtils.getNoiseDataFile(ctx), BackupUtils.getCufFile(ctx),
                BackupUtils.getRecufFile(ctx)}) {
            file.delete();
        }
        FingerprintUtils.clearFingerprintKey(ctx);
        SettingsStore.setFingerprintLogin(ctx, false);
    }
}
