package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * NFA records in table nfa_data, one per owning item, found by the owner's table and id.
 */
public class NfaRepository
{
    public static NfaRepository instance;

    public static synchronized NfaRepository getInstance()
    {
        if (instance == null)
        {
            instance = new NfaRepository();
        }
        return instance;
    }

    /**
     * Creates nfa_data if it is missing, so it serves both a new database and an upgrade.
     */
    public static void createTables(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS nfa_data (_id TEXT PRIMARY KEY, table_name TEXT"
                + ", item_id TEXT, date_acquired INTEGER, stamp_id TEXT);");
    }

    /**
     * nfa_data came after the other tables; createTables adds it to an older database.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        createTables(db);
    }

    /**
     * The record of the item with this id in tableName, or null.
     */
    public NfaRecord find(String tableName, String itemId)
    {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query("nfa_data", null,
                "table_name = ? AND item_id = ?", new String[]{tableName, itemId}, null, null,
                null, "1");
        try
        {
            if (!c.moveToFirst())
            {
                return null;
            }
            NfaRecord record = new NfaRecord();
            record.setItemId(c.getString(c.getColumnIndexOrThrow("_id")));
            record.setDateAcquired(c.getLong(c.getColumnIndexOrThrow("date_acquired")));
            record.setStampId(c.getString(c.getColumnIndexOrThrow("stamp_id")));
            return record;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Stores the record as the item's one NFA record, replacing any earlier one.
     */
    public void save(String tableName, String itemId, NfaRecord record)
    {
        ContentValues values = new ContentValues();
        values.put("_id", record.getItemId());
        values.put("table_name", tableName);
        values.put("item_id", itemId);
        values.put("date_acquired", record.getDateAcquired());
        values.put("stamp_id", record.getStampId());

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try
        {
            delete(tableName, itemId);
            db.insert("nfa_data", null, values);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public void delete(String tableName, String itemId)
    {
        DatabaseHelper.getInstance().getWritableDatabase().delete("nfa_data",
                "table_name = ? AND item_id = ?", new String[]{tableName, itemId});
    }
}
