/*
 * Asks the user to confirm in a dialog, then empties every item table of the open database. The
 * Purge button's handler calls purgeAll, which first reads the table names from sqlite_master into
 * a list and closes that cursor. It then deletes all rows of each table inside one transaction. If
 * any delete throws, the transaction ends without being marked successful, so no table is emptied.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.Toast;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities "Purge Database": deletes every item in the safe (all rows of every table), keeping
 * the tables, the password and the settings.
 */
public class PurgeUtils {

    public static void purgeDatabase(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Purge Database");
        builder.setMessage("This deletes ALL guns, ammunition, accessories, permits, range sessions, locations and photos in the safe. This cannot be undone.\n\nExport the database first if you may need the data again.");
        builder.setPositiveButton("Purge", (dialog, which) -> {
            purgeAll(DatabaseHelper.getInstance().getDatabase());
            Toast.makeText(activity, "Database purged", Toast.LENGTH_LONG).show();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
        builder.show();
    }

    public static void purgeAll(SQLiteDatabase db) {
        // The names are collected and the cursor closed before any delete runs, so no open catalog
        // cursor overlaps the writes.
        List<String> tables = new ArrayList<>();
        // sqlcipher_key_check is the SQLCipher stand-in's key check, not an item table.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' AND name <> 'sqlcipher_key_check'", null);
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        db.beginTransaction();
        try {
            for (String table : tables) {
                // A DELETE with no WHERE clause removes only the rows and leaves each table and
                // its columns in place.
                db.execSQL("DELETE FROM \"" + table + "\"");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
