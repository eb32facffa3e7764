/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android). This is a stand-in,
 * not the library: SQLCipher's native code runs only on Android devices, so this class hands every
 * call to android.database.sqlite.SQLiteDatabase and DOES NOT ENCRYPT anything. It keeps SQLCipher's
 * key rule: a database created with a key opens only with that same key (a wrong or missing key
 * fails with an SQLiteException), `PRAGMA key` sets the key of a new database and checks it on an
 * old one, and `PRAGMA rekey` changes it. The key travels inside the database file: the table
 * sqlcipher_key_check holds a random salt and the SHA-256 hash of salt and key, checked on open.
 * Only the members the app calls.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An open database, keyed as SQLCipher would key it.
 */
public class SQLiteDatabase {

    /**
     * Builds cursors for queries. Kept for the helper's constructor; the stand-in ignores it.
     */
    public interface CursorFactory {
    }

    /** The table that carries the key check inside the database file. */
    static final String KEY_TABLE = "sqlcipher_key_check";

    private static final Pattern KEY_PRAGMA =
            Pattern.compile("^\\s*PRAGMA\\s+(key|rekey)\\s*=\\s*(['\"])(.*)\\2\\s*;?\\s*$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final android.database.sqlite.SQLiteDatabase db;
    private String key;
    // A rekey asked for inside a transaction is written when the outermost transaction ends, so
    // a rollback does not undo it (SQLCipher rewrites the whole file, outside any transaction).
    private String pendingRekey;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * SQLCipher loads its native libraries here. The stand-in has none to load.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the database file, creating it when it does not exist, and applies the key as
     * `PRAGMA key` would: a new database takes the key, an old one must match it. An empty or null
     * key opens only a database that has no key.
     *
     * @throws SQLiteException when the key does not match
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        SQLiteDatabase database = new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        try {
            database.applyKey(password == null ? "" : password);
        } catch (RuntimeException e) {
            database.db.close();
            throw e;
        }
        return database;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory);
    }

    /**
     * Checks the key against the one stored in the file, or sets it on a database that has no
     * data yet. Throws SQLiteException when the key does not open this database.
     */
    void applyKey(String password) {
        String[] stored = readKeyCheck();
        if (stored != null) {
            if (!hash(stored[0], password).equals(stored[1])) {
                throw new SQLiteException("file is not a database: wrong key");
            }
        } else if (!password.isEmpty()) {
            if (hasUserTables()) {
                // A database without a key is plain SQLite; a key cannot open it.
                throw new SQLiteException("file is not a database: it has no key");
            }
            writeKeyCheck(password);
        }
        key = password;
    }

    /**
     * Throws SQLiteException unless the given key is the one this database was opened with.
     */
    void checkKey(String password) {
        String candidate = password == null ? "" : password;
        if (!candidate.equals(key)) {
            throw new SQLiteException("file is not a database: wrong key");
        }
    }

    private String[] readKeyCheck() {
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{KEY_TABLE});
        try {
            if (!tables.moveToFirst()) {
                return null;
            }
        } finally {
            tables.close();
        }
        Cursor cursor = db.rawQuery("SELECT salt, hash FROM " + KEY_TABLE, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new String[]{cursor.getString(0), cursor.getString(1)};
        } finally {
            cursor.close();
        }
    }

    private boolean hasUserTables() {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the check for a new key; an empty key removes it (the database has no key then).
     */
    private void writeKeyCheck(String password) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (salt TEXT NOT NULL, hash TEXT NOT NULL)");
        db.execSQL("DELETE FROM " + KEY_TABLE);
        if (password.isEmpty()) {
            db.execSQL("DROP TABLE " + KEY_TABLE);
        } else {
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = toHex(saltBytes);
            db.execSQL("INSERT INTO " + KEY_TABLE + " (salt, hash) VALUES (?, ?)",
                    new Object[]{salt, hash(salt, password)});
        }
    }

    private void rekey(String password) {
        if (db.inTransaction()) {
            pendingRekey = password;
        } else {
            writeKeyCheck(password);
            key = password;
        }
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Runs `PRAGMA key` / `PRAGMA rekey` as SQLCipher would; returns false for any other statement.
     */
    private boolean handleKeyPragma(String sql) {
        Matcher matcher = KEY_PRAGMA.matcher(sql);
        if (!matcher.matches()) {
            return false;
        }
        String value = matcher.group(3);
        if ("key".equalsIgnoreCase(matcher.group(1))) {
            applyKey(value);
        } else {
            rekey(value);
        }
        return true;
    }

    public void execSQL(String sql) {
        if (!handleKeyPragma(sql)) {
            db.execSQL(sql);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /**
     * SQLCipher runs this statement without preparing it; the key pragmas go here.
     */
    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy,
                        String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
        if (pendingRekey != null && !db.inTransaction()) {
            String password = pendingRekey;
            pendingRekey = null;
            rekey(password);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
