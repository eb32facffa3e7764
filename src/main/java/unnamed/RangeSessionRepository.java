package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database access for range sessions (table range_sessions). The targets of a session are kept by
 * TargetManager.
 */
public class RangeSessionRepository {

    /**
     * Each constant's clause is the ORDER BY of getSessionIds. DB_ORDER sorts by rowid, the order
     * the rows were entered. DATE puts the newest first. Stored by ordinal in the settings.
     */
    public enum SortOrder implements OrderOption {
        DB_ORDER("rowid"),
        NAME("name COLLATE NOCASE ASC ,date DESC"),
        OLDEST("date ASC ,name COLLATE NOCASE ASC"),
        DATE("date DESC ,name COLLATE NOCASE ASC");

        public final String sqlClause;

        private SortOrder(String sqlClause) {
            this.sqlClause = sqlClause;
        }
    }

    private static final String TABLE_SESSIONS = "range_sessions";

    private static final String ID = "_id";
    private static final String NAME = "name";
    private static final String DATE = "date";
    private static final String NOTES = "notes";
    private static final String INITIAL_CREATE = "initial_create";
    private static final String LAST_UPDATE = "last_update";

    public static RangeSessionRepository instance = null;

    public static synchronized RangeSessionRepository getInstance() {
        if (instance == null) {
            instance = new RangeSessionRepository();
        }
        return instance;
    }

    /**
     * The date and both timestamps are milliseconds.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + TABLE_SESSIONS
                + " (_id TEXT PRIMARY KEY , name TEXT, date INTEGER, notes TEXT, initial_create INTEGER, last_update INTEGER"
        + ");");
    }

    /**
     * A database made before this table existed gets it here.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_SESSIONS
                + " (_id TEXT PRIMARY KEY , name TEXT, date INTEGER, notes TEXT, initial_create INTEGER, last_update INTEGER"
        + ");");
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public RangeSessionRecord getSession(String id) {
        Cursor c;
        try {
            c = DatabaseHelper.getInstance().getReadableDatabase()
                    .query(TABLE_SESSIONS, null, ID + " = ?", new String[] { id }, null, null, null, null);
        } catch (Exception e) {
            Log.d("GunSafe", "Could not query readable database.", e);
            return null;
        }

        RangeSessionRecord session = null;
        if (c.moveToFirst()) {
            session = new RangeSessionRecord();
            session.setId(c.getString(c.getColumnIndexOrThrow(ID)));
            session.setName(c.getString(c.getColumnIndexOrThrow(NAME)));
            session.setDate(c.getLong(c.getColumnIndexOrThrow(DATE)));
            session.setNotes(c.getString(c.getColumnIndexOrThrow(NOTES)));
            session.setInitialCreate(c.getLong(c.getColumnIndexOrThrow(INITIAL_CREATE)));
            session.setLastUpdate(c.getLong(c.getColumnIndexOrThrow(LAST_UPDATE)));
        }
        c.close();

        return session;
    }

    /**
     * Inserts the session, or updates it when a row with its id exists. last_update becomes now,
     * and on insert initial_create too.
     */
    public void saveSession(RangeSessionRecord session) {
        boolean exists = getSession(session.getId()) != null;
        long now = System.currentTimeMillis();
        session.setLastUpdate(now);
        if (!exists) {
            session.setInitialCreate(now);
        }

        ContentValues values = new ContentValues();
        values.put(ID, session.getId());
        values.put(NAME, session.getName());
        values.put(DATE, session.getDate());
        values.put(NOTES, session.getNotes());
        values.put(INITIAL_CREATE, session.getInitialCreate());
        values.put(LAST_UPDATE, session.getLastUpdate());

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            if (exists) {
                db.update(TABLE_SESSIONS, values, ID + " = ?", new String[] { session.getId() });
            } else {
                db.insert(TABLE_SESSIONS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the session and its targets with their pictures.
     */
    public void deleteSession(String id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_SESSIONS, ID + " = ?", new String[] { id });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        TargetManager.getInstance().deleteTargetsByRange(id);
    }

    /**
     * Stores a copy of the session under a new id, its name prefixed with "Copy of". The targets
     * stay with the original, so their rounds are not charged to guns and ammunition again.
     */
    public void duplicateSession(String id) {
        RangeSessionRecord session = getSession(id);
        if (session == null) {
            return;
        }
        session.setName("Copy of " + session.getName());
        session.setId(UUID.randomUUID().toString());
        saveSession(session);
    }

    /**
     * Ids in the sort order's order; descending turns the whole list around.
     */
    public List<String> getSessionIds(SortOrder sortOrder, boolean descending) {
        List<String> ids = new ArrayList<String>();
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query(TABLE_SESSIONS, new String[] { ID }, null, null, null, null, sortOrder.sqlClause, null);
        while (c.moveToNext()) {
            if (descending) {
                ids.add(0, c.getString(0));
            } else {
                ids.add(c.getString(0));
            }
        }
        c.close();
        return ids;
    }

    public List<RangeSessionRecord> getAll() {
        List<RangeSessionRecord> sessions = new ArrayList<RangeSessionRecord>();
        for (String id : getSessionIds(SortOrder.DB_ORDER, false)) {
            sessions.add(getSession(id));
        }
        return sessions;
    }
}
