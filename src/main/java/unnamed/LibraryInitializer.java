package unnamed;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Holds the keys of the safe. The database key is derived from the password and a random salt
 * kept in gate.data; while the safe is open the derived key is the session key, which the
 * database helper opens with. The password hint is kept in noise.data. Both files are in the
 * backup set, so a restored safe opens with the same password. FingerprintStore is this same
 * holder under its other name.
 */
public class LibraryInitializer {

    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    private static LibraryInitializer instance;

    private final Context context;
    private String sessionKey;
    private String password;

    private LibraryInitializer(Context context) {
        this.context = context;
    }

    /**
     * Creates the holder for the Application's context. A new Application (as each Robolectric
     * test makes) gets a new, locked holder.
     */
    public static synchronized void initialize(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new LibraryInitializer(appContext);
        }
    }

    public static synchronized LibraryInitializer getInstance() {
        if (instance == null) {
            throw new IllegalStateException("LibraryInitializer.initialize was not called");
        }
        return instance;
    }

    /**
     * Returns the database key for a password: PBKDF2 of the password with the salt of gate.data,
     * as hex text (so it can stand between quotes in `PRAGMA rekey`). The same password always
     * gives the same key; a blank password gives a non-empty key too. The salt is made on first
     * use.
     */
    public synchronized String deriveNewKey(String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), getSalt(), KEY_ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            StringBuilder sb = new StringBuilder();
            for (byte b : key) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to derive the database key", e);
        }
    }

    private byte[] getSalt() {
        File gate = BackupUtils.getGateDataFile(context);
        String salt = readFile(gate);
        if (salt == null || salt.isEmpty()) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            salt = sb.toString();
            writeFile(gate, salt);
        }
        return salt.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Keeps the password of the open safe for this session (fingerprint login encrypts it, and a
     * password change checks against it) and builds the lock database, keyed like the safe, when
     * it is missing. The lock database marks a safe that is keyed with the derived key.
     */
    public synchronized void storePassword(String password) {
        this.password = password;
        File lockDb = BackupUtils.getLockDbFile(context);
        if (!lockDb.exists()) {
            SQLiteDatabase.openOrCreateDatabase(lockDb.getPath(), deriveNewKey(password), null).close();
        }
    }

    /**
     * The password given to storePassword in this session, or null after close().
     */
    public synchronized String getPassword() {
        return password;
    }

    /**
     * Saves the password hint in noise.data (an empty file when there is no hint, so a backup
     * always carries it).
     */
    public synchronized void storeHint(String hint) {
        writeFile(BackupUtils.getNoiseDataFile(context), hint == null ? "" : hint);
    }

    /**
     * The key of the open safe; null or empty while the safe is locked.
     */
    public synchronized String getSessionKey() {
        return sessionKey;
    }

    public synchronized void setKey(String key) {
        this.sessionKey = key;
    }

    /**
     * Ends the session's hold on the password.
     */
    public synchronized void close() {
        password = null;
    }

    /**
     * The stored fingerprint logins: the encrypted password, when fingerprint login has one.
     */
    public List<String> getFingerprints() {
        String encoded = SettingsStore.getEncodedPassword(context);
        if (encoded == null || encoded.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(encoded);
    }

    /**
     * Reads a small text file; null when it does not exist or cannot be read.
     */
    static String readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("GunSafe", "Unable to read " + file.getName(), e);
            return null;
        }
    }

    static void writeFile(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + file.getName(), e);
        }
    }
}
