package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the safe's password for fingerprint login and decrypts it after a recognised finger.
 * The ciphertext is kept in the preference "randomSeedForAds" and the IV in "photographyIndices"
 * (SettingsStore); the AES key is a random key in the app's no-backup folder, so the fingerprint
 * login does not travel with a backup to another device.
 */
public final class PasswordCodec {

    private static final String KEY_FILE = "fingerprint.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private PasswordCodec() {
    }

    /**
     * Encrypts the password and stores the ciphertext and IV in the preferences.
     */
    public static void encodePassword(String password, Context ctx) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(ctx, true));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            SettingsStore.setPasswordIv(ctx, cipher.getIV());
            SettingsStore.setEncodedPassword(ctx, Base64.encodeToString(encrypted, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt the password", e);
        }
    }

    /**
     * Decrypts the stored password; null when it cannot be decrypted (no key, no IV, or the data
     * were changed).
     */
    public static String decodePassword(String encoded, Context ctx) {
        try {
            byte[] iv = SettingsStore.getPasswordIv(ctx);
            SecretKey key = getKey(ctx, false);
            if (iv == null || key == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] decrypted = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Text that was not written by encodePassword does not decode.
            Log.w("GunSafe", "Unable to decode the fingerprint password", e);
            return null;
        }
    }

    /**
     * Removes the key, the ciphertext and the IV.
     */
    public static void clear(Context ctx) {
        new File(ctx.getNoBackupFilesDir(), KEY_FILE).delete();
        SettingsStore.setEncodedPassword(ctx, "");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("photographyIndices").apply();
    }

    private static SecretKey getKey(Context ctx, boolean create) {
        File file = new File(ctx.getNoBackupFilesDir(), KEY_FILE);
        String stored = LibraryInitializer.readFile(file);
        if (stored == null || stored.isEmpty()) {
            if (!create) {
                return null;
            }
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            stored = Base64.encodeToString(bytes, Base64.NO_WRAP);
            LibraryInitializer.writeFile(file, stored);
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
