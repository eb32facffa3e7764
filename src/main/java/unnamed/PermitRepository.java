/*
 * Reads and writes permit rows in the permits table of the encrypted database through one shared
 * instance. savePermit calls getPermit first to choose between insert and update, and stamps the
 * times. deletePermit removes the row, then the permit's media and alert. List screens get ordered
 * ids from getPermitIds using a SortOrder clause, then load each record with getPermit; getAll
 * does the same in rowid order. The static choice arrays feed the edit screen's suggestions.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database access for permits and memberships (table permits).
 */
public class PermitRepository {

    /**
     * Each constant's clause is the ORDER BY of getPermitIds. Ties are broken by description.
     * DB_ORDER sorts by rowid, the order the rows were entered. Stored by ordinal in the settings.
     */
    public enum SortOrder implements OrderOption {
        /**
         * rowid grows with each insert, so this is the order the rows were added.
         */
        DB_ORDER("rowid"),
        /**
         * type holds the PermitType ordinal, so this sorts Permit, then Membership, then Other.
         */
        TYPE("type ,description COLLATE NOCASE ASC"),
        DESCRIPTION("description COLLATE NOCASE ASC ,name COLLATE NOCASE ASC"),
        // Permits without an expiration date come last.
        EXPIRATION("CASE WHEN expiration = " + Long.MIN_VALUE + " THEN 1 ELSE 0 END ,expiration ASC ,description COLLATE NOCASE ASC"),
        STATE("name COLLATE NOCASE ASC ,description COLLATE NOCASE ASC"),
        /**
         * DESC puts the most recently created permits first.
         */
        CREATE("initial_create DESC ,description COLLATE NOCASE ASC"),
        /**
         * Ascending order puts the least recently updated permit first.
         */
        LAST_UPDATE("last_update ,description COLLATE NOCASE ASC");

        /**
         * Passed unchanged as the ORDER BY argument of the query in getPermitIds.
         */
        public final String sqlClause;

        private SortOrder(String sqlClause) {
            this.sqlClause = sqlClause;
        }
    }

    private static final String TABLE_PERMITS = "permits";

    /**
     * These column names must match the literal names written in createTables and upgradeTables.
     */
    private static final String ID = "_id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String NOTES = "notes";
    private static final String EXPIRATION = "expiration";
    private static final String TYPE = "type";
    private static final String ALERT_ENABLED = "alert_enabled";
    private static final String ALERT_DAYS = "alert_days";
    private static final String INITIAL_CREATE = "initial_create";
    private static final String LAST_UPDATE = "last_update";

    /**
     * Created lazily under the class lock in getInstance.
     */
    public static PermitRepository instance = null;

    public static synchronized PermitRepository getInstance() {
        if (instance == null) {
            instance = new PermitRepository();
        }
        return instance;
    }

    /**
     * The type is stored by ordinal; times are milliseconds.
     */
    public static void createTables(SQLiteDatabase db) {
        // Without IF NOT EXISTS this fails when the table is already present, so it serves only a
        // new database. Any column change must also be made in upgradeTables.
        db.execSQL("CREATE TABLE "
                + TABLE_PERMITS
                + " (_id TEXT PRIMARY KEY , name TEXT, description TEXT, notes TEXT, expiration INTEGER, "
                + "type INTEGER, alert_enabled INTEGER, alert_days INTEGER, initial_create INTEGER, last_update INTEGER"
        + ");");
    }

    /**
     * A database made before this table existed gets it here.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_PERMITS
                + " (_id TEXT PRIMARY KEY , name TEXT, description TEXT, notes TEXT, expiration INTEGER, "
                + "type INTEGER, alert_enabled INTEGER, alert_days INTEGER, initial_create INTEGER, last_update INTEGER"
        + ");");
    }

    /**
     * Suggestions for the description field of each type.
     */
    public static String[] getDescriptionChoices(PermitRecord.PermitType type) {
        switch (type) {
        case Permit:
            return new String[] { "Concealed Carry Permit", "Non-Resident Carry Permit", "Purchase Permit",
                    "Firearm Owner ID Card", "Hunting License", "Federal Firearms License" };
        case Membership:
            return new String[] { "Range Membership", "Gun Club Membership", "Hunting Club Membership" };
        // Covers Other.
        default:
            return new String[] { "Training Certificate", "Hunter Safety Certificate" };
        }
    }

    public static String[] getStateNames() {
        return new String[] { "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado",
                "Connecticut", "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho",
                "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland",
                "Massachusetts", "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska",
                "Nevada", "New Hampshire", "New Jersey", "New Mexico", "New York", "North Carolina",
                "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island",
                "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia",
                "Washington", "West Virginia", "Wisconsin", "Wyoming" };
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public PermitRecord getPermit(String id) {
        Cursor c;
        try {
            c = DatabaseHelper.getInstance().getReadableDatabase()
                    .query(TABLE_PERMITS, null, ID + " = ?", new String[] { id }, null, null, null, null);
        } catch (Exception e) {
            Log.d("GunSafe", "Could not query readable database.", e);
            return null;
        }

        PermitRecord permit = null;
        // _id is the primary key, so at most one row matches and only the first is read.
        if (c.moveToFirst()) {
            permit = new PermitRecord();
            permit.setId(c.getString(c.getColumnIndexOrThrow(ID)));
            permit.setName(c.getString(c.getColumnIndexOrThrow(NAME)));
            permit.setDescription(c.getString(c.getColumnIndexOrThrow(DESCRIPTION)));
            permit.setNotes(c.getString(c.getColumnIndexOrThrow(NOTES)));
            permit.setExpiration(c.getLong(c.getColumnIndexOrThrow(EXPIRATION)));
            // The stored ordinal indexes PermitType.values(), so reordering that enum changes the
            // type of existing rows.
            permit.setType(PermitRecord.PermitType.values()[c.getInt(c.getColumnIndexOrThrow(TYPE))]);
            permit.setAlertEnabled(c.getInt(c.getColumnIndexOrThrow(ALERT_ENABLED)) != 0);
            permit.setAlertDays(c.getInt(c.getColumnIndexOrThrow(ALERT_DAYS)));
            permit.setInitialCreate(c.getLong(c.getColumnIndexOrThrow(INITIAL_CREATE)));
            permit.setLastUpdate(c.getLong(c.getColumnIndexOrThrow(LAST_UPDATE)));
        }
        c.close();

        return permit;
    }

    /**
     * Inserts the permit, or updates it when a row with its id exists. last_update becomes now, and
     * on insert initial_create too.
     */
    public void savePermit(PermitRecord permit) {
        // The existence check must come first: it picks update or insert and decides whether
        // initial_create is stamped. On update, initial_create is written back from the record as
        // given.
        boolean exists = getPermit(permit.getId()) != null;
        long now = System.currentTimeMillis();
        permit.setLastUpdate(now);
        if (!exists) {
            permit.setInitialCreate(now);
        }

        ContentValues values = new ContentValues();
        values.put(ID, permit.getId());
        values.put(NAME, permit.getName());
        values.put(DESCRIPTION, permit.getDescription());
        values.put(NOTES, permit.getNotes());
        values.put(EXPIRATION, permit.getExpiration());
        // Stored as an ordinal, which getPermit turns back into a PermitType.
        values.put(TYPE, permit.getType().ordinal());
        values.put(ALERT_ENABLED, permit.isAlertEnabled() ? 1 : 0);
        values.put(ALERT_DAYS, permit.getAlertDays());
        values.put(INITIAL_CREATE, permit.getInitialCreate());
        values.put(LAST_UPDATE, permit.getLastUpdate());

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            if (exists) {
                db.update(TABLE_PERMITS, values, ID + " = ?", new String[] { permit.getId() });
            } else {
                db.insert(TABLE_PERMITS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the permit and its pictures, and cancels its alert.
     */
    public void deletePermit(Context context, String id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            // The row delete commits on its own; media and alert cleanup run afterwards even when
            // no row matched.
            db.delete(TABLE_PERMITS, ID + " = ?", new String[] { id });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Media is found by owning table name and id, so it must run with the same id as the row.
        MediaManager.getInstance().deleteMediaForForeign(TABLE_PERMITS, id);
        PermitAlerts.cancelAlert(context, id);
    }

    /**
     * Stores a copy under a new id, its description prefixed with "Copy of". Pictures stay with the
     * original, and no alert is scheduled for the copy.
     */
    public void duplicatePermit(String id) {
        PermitRecord permit = getPermit(id);
        if (permit == null) {
            return;
        }
        // For example, "Hunting License" becomes "Copy of Hunting License".
        permit.setDescription("Copy of " + permit.getDescription());
        // With a fresh random id, savePermit finds no row and inserts, giving the copy new
        // initial_create and last_update times.
        permit.setId(UUID.randomUUID().toString());
        savePermit(permit);
    }

    /**
     * Ids in the sort order's order; reverse turns the whole list around.
     */
    public List<String> getPermitIds(SortOrder sortOrder, boolean reverse) {
        List<String> ids = new ArrayList<String>();
        // Only _id is fetched; the enum clause does the ordering in SQL.
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query(TABLE_PERMITS, new String[] { ID }, null, null, null, null, sortOrder.sqlClause, null);
        while (c.moveToNext()) {
            if (reverse) {
                // Adding each id at the head reverses the whole result, tie-breakers included,
                // e.g. rows A, B, C give C, B, A.
                ids.add(0, c.getString(0));
            } else {
                ids.add(c.getString(0));
            }
        }
        c.close();
        return ids;
    }

    public List<PermitRecord> getAll() {
        List<PermitRecord> permits = new ArrayList<PermitRecord>();
        // Runs one getPermit query per id; an id whose query fails adds a null entry.
        for (String id : getPermitIds(SortOrder.DB_ORDER, false)) {
            permits.add(getPermit(id));
        }
        return permits;
    }

    public int getCount() {
        // Counts rows through a cursor over every _id.
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query(TABLE_PERMITS, new String[] { ID }, null, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
