/*
 * Stores ammunition records in an encrypted SQLite database through the sqlcipher library, using
 * the ammo_count table for items and the ammo_to_upc table for barcode links. Every read builds
 * its result through findById, which turns one ammo_count row plus its first UPC link into an
 * AmmoItem; list queries fetch ids first and then call findById for each id. Writes go through
 * save, which inserts or updates the row in a transaction and then replaces the item's UPC link.
 * All database access goes through the DatabaseHelper singleton, and createTables or upgradeTables
 * must have built the schema before any query runs. The picker lists combine built-in arrays with
 * values already stored in a column, and the countBy field extends the count-by choices.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class AmmoStore {
    /**
     * Holds the shared store that getInstance creates on first use.
     */
    public static AmmoStore instance;

    /**
     * Synchronized, so two threads making the first call at the same time cannot each build a
     * store.
     */
    public static synchronized AmmoStore getInstance() {
        if (instance == null) {
            instance = new AmmoStore();
        }
        return instance;
    }

    public AmmoStore() {
        // Makes sure the database helper exists before the store is used
        DatabaseHelper.getInstance();
    }

    /**
     * Delegates to getDescription and returns the same text.
     */
    public static String formatDescription(AmmoItem item) {
        return getDescription(item);
    }

    /**
     * Joins caliber, manufacturer and model with single spaces, skipping a manufacturer or model
     * that is null or empty. For example, caliber "9mm", manufacturer "Federal" and an empty model
     * give "9mm Federal". A null item gives "".
     */
    public static String getDescription(AmmoItem item) {
        String description;
        if (item != null) {
            description = item.getCaliber();
            if (item.getManufacturer() != null && !item.getManufacturer().isEmpty()) {
                description = description + " " + item.getManufacturer();
            }
            if (item.getModel() != null && !item.getModel().isEmpty()) {
                description = description + " " + item.getModel();
            }
        } else {
            description = "";
        }
        return description;
    }

    public AmmoItem findById(String id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDb();
        // Matches on the primary key, so at most one row comes back and the "_id" ordering has no
        // effect on the result.
        Cursor cursor = db.query("ammo_count", null, "_id = ?", new String[]{id},
                null, null, "_id", null);
        AmmoItem ammoItem = null;
        // Returns null when no row has this id. save, removeRounds and findByUpc depend on that
        // null to tell a missing item from a stored one.
        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("_id");
            int manufacturerColumnIndex = cursor.getColumnIndex("manufacturer");
            int calibreColumnIndex = cursor.getColumnIndex("caliber");
            int countColumnIndex = cursor.getColumnIndex("count");
            int countByColumnIndex = cursor.getColumnIndex("count_by");
            int notesColumnIndex = cursor.getColumnIndex("notes");
            int modelColumnIndex = cursor.getColumnIndex("model");
            int typeColumnIndex = cursor.getColumnIndex("bullet_type");
            int costPerRoundColumnIndex = cursor.getColumnIndex("cost_per_round");
            ammoItem = new AmmoItem();
            ammoItem.setId(cursor.getString(idColumnIndex));
            ammoItem.setManufacturer(cursor.getString(manufacturerColumnIndex));
            ammoItem.setCaliber(cursor.getString(calibreColumnIndex));
            // count and count_by are read as text and parsed, so both must hold integer text.
            // Integer.parseInt throws NumberFormatException on null or non-numeric values.
            ammoItem.setCount(Integer.parseInt(cursor.getString(countColumnIndex)));
            ammoItem.setCountBy(Integer.parseInt(cursor.getString(countByColumnIndex)));
            ammoItem.setNotes(cursor.getString(notesColumnIndex));
            ammoItem.setModel(cursor.getString(modelColumnIndex));
            ammoItem.setBulletType(cursor.getString(typeColumnIndex));
            ammoItem.setCostPerRound(cursor.getFloat(costPerRoundColumnIndex));

            List<String> upcs = getUpcs(id);
            // Only the first linked UPC is kept. An item with no link row, or a null first link,
            // gets "" rather than null.
            ammoItem.setUpc(upcs.size() > 0 && upcs.get(0) != null ? upcs.get(0) : "");

            int weightColumn = cursor.getColumnIndex("weight");
            int bulletDiaColumn = cursor.getColumnIndex("bullet_dia");
            int trimLenColumn = cursor.getColumnIndex("trim_length");
            int coLenColumn = cursor.getColumnIndex("co_length");
            int chrgWtColumn = cursor.getColumnIndex("chg_wgt");
            int powderCol = cursor.getColumnIndex("powder");
            int powderMfrCol = cursor.getColumnIndex("powder_mfg");
            int primerMfrCol = cursor.getColumnIndex("primer_mfg");
            int primerCol = cursor.getColumnIndex("primer_type");
            ammoItem.setWeight(cursor.getInt(weightColumn));
            ammoItem.setPowderManufacturer(cursor.getString(powderMfrCol));
            ammoItem.setPowderName(cursor.getString(powderCol));
            ammoItem.setPrimerManufacturer(cursor.getString(primerMfrCol));
            ammoItem.setPrimerType(cursor.getString(primerCol));
            ammoItem.setBulletDiameter(cursor.getString(bulletDiaColumn));
            ammoItem.setTrimLength(cursor.getString(trimLenColumn));
            ammoItem.setCartridgeOverallLength(cursor.getString(coLenColumn));
            ammoItem.setChargeWeight(cursor.getString(chrgWtColumn));
        }
        cursor.close();
        return ammoItem;
    }

    /**
     * Issues one query for the ids in CALIBER order, then one findById query per row, so the list
     * keeps the caliber, manufacturer, model ordering.
     */
    public List<AmmoItem> getAll() {
        List<AmmoItem> ammoItems = new ArrayList<>();
        Cursor cursor = queryAll(Sort.CALIBER);
        while (cursor.moveToNext()) {
            ammoItems.add(findById(cursor.getString(cursor.getColumnIndex("_id"))));
        }
        cursor.close();
        return ammoItems;
    }

    /**
     * Results for term come first, followed by results for term2, each group in CALIBER order. An
     * item that matches both terms appears twice. A null or empty term is skipped.
     */
    public List<AmmoItem> search(String term, String term2) {
        List<AmmoItem> result = new ArrayList<>();
        if (term != null && !term.isEmpty()) {
            Cursor cursor = queryByCaliber(Sort.CALIBER, term);
            while (cursor.moveToNext()) {
                AmmoItem item = findById(cursor.getString(cursor.getColumnIndex("_id")));
                result.add(item);
            }
            cursor.close();
        }
        if (term2 != null && !term2.isEmpty()) {
            Cursor cursor = queryByCaliber(Sort.CALIBER, term2);
            while (cursor.moveToNext()) {
                AmmoItem item = findById(cursor.getString(cursor.getColumnIndex("_id")));
                result.add(item);
            }
            cursor.close();
        }
        // Only when both terms are null does this fall back to every item. Empty strings give an
        // empty list instead.
        if (term == null && term2 == null && result.isEmpty()) {
            return getAll();
        }
        return result;
    }

    /**
     * If several link rows carry this UPC, the loop keeps overwriting found, so the item from the
     * last row returned wins. The result is null when no link exists or when the linked id has no
     * ammo_count row.
     */
    public AmmoItem findByUpc(String upcCode) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDb();
        Cursor cursor = database.query("ammo_to_upc", null, "upc = ?", new String[]{upcCode}, null, null, null);
        AmmoItem found = null;
        while (cursor.moveToNext()) {
            found = findById(cursor.getString(cursor.getColumnIndex("ammoId")));
        }
        cursor.close();
        return found;
    }

    /**
     * Returns every UPC linked to the id in query order, and an empty list when there are none.
     * findById uses only the first entry.
     */
    public final List<String> getUpcs(String ammoId) {
        List<String> upcs = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDb();
        Cursor cursor = db.query("ammo_to_upc", null, "ammoId = ?", new String[]{ammoId}, null, null, null);
        while (cursor.moveToNext()) {
            upcs.add(cursor.getString(cursor.getColumnIndex("upc")));
        }
        cursor.close();
        return upcs;
    }

    /**
     * With reverse set, each id is inserted at the front, so rows a, b, c come back as c, b, a. A
     * null term lists every row.
     */
    public List<String> getIds(Sort sort, String term, boolean reverse) {
        Cursor cursor = queryByCaliber(sort, term);
        int columnIndex = cursor.getColumnIndex("_id");
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            if (reverse) {
                ids.add(0, cursor.getString(columnIndex));
            } else {
                ids.add(cursor.getString(columnIndex));
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * columns and directions are paired by index, so directions needs at least as many entries as
     * columns.
     */
    public List<String> getSortedIds(List<GunColumn> filters, List<Boolean> orderDirections, String term) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = queryFiltered(filters, orderDirections, term);
        int columnIndex = cursor.getColumnIndex("_id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(columnIndex));
        }
        cursor.close();
        return ids;
    }

    /**
     * DB_ORDER yields an empty clause, which leaves rows in the order the database returns them.
     */
    public final Cursor queryAll(Sort sort) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDb();
        return database.query("ammo_count", null, null, null, null, null, Sort.clauseOf(sort));
    }

    /**
     * A null term drops the WHERE clause and returns every row. Matching ignores case and
     * surrounding spaces, as getCalibers does.
     */
    public final Cursor queryByCaliber(Sort sort, String term) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDb();
        String[] selectionArgs = null;
        String selection = null;
        if (term != null) {
            selectionArgs = new String[]{term};
            selection = "trim(caliber) = trim(?) COLLATE NOCASE";
        }
        return database.query("ammo_count", null, selection, selectionArgs, null, null, Sort.clauseOf(sort));
    }

    /**
     * Same caliber filter as queryByCaliber, but the ordering comes from the caller's column list
     * instead of a fixed Sort.
     */
    public final Cursor queryFiltered(List<GunColumn> columns, List<Boolean> directions, String term) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDb();
        String orderBy = buildOrderClause(columns, directions);
        String selection = null;
        String[] selectionArgs = null;
        if (term != null) {
            selectionArgs = new String[]{term};
            selection = "trim(caliber) = trim(?) COLLATE NOCASE";
        }
        return database.query("ammo_count", null, selection, selectionArgs, null, null, orderBy);
    }

    // Joins each column with its sort clause into an ORDER BY expression
    public final String buildOrderClause(List<GunColumn> columns, List<Boolean> directions) {
        // For example, [CALIBER_FIELD, COUNT_FIELD] with directions [true, false] gives "caliber
        // COLLATE NOCASE  DESC ,count  ASC". An empty column list gives "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            GunColumn column = columns.get(i);
            builder.append(column.getColumn());
            builder.append(column.getSortClause(directions.get(i).booleanValue()));
            if (i < columns.size() - 1) {
                builder.append(" ,");
            }
        }
        return builder.toString();
    }

    public void save(AmmoItem newItem) {
        // Looks up the stored copy to decide between insert and update, using the item's id as the
        // key.
        AmmoItem existing = findById(newItem.getId());
        boolean isNew = (existing == null);

        // When the item equals its stored copy, nothing is written at all, including the UPC link.
        if (newItem.equals(existing)) {
            return;
        }

        ContentValues values = new ContentValues();
        // The row write runs inside one transaction. If any put or the insert or update throws,
        // setTransactionSuccessful is never reached and endTransaction rolls the write back.
        DatabaseHelper.getInstance().getWritableDb().beginTransaction();
        try {
            values.clear();
            values.put("_id", newItem.getId());
            values.put("caliber", newItem.getCaliber());
            values.put("manufacturer", newItem.getManufacturer());
            values.put("count", newItem.getCount());
            values.put("count_by", newItem.getCountBy());
            values.put("notes", newItem.getNotes());
            values.put("bullet_type", newItem.getBulletType());
            values.put("model", newItem.getModel());
            values.put("weight", newItem.getWeight());
            values.put("powder_mfg", newItem.getPowderManufacturer());
            values.put("powder", newItem.getPowderName());
            values.put("primer_mfg", newItem.getPrimerManufacturer());
            values.put("primer_type", newItem.getPrimerType());
            values.put("bullet_dia", newItem.getBulletDiameter());
            values.put("trim_length", newItem.getTrimLength());
            values.put("co_length", newItem.getCartridgeOverallLength());
            values.put("chg_wgt", newItem.getChargeWeight());
            values.put("cost_per_round", newItem.getCostPerRound());
            // last_update is refreshed on every write. initial_create is set only on insert, and
            // because the update's values leave it out, an updated row keeps its original creation
            // time.
            values.put("last_update", System.currentTimeMillis());
            if (isNew) {
                values.put("initial_create", System.currentTimeMillis());
                DatabaseHelper.getInstance().getWritableDb().insert("ammo_count", null, values);
            } else {
                DatabaseHelper.getInstance().getWritableDb().update("ammo_count", values, "_id = ?", new String[]{newItem.getId()});
            }
            DatabaseHelper.getInstance().getWritableDb().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDb().endTransaction();
        }
        // Runs after the row transaction has ended, so the UPC link is committed separately from
        // the item row.
        saveUpc(newItem.getId(), newItem.getUpc());
    }

    /**
     * Replaces every link for ammoId with exactly one row holding upc. The delete and the insert
     * commit in two separate transactions, so a failure in the insert leaves the item with no
     * link.
     */
    public void saveUpc(String ammoId, String upc) {
        ContentValues values = new ContentValues();
        DatabaseHelper.getInstance().getWritableDb().beginTransaction();
        try {
            DatabaseHelper.getInstance().getWritableDb().delete("ammo_to_upc", "ammoId = ?", new String[]{ammoId});
            DatabaseHelper.getInstance().getWritableDb().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDb().endTransaction();
        }

        DatabaseHelper.getInstance().getWritableDb().beginTransaction();
        try {
            values.put("ammoId", ammoId);
            values.put("upc", upc);
            DatabaseHelper.getInstance().getWritableDb().insert("ammo_to_upc", null, values);
            DatabaseHelper.getInstance().getWritableDb().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDb().endTransaction();
        }
    }

    /**
     * Blends two per-unit averages weighted by quantity. For example, 100 at 0.30 plus 50 at 0.60
     * gives (30 + 30) / 150 = 0.40.
     */
    public float weightedAverage(int oldQty, float oldAvg, int newQty, float newAvg) {
        int total = oldQty + newQty;
        // A total of zero or less returns 0 instead of dividing by it.
        if (total <= 0) {
            return 0;
        }
        // When there is no old stock, or the old average is not positive, only the new average is
        // used. For example, 0 at 0.30 plus 20 at 0.50 gives 0.50.
        return ((oldQty > 0 && oldAvg > 0.0) ? (oldQty * oldAvg + newQty * newAvg) / total : newAvg);
    }

    /**
     * After the fresh UUID is set, save finds no row under that id and inserts the item as a new
     * row, UPC included.
     */
    public void regenerateId(String oldId) {
        AmmoItem item = findById(oldId);
        item.setId(UUID.randomUUID().toString());
        save(item);
    }

    /**
     * Missing ids are ignored. The count is clamped at zero, so removing 50 rounds from 30 stores
     * 0.
     */
    public void removeRounds(String id, int amount) {
        AmmoItem item = findById(id);
        if (item != null) {
            int newCount = item.getCount() - amount;
            if (newCount < 0) {
                newCount = 0;
            }
            item.setCount(newCount);
            save(item);
        }
    }

    /**
     * Only changes what getCountByOptions offers. Stored items are not updated.
     */
    public void setCountBy(int newCountBy) {
        this.countBy = newCountBy;
    }

    /**
     * The row delete commits in its own transaction before the media for this id is removed
     * through MediaManager.
     */
    public void delete(String ammoId) {
        try {
            DatabaseHelper.getInstance().getWritableDb().beginTransaction();
            DatabaseHelper.getInstance().getWritableDb().delete("ammo_count", "_id =?", new String[]{ammoId});
            DatabaseHelper.getInstance().getWritableDb().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDb().endTransaction();
        }
        MediaManager.getInstance().deleteMediaForForeign("ammo_count", ammoId);
    }

    /**
     * Loads every item through getAll and sums counts in Java. A null caliber sums all items, and
     * caliber matching follows sameCaliber.
     */
    public long getTotalCount(String callibre) {
        int total = 0;
        for (AmmoItem ammoItem : getAll()) {
            if (ammoItem == null) {
                Log.w("GunSafe", "Ammo null somehow.");
            } else if (callibre == null || sameCaliber(callibre, ammoItem.getCaliber())) {
                total += ammoItem.getCount();
            }
        }
        return total;
    }

    /**
     * Sums the count column directly from matching rows, without building AmmoItems. Unlike
     * getTotalCount, a null caliber returns 0 instead of the grand total.
     */
    public int getTotalCountForCaliber(String callibre) {
        int totalCount = 0;
        if (callibre != null) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDb();
            Cursor cursor = database.query("ammo_count", null, "trim(caliber) = trim(?) COLLATE NOCASE", new String[]{callibre}, null, null, null);
            while (cursor.moveToNext()) {
                totalCount += cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        return totalCount;
    }

    /**
     * Adds cost per round times count for each item. For example, 200 rounds at 0.25 add 50.0. A
     * null calibre includes every item.
     */
    public float getTotalValue(String calibre) {
        float total = 0.0f;
        for (AmmoItem ammoItem : getAll()) {
            if (ammoItem == null) {
                Log.w("GunSafe", "Ammo null somehow.");
                continue;
            }
            if (calibre != null && !sameCaliber(calibre, ammoItem.getCaliber())) {
                continue;
            }
            total += ammoItem.getCostPerRound() * ammoItem.getCount();
        }
        return total;
    }

    /**
     * Calibers match when they differ only in case or surrounding spaces, as in getCalibers.
     */
    public static boolean sameCaliber(String caliber, String other) {
        // caliber must not be null, because trim is called on it. A null other never matches.
        return other != null && caliber.trim().equalsIgnoreCase(other.trim());
    }

    public String[] getBulletTypes() {
        return ColumnValues.mergeValues(BULLET_TYPES, "ammo_count", "bullet_type");
    }

    /**
     * Starts from an empty base, so only weights already stored in ammo_count are offered.
     */
    public String[] getWeights() {
        return ColumnValues.mergeValues(new String[0], "ammo_count", "weight");
    }

    public String[] getCalibersInUse() {
        // The merge over ammo_count's caliber column becomes the base of a second mergeValues call
        // over the guns table's caliber column.
        return ColumnValues.mergeValues(ColumnValues.mergeValues(CALIBERS, "ammo_count", "caliber"), "guns", "caliber");
    }

    public String formatPrice(float price, Context context) {
        String symbol = SettingsStore.getCurrencySymbol(context);
        // Always shows two decimal places, so 3.5 becomes the symbol followed by 3.50. The decimal
        // mark follows the default locale of String.format.
        return symbol + String.format("%.2f", price);
    }

    public String[] getCountByOptions() {
        String[] options = this.countByOptions;
        // A countBy of 0 adds nothing. Any other value not already in the list is appended after
        // "Custom". For example, a countBy of 40 makes "40" the last built-in choice, while 25
        // adds nothing because it is already listed.
        if (countBy != 0 && !Arrays.asList(options).contains(String.valueOf(countBy))) {
            options = new String[countByOptions.length + 1];
            System.arraycopy(countByOptions, 0, options, 0, countByOptions.length);
            options[options.length - 1] = String.valueOf(countBy);
        }
        return ColumnValues.mergeValues(options, "ammo_count", "count_by");
    }

    public String[] getCalibers() {
        Cursor cursor = ColumnValues.queryValues("ammo_count", "caliber");
        List<String> calibers = new ArrayList<>();
        while (cursor.moveToNext()) {
            String caliber = cursor.getString(0);
            if (caliber != null && !caliber.isEmpty()) {
                // The list stays sorted under CaseInsensitiveComparator because each value goes in
                // at its own search point. That keeps the binary search valid and keeps only the
                // first of any values that compare equal. The trimmed text is searched and stored.
                int index = Collections.binarySearch(calibers, caliber.trim(), CaseInsensitiveComparator.INSTANCE);
                if (index < 0) {
                    calibers.add(~index, caliber.trim());
                }
            }
        }
        cursor.close();
        // Callers receive a fresh array in case-insensitive order.
        return calibers.toArray(new String[0]);
    }

    public String[] getManufacturers() {
        return ColumnValues.mergeValues(manufacturers, "ammo_count", "manufacturer");
    }

    public String[] getModels() {
        return ColumnValues.mergeValues(models, "ammo_count", "model");
    }

    public String[] getPowderManufacturers() {
        return ColumnValues.mergeValues(POWDER_MANUFACTURERS, "ammo_count", "powder_mfg");
    }

    public String[] getPowderNames() {
        return ColumnValues.mergeValues(powderNames, "ammo_count", "powder");
    }

    public String[] getPrimerManufacturers() {
        return ColumnValues.mergeValues(PRIMER_MANUFACTURERS, "ammo_count", "primer_mfg");
    }

    public String[] getPrimerTypes() {
        return ColumnValues.mergeValues(primerTypes, "ammo_count", "primer_type");
    }

    /**
     * Each constant carries a complete ORDER BY text, with manufacturer and model as tie-breakers,
     * so rows that share the first key still come back in a fixed order.
     */
    public enum Sort implements OrderOption {
        DB_ORDER,
        CALIBER("caliber COLLATE NOCASE ASC ,manufacturer COLLATE NOCASE ASC ," +
                "model COLLATE NOCASE ASC"),
        MANUFACTURER("manufacturer COLLATE NOCASE ASC ,caliber COLLATE NOCASE ASC ," +
                "model COLLATE NOCASE ASC"),
        /**
         * No direction is given for count, so SQLite sorts it ascending by default.
         */
        COUNT("count " +
                ",manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        COUNT_REVERSE("count DESC ," +
                "manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        BULLET_TYPE("bullet_type COLLATE NOCASE ASC ,caliber COLLATE NOCASE ASC ,manufacturer" +
                " COLLATE NOCASE ASC " +
                ",model COLLATE NOCASE ASC"),
        LAST_UPDATE("last_update " +
                ",caliber COLLATE NOCASE ASC ,manufacturer COLLATE NOCASE ASC ," +
                "model COLLATE NOCASE ASC"),
        /**
         * Lists the newest creation time first. LAST_UPDATE, by contrast, puts the oldest update
         * first.
         */
        CREATED("initial_create DESC" +
                " ,caliber COLLATE NOCASE ASC " +
                ",manufacturer COLLATE NOCASE ASC ," +
                "model COLLATE NOCASE ASC");

        public String clause;

        Sort(String clause) {
            this.clause = clause;
        }

        Sort() {
            this.clause = "";
        }

        /**
         * Passing a null sort throws NullPointerException.
         */
        public static String clauseOf(Sort sort) {
            return sort.clause;
        }
    }

    /**
     * Builds the complete current schema in one step, with the same columns and tables that
     * upgradeTables adds step by step to older databases.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ammo_count (_id TEXT PRIMARY KEY , caliber TEXT, " +
                "manufacturer TEXT, notes TEXT, count_by INTEGER, count INTEGER, " +
                "model TEXT, " +
                "weight INTEGER, bullet_type TEXT, powder_mfg TEXT, powder TEXT, " +
                "primer_mfg TEXT," +
                " primer_type TEXT, bullet_dia TEXT, trim_length TEXT, co_length TEXT, chg_wgt " +
                "TEXT, " +
                "cost_per_round FLOAT," +
                "last_update INTEGER," +
                "initial_create INTEGER);");
        db.execSQL("CREATE TABLE ammo_to_upc (ammoId TEXT, upc TEXT);");
    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version blocks are cumulative and run in ascending order. A database at version 5
        // runs every block, while one at version 23 runs only the last two.
        if (oldVersion < 6) {
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN weight INTEGER ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN bullet_type TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN model TEXT ");
        }
        if (oldVersion < 16) {
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN powder_mfg TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN powder TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN bullet_dia TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN trim_length TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN co_length TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN chg_wgt TEXT ");
        }
        if (oldVersion < 22) {
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN primer_mfg TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN primer_type TEXT ");
        }
        if (oldVersion < 23) {
            // Creates the UPC link table for databases from before version 23, matching the
            // statement in createTables.
            db.execSQL("CREATE TABLE ammo_to_upc (ammoId TEXT, upc TEXT);");
        }
        if (oldVersion < 26) {
            db.execSQL("ALTER TABLE ammo_count ADD COLUMN cost_per_round FLOAT ");
        }
        if (oldVersion < 27) {
            // Existing rows get 0 for both timestamps, so under LAST_UPDATE they sort before any
            // row saved later.
            db.execSQL("ALTER TABLE ammo_count ADD COLUMN last_update INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ammo_count ADD COLUMN initial_create INTEGER DEFAULT 0;");
        }
    }

    /**
     * Lists column names for callers that need the field set.
     */
    public static final String[] COLUMNS = {"_id", "manufacturer", "model", "caliber", "weight",
            "bullet_type", "date", "count", "count_by", "notes", "powder_mfg", "powder",
            "primer_mfg", "primer_type", "bullet_dia", "trim_length", "co_length", "chg_wgt",
            "cost_per_round"};

    public static final String[] BULLET_TYPES =
            {"FMJ - Full Metal Jacket", "JHP - Jacketed Hollow Point",
                    "LRN - Lead Round Nose", "SJHP - Semi-Jacketed Hollow Point",
                    "Semiwadcutter", "TMJ - Total Metal Jacket", "Wadcutter"
            };

    public static final String[] CALIBERS =
            {".17 HMR", ".17 WSM", ".22 Hornet", ".22 Long", ".22 LR",
                    ".22 Magnum", ".22 Short", ".22 WMR", ".223",
                    ".243", ".30 Carbine", ".30-06", ".300 AAC Blackout",
                    ".308", ".32 ACP", ".357 Magnum", ".357 SIG",
                    ".38 Special", ".38 Super", ".380", ".38 S&W",
                    ".40 S&W", ".410", ".44 Magnum", ".44 Special",
                    ".45-70", ".45 ACP", ".45 GAP", ".45 LC",
                    ".454 Casull", ".460 S&W", ".50 AE", ".50 Beowulf",
                    ".50 BMG", ".500 S&W", "5.45×39mm",
                    "5.56×45mm", "5.7×28mm", "6.5mm Creedmoor", "7.62×25 Tokarev", "7.62×39mm",
                    "7.62×54mmR", "7mm Rem Mag", "9mm", "9×18 Makarov", "10mm", "10 Gauge",
                    "12 Gauge", "16 Gauge", "20 Gauge", "28 Gauge"
            };

    /**
     * Built-in count-by choices. getCountByOptions copies them into a longer array rather than
     * changing this one.
     */
    public final String[] countByOptions =
            new String[]{"1", "5", "10", "12", "20", "25", "30", "50", "100", "500", "Custom"};

    public final String[] manufacturers =
            new String[]{"Armscor", "Black Hills", "Blazer", "Brenneke", "CCI",
                    "Cor-Bon", "Federal Premium", "Fiocchi", "FN Herstal",
                    "Hornady", "Magtech", "Nosler", "Remington",
                    "Sellier & Bellot", "Tula", "Winchester", "Wolf"
            };

    public final String[] models = new String[0];
    public final String[] powderNames = new String[0];
    public final String[] primerTypes =
            {"Small Pistol", "Small Pistol Magnum", "Large Pistol", "Large Pistol Magnum",
                    "Small Rifle", "Small Rifle Magnum", "Large Rifle", "Large Rifle Magnum",
            };
    public static final String[] POWDER_MANUFACTURERS =
            new String[]{"Accurate", "Alliant Powder", "GOEX Black Powder", "Hodgdon Powder",
                    "IMR Smokeless Powders", "Ramshot", "Vihta Vuori", "Winchester Ammunition"
            };

    public static final String[] PRIMER_MANUFACTURERS =
            new String[]{"CCI", "Federal", "Remington", "Winchester", "RWS"};

    /**
     * Custom count-by value set through setCountBy. A value of 0 means no custom value.
     */
    public int countBy;

    /**
     * Describes each ammo_count column for sorting and display. getColumn and getSortClause feed
     * buildOrderClause, and labelRes gives the display label.
     */
    public enum AmmoField implements GunColumn {
        _ID_FIELD("_id"),
        CALIBER_FIELD("caliber", R.string.name_label, true, true),
        MANUFACTURER_FIELD("manufacturer", R.string.manufacturer_label, true, true),
        NOTES_FIELD("notes", R.string.permit_notes, true, true),
        COUNT_BY_FIELD("count_by"),
        COUNT_FIELD("count", R.string.count, false, true),
        MODEL_FIELD("model", R.string.model_label, true, true),
        WEIGHT_FIELD("weight", R.string.weight_label, false, true),
        BULLET_TYPE_FIELD("bullet_type", R.string.bullet_type_label, true, true),
        POWDER_MANUFACTURER_FIELD("powder_mfg", R.string.powder_manufacturer_label,
                true, true),
        POWDER_NAME_FIELD("powder", R.string.powder_model_label, true, true),
        PRIMER_MANUFACTURER_FIELD("primer_mfg", R.string.primer_manufacturer_label,
                true, true),
        PRIMER_TYPE_FIELD("primer_type", R.string.primer_type_label, true, true),
        BULLET_DIAMETER_FIELD("bullet_dia"),
        TRIM_LENGTH_FIELD("trim_length"),
        CARTRIDGE_OVERALL_LENGTH_FIELD("co_length"),
        CHARGE_WEIGHT_FIELD("chg_wgt"),
        COST_PER_ROUND_FIELD("cost_per_round", R.string.cost_per_round_label,
                false, true),
        LAST_UPDATE_FIELD("last_update", R.string.last_update_label, false, false),
        INITIAL_CREATE_FIELD("initial_create", R.string.initial_create_label, false, false);

        public final String column;
        public final boolean collate;
        public final boolean descending;
        public final boolean hasLabel;
        public final int labelRes;

        /**
         * Columns built this way get no label, labelRes -1, case-insensitive collation and
         * descending true. editableFields leaves them out.
         */
        AmmoField(String column) {
            this.column = column;
            this.collate = true;
            this.descending = true;
            this.hasLabel = false;
            this.labelRes = -1;
        }

        AmmoField(String column, int labelRes, boolean collate, boolean descending) {
            this.column = column;
            this.labelRes = labelRes;
            this.collate = collate;
            this.descending = descending;
            this.hasLabel = true;
        }

        /**
         * Returns the labeled fields in declaration order, skipping the id, count-by and
         * reload-measurement columns that use the one-argument constructor.
         */
        public static List<GunColumn> editableFields() {
            List<GunColumn> fields = new ArrayList<>();
            for (AmmoField field : AmmoField.values()) {
                if (field.hasLabel) {
                    fields.add(field);
                }
            }
            return fields;
        }

        @Override
        public String getColumn() {
            return column;
        }

        // DESC when the requested direction matches the field's default, ASC otherwise
        @Override
        public String getSortClause(boolean ascending) {
            // The result starts with a space so it can follow the column name directly. For
            // example, COUNT_FIELD with ascending false gives "count" plus "  ASC".
            return (collate ? " COLLATE NOCASE " : " ")
                    + ((!descending || !ascending) && (descending || ascending) ? " ASC" : " DESC");
        }

        /**
         * Returns -1 for unlabeled fields, so callers should check for it before resolving a
         * string resource.
         */
        @Override
        public int getLabelRes() {
            return labelRes;
        }
    }
}
