package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

/**
 * Fingerprint login: the sensor (FingerprintManager, API 23) and the encrypted password it unlocks
 * (PasswordCodec).
 */
public final class FingerprintUtils {

    private static CancellationSignal cancellationSignal;

    private FingerprintUtils() {
    }

    private static FingerprintManager getManager(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return ctx.getSystemService(FingerprintManager.class);
    }

    /**
     * True when the device has a fingerprint sensor; with requireEnrolled, at least one finger
     * must be enrolled too.
     */
    public static boolean isFingerprintAvailable(Context ctx, boolean requireEnrolled) {
        FingerprintManager manager = getManager(ctx);
        return manager != null && manager.isHardwareDetected()
                && (!requireEnrolled || manager.hasEnrolledFingerprints());
    }

    /**
     * Whether the fingerprint login setting is offered: the same question as
     * isFingerprintAvailable.
     */
    public static boolean isFingerprintLoginEnabled(Context ctx, boolean requireEnrolled) {
        return isFingerprintAvailable(ctx, requireEnrolled);
    }

    /**
     * Encrypts the password of the open session for fingerprint login. Runs after a password
     * login, which stored the password in LibraryInitializer.
     */
    public static void enableFingerprint(Activity activity) {
        String password = LibraryInitializer.getInstance().getPassword();
        if (password == null) {
            Toast.makeText(activity, "You must login with password to enable Fingerprint login.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        PasswordCodec.encodePassword(password, activity);
        Toast.makeText(activity, "Fingerprint login is now enabled.", Toast.LENGTH_LONG).show();
    }

    /**
     * Checks that fingerprint login can be used now (a sensor with an enrolled finger) and, if so,
     * encrypts the open session's password for it.
     */
    public static boolean canUseFingerprint(Activity activity) {
        if (!isFingerprintAvailable(activity, true)) {
            Toast.makeText(activity, "No fingerprint is enrolled on this device.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (LibraryInitializer.getInstance().getPassword() == null) {
            Toast.makeText(activity, "You must login with password to enable Fingerprint login.",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        enableFingerprint(activity);
        return true;
    }

    /**
     * Listens for a finger until stopListening; the callback hears the result.
     */
    public static synchronized void startListening(Activity activity, BaseFingerprintCallback callback) {
        FingerprintManager manager = getManager(activity);
        if (manager == null) {
            return;
        }
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, callback, null);
    }

    public static synchronized void stopListening(Activity activity) {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Removes the encrypted password and its key.
     */
    public static void clearFingerprintKey(Context ctx) {
        PasswordCodec.clear(ctx);
    }

    public static void disableFingerprintLogin(Activity activity) {
        clearFingerprintKey(activity);
        SettingsStore.setFingerprintLogin(activity, false);
    }
}
