/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android). This is a stand-in,
 * not the library: it opens the stand-in SQLiteDatabase of this package (plain SQLite through
 * android.database.sqlite, NOT ENCRYPTED) with the given key, keeping SQLCipher's key rule: the
 * file opens only with the key it was created or rekeyed with, otherwise an SQLiteException is
 * thrown. Only the members the app calls.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens one database file with a key, creating or upgrading its tables to the given version.
 */
public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    /**
     * Returns the open database. If it is already open, the key must be the one it was opened
     * with; otherwise the file is opened with the key, and onCreate or onUpgrade bring its tables
     * to the helper's version.
     *
     * @throws android.database.sqlite.SQLiteException when the key does not open the file
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            database.checkKey(password);
            return database;
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(name).getPath(), password, null);
        try {
            int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, current, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        database = db;
        return db;
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return getWritableDatabase(new String(password));
    }

    /**
     * The same open database as getWritableDatabase: SQLCipher opens one connection for both.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized SQLiteDatabase getReadableDatabase(char[] password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
