package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * The lock of the safe: opens the database for a password, keeps track of the session, the idle
 * time after which the open screens log off, and the free-build flag (test mode).
 */
public class AppLockManager {

    /**
     * The outcome of tryOpenDatabase; errorMessage is shown when success is false.
     */
    public static class OpenResult {
        public boolean success;
        public String errorMessage;

        public OpenResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    /** The hint file of older versions, moved into noise.data by migrateHintFiles. */
    private static final String LEGACY_HINT_FILE = "hint.txt";

    /** The database name of older versions, keyed with the raw password. */
    private static final String LEGACY_DATABASE = "guns_db";

    private static AppLockManager instance;

    private static boolean testMode;
    private static volatile long lastActivity = System.currentTimeMillis();
    private static volatile long timeoutMillis = 5 * 60 * 1000L;
    private static int holds;

    private boolean pendingLogout;

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    /**
     * True in the free build: it limits the lists, shows the upgrade offers and picks the free
     * build's classes and file provider.
     */
    public static void setTestMode(boolean mode) {
        testMode = mode;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isFreeVersion() {
        return isTestMode();
    }

    /**
     * Records user activity now; the idle log-off waits a full timeout from the last activity.
     */
    public static void markActive() {
        lastActivity = System.currentTimeMillis();
    }

    public static void notifyPaused() {
        markActive();
    }

    /**
     * True when there was activity within the last timeout, or while a long job holds the lock
     * open (lock()/unlock()).
     */
    public static synchronized boolean hasRecentActivity() {
        return holds > 0 || System.currentTimeMillis() - lastActivity < timeoutMillis;
    }

    public static long getTimeoutMillis() {
        return timeoutMillis;
    }

    public static long getAutoLogOffDelay() {
        return getTimeoutMillis();
    }

    public static void setTimeoutSeconds(int seconds) {
        timeoutMillis = seconds * 1000L;
    }

    /**
     * Holds the session open while a long job runs (export, optimize, import); pair with unlock().
     */
    public static synchronized void lock() {
        holds++;
    }

    public static synchronized void unlock() {
        if (holds > 0) {
            holds--;
        }
        markActive();
    }

    /**
     * Opens the safe's database with the key derived from the password and starts the session.
     * A wrong password, or no safe at all, gives a result with success false.
     */
    public OpenResult tryOpenDatabase(Context ctx, String password) {
        if (password == null) {
            return new OpenResult(false, "Unable to determine password.");
        }
        if (!SafeManager.hasDatabase(ctx)) {
            return new OpenResult(false, "No safe found. Create a new safe first.");
        }
        String key = LibraryInitializer.getInstance().deriveNewKey(password);
        try {
            DatabaseHelper.getInstance().getWritableDatabase(key);
        } catch (SQLiteException e) {
            Log.i("GunSafe", "Database did not open: " + e.getMessage());
            return new OpenResult(false, "Incorrect Password");
        }
        LibraryInitializer.getInstance().setKey(key);
        synchronized (this) {
            pendingLogout = false;
        }
        markActive();
        return new OpenResult(true, null);
    }

    /**
     * Closes the open database connections. The session stays: the helper reopens with the
     * session key while it is valid.
     */
    public void closeDatabases(Context ctx) {
        DatabaseHelper.getInstance().close();
    }

    /**
     * Ends the session: the key is dropped and the database closed. The next login screen does not
     * open a blank-password safe by itself (consumePendingLogout).
     */
    public void forceLogout() {
        LibraryInitializer.getInstance().setKey(null);
        LibraryInitializer.getInstance().close();
        DatabaseHelper.getInstance().close();
        synchronized (this) {
            pendingLogout = true;
        }
    }

    /**
     * True once after forceLogout.
     */
    public synchronized boolean consumePendingLogout() {
        boolean pending = pendingLogout;
        pendingLogout = false;
        return pending;
    }

    public boolean isSessionValid(Context ctx) {
        String key = LibraryInitializer.getInstance().getSessionKey();
        return key != null && !key.isEmpty();
    }

    public boolean isSessionExpired() {
        return !isSessionValid(null);
    }

    public boolean checkSessionValid(Activity activity) {
        return isSessionValid(activity);
    }

    /**
     * Checks the session for a screen of the safe; without one the screen is closed, which
     * leads back to the login screen.
     */
    public boolean checkLogin(Activity activity) {
        if (isSessionValid(activity)) {
            return true;
        }
        if (activity != null) {
            activity.finish();
        }
        return false;
    }

    public boolean verifyAccess(Activity activity) {
        return checkLogin(activity);
    }

    public boolean checkAccess(Activity activity) {
        return checkLogin(activity);
    }

    /**
     * The password hint, or null when none is stored.
     */
    public String getHint(Context ctx) {
        String hint = LibraryInitializer.readFile(BackupUtils.getNoiseDataFile(ctx));
        return hint == null || hint.isEmpty() ? null : hint;
    }

    /**
     * The text that follows the typed password: the stored hint, or "" when there is none.
     * The safe's key is derived from the typed password followed by this text, and the login
     * stores it back as the hint.
     */
    public String migrateLegacyPassword(Context ctx) {
        String hint = getHint(ctx);
        return hint == null ? "" : hint;
    }

    /**
     * The name under which the given data file (gate.data, noise.data) is kept in the files
     * folder.
     */
    public String findFileName(Context ctx, String baseName) {
        return baseName;
    }

    public boolean hasHintFiles(Context ctx) {
        return new File(ctx.getFilesDir(), LEGACY_HINT_FILE).exists();
    }

    /**
     * Moves the hint of an older version into noise.data.
     */
    public void migrateHintFiles(Context ctx) {
        File legacy = new File(ctx.getFilesDir(), LEGACY_HINT_FILE);
        String hint = LibraryInitializer.readFile(legacy);
        if (hint != null) {
            LibraryInitializer.getInstance().storeHint(hint);
        }
        legacy.delete();
    }

    public boolean hasLegacyFiles(Context ctx) {
        return ctx.getDatabasePath(LEGACY_DATABASE).exists() && !SafeManager.hasDatabase(ctx);
    }

    /**
     * Moves the database of an older version, keyed with the raw password, to the current name.
     * It has no lock database, so the next login rekeys it to the derived key (RekeyTask).
     */
    public void upgradeCipherSuite(Context ctx) {
        File legacy = ctx.getDatabasePath(LEGACY_DATABASE);
        if (!legacy.renameTo(BackupUtils.getGunsDbFile(ctx))) {
            Log.e("GunSafe", "Unable to move the older database");
        }
    }
}
