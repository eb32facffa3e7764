package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.Toast;

/**
 * The base of the login screen's fingerprint listener (FingerprintUtils.startListening). It tells
 * the user about errors, unrecognised fingers and sensor help; subclasses handle a success.
 */
@TargetApi(23)
public abstract class BaseFingerprintCallback extends FingerprintManager.AuthenticationCallback {

    public final Context context;

    public BaseFingerprintCallback(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Stopping the listener (FingerprintUtils.stopListening) ends with a cancel error.
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            Toast.makeText(context, "Fingerprint error: " + errString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, "Fingerprint not recognized.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        Toast.makeText(context, helpString, Toast.LENGTH_SHORT).show();
    }
}
