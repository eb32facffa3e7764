package unnamed;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Suggestion lists for the editors: a built-in list of values merged with the values already
 * stored in one column of a table.
 */
public class ColumnValues {

    /**
     * The distinct values of one column. The caller reads column 0 and closes the cursor.
     */
    public static Cursor queryValues(String table, String column) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDb();
        return db.query(table, new String[]{column}, null, null, column, null, null);
    }

    /**
     * The distinct values of one column in the rows where whereColumn holds whereValue.
     */
    public static Cursor queryValuesWhere(String table, String column, String whereColumn, String whereValue) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDb();
        return db.query(table, new String[]{column}, whereColumn + " = ?", new String[]{whereValue},
                column, null, null);
    }

    public static String[] mergeValues(String[] defaults, String table, String column) {
        return merge(defaults, queryValues(table, column));
    }

    public static String[] getColumnValues(String[] defaults, String table, String column) {
        return mergeValues(defaults, table, column);
    }

    public static String[] mergeWithColumn(String[] defaults, String table, String column) {
        return mergeValues(defaults, table, column);
    }

    public static String[] getColumnValuesWhere(String[] defaults, String table, String column,
                                                String whereColumn, String whereValue) {
        return merge(defaults, queryValuesWhere(table, column, whereColumn, whereValue));
    }

    public static String[] mergeWithColumnWhere(String[] defaults, String table, String column,
                                                String whereColumn, String whereValue) {
        return getColumnValuesWhere(defaults, table, column, whereColumn, whereValue);
    }

    /**
     * The defaults keep their order. Stored values that are not among them, ignoring case and
     * surrounding spaces, follow in alphabetical order. Null and blank values are left out, and
     * the cursor is closed.
     */
    public static String[] merge(String[] defaults, Cursor cursor) {
        List<String> values = new ArrayList<>();
        if (defaults != null) {
            values.addAll(Arrays.asList(defaults));
        }
        List<String> added = new ArrayList<>();
        while (cursor.moveToNext()) {
            String value = cursor.getString(0);
            if (value != null && !value.trim().isEmpty()
                    && !containsIgnoreCase(values, value) && !containsIgnoreCase(added, value)) {
                added.add(value.trim());
            }
        }
        cursor.close();
        Collections.sort(added, CaseInsensitiveComparator.INSTANCE);
        values.addAll(added);
        return values.toArray(new String[0]);
    }

    public static boolean containsIgnoreCase(List<String> values, String value) {
        for (String existing : values) {
            if (existing != null && existing.trim().equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }
}
