/*
 * Stores firearms in the encrypted "guns" table and reads them back as Firearm objects. GunField
 * maps each Firearm property to its column and builds ORDER BY fragments for custom sorts, while
 * SortOrder holds fixed multi-column orderings for the standard sorts. Most list queries fetch
 * only ids through a cursor and then load each gun again with findById, so every read of a full
 * gun goes through that one method. Writes go through save, which inserts or updates inside a
 * transaction and stamps the update and create times. The string arrays are built-in suggestions
 * that the getters merge with values already stored in the matching column.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class GunRepository
{
    /**
     * Built-in manufacturer suggestions; getManufacturers merges them with the values already
     * stored in guns.manufacturer.
     */
    public static final String[] manufacturers = new String[]{"ArmaLite",
            "Auto-Ordnance",
            "Barrett",
            "Benelli",
            "Beretta",
            "Bersa",
            "Blaser",
            "Browning",
            "Bushmaster",
            "Century Arms",
            "CMMG",
            "Colt",
            "CZ Firearms",
            "Daniel Defense",
            "Dan Wesson",
            "DPMS Rifles",
            "Galil",
            "GLOCK",
            "H&R Firearms",
            "Heckler and Koch",
            "Henry Firearms",
            "Hi-Point Firearms",
            "Kahr",
            "Kel-Tec",
            "Kimber",
            "Knights Armament",
            "Makarov",
            "Marlin",
            "Mauser",
            "Mossberg",
            "New England Firearms",
            "Norinco",
            "Perazzi",
            "Phoenix Arms",
            "Puma Firearms",
            "Remington",
            "Rock Island Armory",
            "Rock River Arms",
            "Rossi",
            "Ruger",
            "Saiga",
            "Sako",
            "Savage Arms",
            "Sig Sauer",
            "SKS",
            "Smith & Wesson",
            "Springfield Armory",
            "Stag Rifles",
            "Stevens Firearms",
            "Steyr Rifle",
            "Taurus Firearms",
            "Thompson/Center Firearms",
            "Uzi",
            "Walther",
            "Weatherby",
            "Wilson Combat",
            "Winchester"

    };
    /**
     * Built-in country suggestions, merged with guns.country by getCountries.
     */
    public static final String[] countries = new String[]{"United States",
            "Russia",
            "China",
            "Germany",
            "France",
            "Italy",
            "United Kingdom",
            "Spain",
            "Ukraine",
            "Israel",
            "Sweden",
            "Netherlands",
            "South Korea",
            "Switzerland",
            "Canada",
            "Belarus",
            "Norway",
            "South Africa",
            "Uzbekistan",
            "Australia",
            "Czech Republic"
    };

    /**
     * Model names used by getModels when no manufacturer is given; the static block at the end of
     * the class creates it empty, and it is public, so its contents are whatever has been put in
     * it by then.
     */
    public static final Map<String, String> models;
    /**
     * Built-in gun types, merged with guns.type by getTypes.
     */
    public static final String[] types = new String[]{"Pistol", "Revolver", "Rifle", "Shotgun",
            "Machine Gun", "Short Barreled Rifle", "Short Barreled Shotgun"};
    /**
     * Built-in finishes, merged with guns.finish by getFinishes.
     */
    public static final String[] finishes = new String[]{"Stainless", "Blued", "Tenifer",
            "Melonite", "Parkerized", "Nitron", "Cerakote"};

    /**
     * The shared instance that getInstance creates on first use.
     */
    public static GunRepository instance;

    /**
     * One constant per column of the guns table. Constants built with only a column name are
     * unlabeled, so getLabeledFields leaves them out and they cannot be picked in the custom sort
     * dialog.
     */
    public enum GunField implements GunColumn
    {
        /**
         * The primary key column; ids are UUID strings, not row numbers.
         */
        _ID_FIELD("_id"),
        NAME_FIELD("name", R.string.name_label, true, true, false),
        MANUFACTURER_FIELD("manufacturer", R.string.manufacturer_label, true, true, false),
        MODEL_FIELD("model", R.string.model_label, true, true, false),
        SERIAL_NUMBER_FIELD("serialNumber", R.string.serial_number_label, true, true, false),
        TYPE_FIELD("type", R.string.type_label, true, true, false),
        ACTION_FIELD("action", R.string.action_label, true, true, false),
        CALIBER_FIELD("caliber", R.string.caliber_label, true, true, false),
        SECONDARY_CALIBER_FIELD("secondary_caliber", R.string.secondary_caliber_label, true, true,
                false),
        /**
         * Date columns have descendingDefault false, which flips the meaning of the flag given to
         * getOrderClause (see there).
         */
        DATE_FIELD("date", R.string.date_label, false, false, false),
        CLEANING_DATE_FIELD("cleaningdate", R.string.date_cleaned_label, false, false, false),
        /**
         * Numeric fields get " + 0" in the ORDER BY so SQLite compares them as numbers; cost,
         * value and sold_price are stored as TEXT, and without this "100" would sort before "20".
         */
        ROUNDS_FIRED_FIELD("roundsFired", R.string.rounds_fired_label, false, true, true),
        COST_FIELD("cost", R.string.cost_label, false, true, true),
        VALUE_FIELD("value", R.string.value_label, false, true, true),
        NOTES_FIELD("notes", R.string.permit_notes, true, true, false),
        SELLER_ID_FIELD("seller_id"),
        BUYER_ID_FIELD("buyer_id"),
        SOLD_PRICE_FIELD("sold_price", R.string.sold_price_label, false, true, true),
        SOLD_DATE_FIELD("sold_date", R.string.date_sold_label, false, false, false),
        IS_SOLD_FIELD("is_sold"),
        SOLD_NOTES("selling_notes", R.string.sell_gun_notes_label, true, true, false),
        BARREL_LENGTH_FIELD("barrel_length", R.string.barrel_length_label, false, true, true),
        UNITS_FIELD("units"),
        FINISH_FIELD("finish", R.string.finish_label, true, true, false),
        YEAR_FIELD("year", R.string.year_of_manufacture_label, false, false, false),
        COUNTRY_FIELD("country", R.string.country_of_manufacture_label, true, true, false),
        LAST_UPDATE_FIELD("last_update", R.string.last_update_label,
                false, false, false),
        INITIAL_CREATE_FIELD("initial_create", R.string.initial_create_label,
                false, false, false);

        /**
         * The SQL column name; save and findById read and write each column through it.
         */
        public final String columnName;
        /**
         * String resource of the label, or -1 for unlabeled constants.
         */
        public final int labelResId;
        /**
         * Whether the field is offered for custom sorting; only the five-argument constructor sets
         * it.
         */
        public final boolean labeled;
        /**
         * Adds COLLATE NOCASE to the order clause so letter case does not affect the sort.
         */
        public final boolean caseInsensitive;
        /**
         * Which value of the flag passed to getOrderClause gives DESC.
         */
        public final boolean descendingDefault;
        /**
         * Adds " + 0" to the order clause to force numeric comparison.
         */
        public final boolean numeric;

        /**
         * For columns that are stored but never offered as sort choices; labelResId -1 marks them
         * as having no label.
         */
        GunField(String columnName)
        {
            this.columnName = columnName;
            labelResId = -1;
            labeled = false;
            caseInsensitive = true;
            descendingDefault = true;
            numeric = false;
        }

        GunField(String columnName, int labelId, boolean caseInsensitive,
                 boolean descending, boolean numeric)
        {
            this.columnName = columnName;
            this.labelResId = labelId;
            this.caseInsensitive = caseInsensitive;
            descendingDefault = descending;
            labeled = true;
            this.numeric = numeric;
        }

        @Override
        public String getColumnName()
        {
            return columnName;
        }

        @Override
        public String getOrderClause(boolean ascending)
        {
            // Builds the text that follows the column name. The override's parameter is named
            // ascending, but the result is DESC exactly when that flag equals descendingDefault.
            // Example: COST_FIELD (numeric, case-sensitive, descendingDefault true) with true
            // gives " + 0  DESC", with false " + 0  ASC". DATE_FIELD (descendingDefault false)
            // with false gives "  DESC", because the second half of the condition holds.
            return (numeric ? " + 0" : "")
                    + (caseInsensitive ? " COLLATE NOCASE " : " ")
                    + ((descendingDefault && ascending) || (!descendingDefault && !ascending)
                    ? " DESC" : " ASC");
        }

        @Override
        public int getLabelResId()
        {
            return labelResId;
        }

        /**
         * Keeps the declaration order of the constants, so the dialog lists the fields in the
         * order they are declared above.
         */
        public static List<GunColumn> getLabeledFields()
        {
            List<GunColumn> labeledFields = new ArrayList<>();
            for (GunField field : GunField.values())
            {
                if (field.labeled)
                {
                    labeledFields.add(field);
                }
            }
            return labeledFields;
        }
    }

    /**
     * Chooses the operator and where the % wildcards go in search: Exact uses "=", the other modes
     * use LIKE.
     */
    public enum SearchMode
    {
        Exact,
        Contains,
        Starts_with,
        Ends_with,
    }

    /**
     * Fixed ORDER BY texts for the standard sorts, each with tie-breaking columns after the first
     * so guns with equal keys keep a stable order. DB_ORDER is an empty clause.
     */
    public enum SortOrder implements OrderOption
    {
        DB_ORDER(""),
        NAME(GunField.NAME_FIELD.getColumnName() + " COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + ",caliber COLLATE NOCASE ASC"),
        MANUFACTURER(GunField.MANUFACTURER_FIELD.getColumnName() + " COLLATE NOCASE ASC "
                + ",name COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + ",caliber COLLATE NOCASE ASC"),
        MODEL(GunField.MODEL_FIELD.getColumnName() + " COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",name COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + ",caliber COLLATE NOCASE ASC"),
        /**
         * MANUFACTURER here is the enum constant, so its name "MANUFACTURER" goes into the SQL
         * text; SQLite column names are case-insensitive, so it sorts on the manufacturer column.
         * CALIBER in later constants works the same way.
         */
        TYPE(GunField.TYPE_FIELD.getColumnName() + " COLLATE NOCASE ASC "
                + ",name COLLATE NOCASE ASC "
                + "," + MANUFACTURER + " COLLATE NOCASE ASC"),
        CALIBER(GunField.CALIBER_FIELD.getColumnName() + " COLLATE NOCASE ASC "
                + ",name COLLATE NOCASE ASC "
                + "," + MANUFACTURER + " COLLATE NOCASE ASC"),
        COUNTRY(GunField.COUNTRY_FIELD.getColumnName() + " COLLATE NOCASE ASC "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + CALIBER + " COLLATE NOCASE ASC"),
        /**
         * Newest year of manufacture first.
         */
        YEAR(GunField.YEAR_FIELD.getColumnName() + " DESC "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",model COLLATE NOCASE ASC"),
        PURCHASED(GunField.DATE_FIELD.getColumnName() + " DESC "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + CALIBER + " COLLATE NOCASE ASC"),
        /**
         * is_sold ascending puts unsold guns (0) before sold ones (1); among sold guns the most
         * recent sale comes first.
         */
        SOLD(GunField.IS_SOLD_FIELD.getColumnName() + " COLLATE NOCASE ASC "
                + "," + GunField.SOLD_DATE_FIELD.getColumnName() + " DESC "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + ",caliber COLLATE NOCASE ASC"),
        /**
         * The first key has no direction, so SQLite sorts it ascending and the least recently
         * updated gun comes first.
         */
        LAST_UPDATE(GunField.LAST_UPDATE_FIELD.getColumnName() + " "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + CALIBER + " COLLATE NOCASE ASC"),
        /**
         * Most recently created gun first; rows upgraded from before version 27 have
         * initial_create 0 and sort last.
         */
        CREATED(GunField.INITIAL_CREATE_FIELD.getColumnName() + " DESC "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + CALIBER + " COLLATE NOCASE ASC");
        public final String orderBy;

        /**
         * Gives the stored ORDER BY text; for DB_ORDER this is "", and the query is built with
         * that empty string.
         */
        public static String getOrderBy(SortOrder order)
        {
            return order.orderBy;
        }

        SortOrder(String orderBy)
        {
            this.orderBy = orderBy;
        }
    }

    public static void createTables(SQLiteDatabase db)
    {
        // The action column name is quoted because ACTION is an SQLite keyword. Money fields are
        // TEXT and dates are INTEGER; last_update and initial_create hold System.currentTimeMillis
        // values written by save.
        db.execSQL("CREATE TABLE guns (_id TEXT PRIMARY KEY "
                + ", manufacturer TEXT,name TEXT,serialNumber TEXT,type TEXT,'action' TEXT"
                + ",caliber TEXT,secondary_caliber TEXT,date INTEGER,cleaningdate INTEGER"
                + ",roundsFired INTEGER,cost TEXT,value TEXT,notes TEXT,model TEXT"
                + ",seller_id TEXT,buyer_id TEXT,sold_price TEXT,sold_date INTEGER"
                + ",is_sold INTEGER,selling_notes TEXT, year INTEGER,country TEXT"
                + ", finish TEXT, barrel_length REAL,units INTEGER,last_update INTEGER"
                + ",initial_create INTEGER);");
        // Extra per-gun data; no method of this class reads or writes it apart from creating and
        // clearing it.
        db.execSQL("CREATE TABLE guns_extra (_id TEXT PRIMARY KEY, foriegn_id TEXT"
                + ", data_name TEXT, data TEXT);");
        // The sale parties' table is created with the gun tables so a fresh database has
        // everything the bill of sale reads.
        AttachmentStore.createTables(db);
    }

    /**
     * The deletes run as separate statements. If a later one fails, guns is already empty.
     */
    public static void deleteAll(SQLiteDatabase db)
    {
        db.execSQL("DELETE FROM guns");
        db.execSQL("DELETE FROM guns_extra");
        AttachmentStore.deleteAll(db);
    }

    /**
     * Returns "" rather than null when gun is null or no fallback applies. Only the name is
     * null-checked. Example: with an empty name, manufacturer "Ruger", model "10/22" and an empty
     * serial, the result is "Ruger 10/22 " with a trailing space.
     */
    public static String getDisplayName(Firearm gun)
    {
        if (gun != null)
        {
            if (gun.getName() != null && !gun.getName().isEmpty())
            {
                return gun.getName();
            }
            else if (!gun.getManufacturer().isEmpty()
                    && !gun.getModel().isEmpty())
            {
                return gun.getManufacturer() + " " + gun.getModel()
                        + " " + gun.getSerialNumber();
            }
            else if (!gun.getSerialNumber().isEmpty())
            {
                return gun.getSerialNumber();
            }
        }
        return "";
    }

    public static synchronized GunRepository getInstance()
    {
        if (instance == null)
        {
            instance = new GunRepository();
        }

        return instance;
    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        // The steps are cumulative: every block whose version is above oldVersion runs, in order.
        // Example: oldVersion 11 runs the blocks for 12, 14, 15, 24 and 27 and skips the earlier
        // ones.
        if (oldVersion < 3)
        {
            db.execSQL("CREATE TABLE guns_extra (_id TEXT PRIMARY KEY, foriegn_id TEXT"
                    + ", data_name TEXT, data TEXT);");
        }
        if (oldVersion < 8)
        {
            // Columns added with no type get no declared type in SQLite; findById still reads them
            // with getString or getLong.
            db.execSQL("ALTER TABLE guns ADD COLUMN value;");
        }
        if (oldVersion < 10)
        {
            db.execSQL("ALTER TABLE guns ADD COLUMN roundsFired;");
        }
        if (oldVersion < 11)
        {
            db.execSQL("ALTER TABLE guns ADD COLUMN seller_id TEXT");
            db.execSQL("ALTER TABLE guns ADD COLUMN buyer_id TEXT");
            db.execSQL("ALTER TABLE guns ADD COLUMN sold_price TEXT");
            db.execSQL("ALTER TABLE guns ADD COLUMN sold_date INTEGER");
            // DEFAULT 0 gives existing rows the unsold value, so they pass the "is_sold != 1"
            // filter of the active-only queries.
            db.execSQL("ALTER TABLE guns ADD COLUMN is_sold INTEGER DEFAULT 0");
        }
        if (oldVersion < 12)
        {
            db.execSQL("ALTER TABLE guns ADD COLUMN selling_notes TEXT");
        }

        if (oldVersion < 14)
        {
            db.execSQL("ALTER TABLE guns ADD COLUMN secondary_caliber;");
        }

        if (oldVersion < 15)
        {
            db.execSQL("ALTER TABLE guns ADD COLUMN finish;");
            db.execSQL("ALTER TABLE guns ADD COLUMN barrel_length;");
            db.execSQL("ALTER TABLE guns ADD COLUMN units;");
        }

        if (oldVersion < 24)
        {
            db.execSQL("ALTER TABLE guns ADD COLUMN year;");
            db.execSQL("ALTER TABLE guns ADD COLUMN country;");
        }

        if (oldVersion < 27)
        {
            // Existing rows get 0 for both times, which the date-sorted orders place at the oldest
            // end.
            db.execSQL("ALTER TABLE guns ADD COLUMN last_update INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE guns ADD COLUMN initial_create INTEGER DEFAULT 0;");
        }
        // The sale parties' table is created only where it is missing.
        AttachmentStore.createTables(db);
    }

    public void deleteById(String gunId)
    {
        try
        {
            // The row delete and the attachment removal run between beginTransaction and
            // setTransactionSuccessful, so if removeAttachments throws, endTransaction in the
            // finally block ends the transaction without success and the row delete is rolled
            // back.
            DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();
            DatabaseHelper.getInstance().getWritableDatabase().delete("guns", "_id =?",
                    new String[]{gunId});
            AttachmentStore.removeAttachments(gunId);
            DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
        }
        finally
        {
            DatabaseHelper.getInstance().getWritableDatabase().endTransaction();

        }
        // Media and location cleanup run only after the transaction has ended normally; an
        // exception thrown inside the try propagates past these lines, so they are not reached.
        MediaManager.getInstance().deleteMediaForForeign("guns", gunId);
        LocationDatabase.getInstance().deleteLookup(gunId,
                "guns");
    }

    public List<Firearm> findBySerialNumber(final String serialNumber)
    {
        Cursor c = null;
        List<Firearm> guns = new ArrayList<>();
        try
        {
            // Only the ids are read here; each full gun is then loaded with findById.
            c = DatabaseHelper.getInstance().getReadableDatabase().query("guns",
                    new String[]{"_id", "serialNumber"},
                    "serialNumber = ?", new String[]{serialNumber},
                    null, null, null, null);
            // Every gun with this serial number; the editor leaves out the gun it shows.
            if (c.getCount() > 0)
            {
                while (c.moveToNext())
                {
                    guns.add(findById(c.getString(c.getColumnIndexOrThrow("_id"))));
                }
            }
        }
        catch (Exception e)
        {
            // A failed query is only logged; the caller gets the guns collected so far, or an
            // empty list.
            Log.d("GunSafe", "Could not query readable database.", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return guns;
    }

    public void save(Firearm gun)
    {
        // A null result means no stored row with this id, and that decides between insert and
        // update below.
        Firearm oldGun = findById(gun.getId());
        boolean exists = oldGun != null;
        // A gun equal to its stored copy (by Firearm.equals) is not written at all and its last
        // update time stays unchanged. For a new gun oldGun is null, and equals against null is
        // false by contract, so it is written.
        if (!gun.equals(oldGun))
        {
            // Sets the time on the caller's object too, before it is copied into the values.
            gun.setLastUpdate(System.currentTimeMillis());
            ContentValues values = new ContentValues();
            DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();
            try
            {
                values.clear();
                values.put("_id", gun.getId());
                values.put(GunField.MODEL_FIELD.getColumnName(), gun.getModel());
                values.put(GunField.MANUFACTURER_FIELD.getColumnName(),
                        gun.getManufacturer());
                values.put(GunField.NAME_FIELD.getColumnName(), gun.getName());
                values.put(GunField.ACTION_FIELD.getColumnName(),
                        gun.getAction());
                values.put(GunField.CALIBER_FIELD.getColumnName(),
                        gun.getCaliber());
                values.put(GunField.SECONDARY_CALIBER_FIELD.getColumnName(),
                        gun.getSecondaryCaliber());
                values.put(GunField.SERIAL_NUMBER_FIELD.getColumnName(),
                        gun.getSerialNumber());
                values.put(GunField.TYPE_FIELD.getColumnName(),
                        gun.getType());
                values.put(GunField.DATE_FIELD.getColumnName(),
                        gun.getDateAcquired());
                values.put(GunField.CLEANING_DATE_FIELD.getColumnName(),
                        gun.getDateCleaned());
                values.put(GunField.COST_FIELD.getColumnName(),
                        gun.getCost());
                values.put(GunField.VALUE_FIELD.getColumnName(),
                        gun.getValue());
                values.put(GunField.NOTES_FIELD.getColumnName(),
                        gun.getNotes());
                values.put(GunField.ROUNDS_FIRED_FIELD.getColumnName(),
                        gun.getRoundsFired());
                values.put(GunField.SELLER_ID_FIELD.getColumnName(),
                        gun.getSellerId());
                values.put(GunField.BUYER_ID_FIELD.getColumnName(),
                        gun.getBuyerId());
                values.put(GunField.SOLD_DATE_FIELD.getColumnName(),
                        gun.getDateSold());
                values.put(GunField.SOLD_PRICE_FIELD.getColumnName(),
                        gun.getSoldPrice());
                values.put(GunField.IS_SOLD_FIELD.getColumnName(),
                        gun.isSold() ? 1 : 0);
                values.put(GunField.SOLD_NOTES.getColumnName(),
                        gun.getSoldNotes());
                values.put(GunField.BARREL_LENGTH_FIELD.getColumnName(),
                        gun.getBarrelLength());
                // Stored as the enum ordinal; findById turns it back with values()[ordinal], so
                // reordering the constants of MeasureUnit would change the unit of every stored
                // gun.
                values.put(GunField.UNITS_FIELD.getColumnName(),
                        gun.getMeasureUnit().ordinal());
                values.put(GunField.FINISH_FIELD.getColumnName(),
                        gun.getFinish());
                values.put(GunField.YEAR_FIELD.getColumnName(),
                        gun.getYearOfManufacture());
                values.put(GunField.COUNTRY_FIELD.getColumnName(),
                        gun.getCountryOfManufacture());
                values.put(GunField.LAST_UPDATE_FIELD.getColumnName(),
                        gun.getLastUpdate());
                values.put(GunField.INITIAL_CREATE_FIELD.getColumnName(),
                        gun.getInitialCreate());

                if (!exists)
                {
                    // Replaces the value put above, so an inserted row always gets the current
                    // time as its creation time; an update keeps what the gun carries.
                    values.put(GunField.INITIAL_CREATE_FIELD.getColumnName(),
                            System.currentTimeMillis());
                    DatabaseHelper.getInstance().getWritableDatabase().insert("guns", null,
                            values);
                }
                else
                {
                    // Every column is rewritten, not just the changed ones.
                    DatabaseHelper.getInstance().getWritableDatabase().update("guns", values,
                            "_id = ?", new String[]{gun.getId()});
                }

                DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
            }
            finally
            {
                DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
            }
        }
    }

    /**
     * fields and directions are parallel lists, and directions needs at least as many entries as
     * fields. Example: [NAME_FIELD, COST_FIELD] with [false, true] gives "name COLLATE NOCASE  ASC
     * ,cost + 0  DESC". An empty list gives "".
     */
    public final String buildOrderClause(List<GunColumn> fields,
                                         List<Boolean> directions)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < fields.size(); i++)
        {
            GunColumn field = fields.get(i);
            boolean desc = directions.get(i);
            result.append(field.getColumnName());
            result.append(field.getOrderClause(desc));

            if (i < fields.size() - 1)
            {
                // The separator goes only between fields, so the clause never ends with a comma.
                result.append(" ,");
            }
        }

        return result.toString();
    }

    public String[] getActions()
    {
        // The names from ValueProvider are passed with the guns.action column to
        // ColumnValues.mergeWithColumn, which builds the list the action field offers.
        return ColumnValues.mergeWithColumn(ValueProvider.getInstance().getActionNames(),
                "guns", GunField.ACTION_FIELD.getColumnName());
    }

    public void duplicate(final String gunId)
    {
        Firearm gun = findById(gunId);
        // Only a non-empty name gets the "Copy of " prefix; an unnamed gun keeps showing its
        // manufacturer, model and serial.
        if (!gun.getName().isEmpty())
        {
            gun.setName("Copy of " + gun.getName());
        }
        // A fresh UUID means save finds no stored row and inserts a new one with its own creation
        // time, leaving the original untouched.
        gun.setId(UUID.randomUUID().toString());
        save(gun);
    }

    public String[] getCalibers()
    {
        // Two merges in a row: the ammo calibers first with guns.caliber, then with the caliber
        // column of the ammo_count table, which has the same name.
        return ColumnValues.mergeWithColumn(ColumnValues.mergeWithColumn(AmmoStore.CALIBERS,
                "guns", GunField.CALIBER_FIELD.getColumnName()),
                "ammo_count",
                GunField.CALIBER_FIELD.getColumnName());
    }

    public String[] getCountries()
    {
        return ColumnValues.mergeWithColumn(countries,
                "guns", GunField.COUNTRY_FIELD.getColumnName());
    }

    public List<String> getAllNames()
    {
        // The list holds gun ids from getIds, ordered by SortOrder.NAME and limited to unsold
        // guns.
        return getIds(SortOrder.NAME, true, false);
    }

    public Firearm getNextToClean()
    {
        Firearm result = null;
        // cleaningdate 0 means no cleaning date is set, so those guns are skipped; with LIMIT 1
        // and ascending order the result is the gun with the oldest cleaning date, or null when
        // none has one.
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query("guns",
                        new String[]{"_id", "cleaningdate"},
                        "cleaningdate > 0 AND is_sold != 1",
                        null, null, null, "cleaningdate ASC", "1");

        try
        {
            if (c.moveToNext())
            {
                result = findById(c.getString(c.getColumnIndexOrThrow("_id")));
            }
        }
        finally
        {
            c.close();
        }
        return result;
    }

    public String[] getFinishes()
    {
        return ColumnValues.mergeWithColumn(finishes,
                "guns", GunField.FINISH_FIELD.getColumnName());
    }

    public Firearm findById(final String gunId)
    {
        Firearm newGun = null;
        Cursor c;
        try
        {
            // _id is the primary key, so at most one row comes back.
            c = DatabaseHelper.getInstance().getReadableDatabase()
                    .query("guns", null,
                            "_id = ?", new String[]{gunId},
                            null, null, "_id", null);
        }
        catch (Exception e)
        {
            Log.d("GunSafe", "Could not query readable database.", e);
            // A failed query is logged and reads as "not found".
            return null;
        }

        if (c.moveToFirst())
        {
            newGun = new Firearm();
            newGun.setId(c.getString(c.getColumnIndexOrThrow("_id")));
            newGun.setName(c.getString(c.getColumnIndexOrThrow(
                    GunField.NAME_FIELD.getColumnName())));
            newGun.setManufacturer(c.getString(c.getColumnIndexOrThrow(
                    GunField.MANUFACTURER_FIELD.getColumnName())));
            newGun.setModel(c.getString(c.getColumnIndexOrThrow(
                    GunField.MODEL_FIELD.getColumnName())));
            newGun.setAction(c.getString(c.getColumnIndexOrThrow(
                    GunField.ACTION_FIELD.getColumnName())));
            newGun.setCaliber(c.getString(c.getColumnIndexOrThrow(
                    GunField.CALIBER_FIELD.getColumnName())));
            newGun.setSecondaryCaliber(c.getString(c.getColumnIndexOrThrow(
                    GunField.SECONDARY_CALIBER_FIELD.getColumnName())));
            newGun.setSerialNumber(c.getString(c.getColumnIndexOrThrow(
                    GunField.SERIAL_NUMBER_FIELD.getColumnName())));
            newGun.setType(c.getString(c.getColumnIndexOrThrow(
                    GunField.TYPE_FIELD.getColumnName())));
            newGun.setDateAcquired(c.getLong(c.getColumnIndexOrThrow(
                    GunField.DATE_FIELD.getColumnName())));
            newGun.setDateCleaned(c.getLong(c.getColumnIndexOrThrow(
                    GunField.CLEANING_DATE_FIELD.getColumnName())));
            newGun.setCost(c.getString(c.getColumnIndexOrThrow(
                    GunField.COST_FIELD.getColumnName())));
            newGun.setValue(c.getString(c.getColumnIndexOrThrow(
                    GunField.VALUE_FIELD.getColumnName())));
            newGun.setNotes(c.getString(c.getColumnIndexOrThrow(
                    GunField.NOTES_FIELD.getColumnName())));
            newGun.setRoundsFired(c.getLong(c.getColumnIndexOrThrow(
                    GunField.ROUNDS_FIRED_FIELD.getColumnName())));
            newGun.setSellerId(c.getString(c.getColumnIndexOrThrow(
                    GunField.SELLER_ID_FIELD.getColumnName())));
            newGun.setBuyerId(c.getString(c.getColumnIndexOrThrow(
                    GunField.BUYER_ID_FIELD.getColumnName())));
            newGun.setSoldPrice(c.getString(c.getColumnIndexOrThrow(
                    GunField.SOLD_PRICE_FIELD.getColumnName())));
            newGun.setDateSold(c.getLong(c.getColumnIndexOrThrow(
                    GunField.SOLD_DATE_FIELD.getColumnName())));
            // Only the stored value 1 counts as sold.
            newGun.setSold(c.getInt(c.getColumnIndexOrThrow(
                    GunField.IS_SOLD_FIELD.getColumnName())) == 1);
            newGun.setSoldNotes(c.getString(c.getColumnIndexOrThrow(
                    GunField.SOLD_NOTES.getColumnName())));
            newGun.setFinish(c.getString(c.getColumnIndexOrThrow(
                    GunField.FINISH_FIELD.getColumnName())));
            newGun.setBarrelLength(c.getFloat(c.getColumnIndexOrThrow(
                    GunField.BARREL_LENGTH_FIELD.getColumnName())));
            // The stored ordinal indexes MeasureUnit.values(), so the value must be within the
            // range of constants.
            newGun.setMeasureUnit(Firearm.MeasureUnit.values()[c.getInt(
                    c.getColumnIndexOrThrow(GunField.UNITS_FIELD.getColumnName()))]);
            newGun.setCountryOfManufacture(c.getString(c.getColumnIndexOrThrow(
                    GunField.COUNTRY_FIELD.getColumnName())));
            newGun.setYearOfManufacture(c.getLong(c.getColumnIndexOrThrow(
                    GunField.YEAR_FIELD.getColumnName())));
            newGun.setLastUpdate(c.getLong(c.getColumnIndexOrThrow(
                    GunField.LAST_UPDATE_FIELD.getColumnName())));
            newGun.setInitialCreate(c.getLong(c.getColumnIndexOrThrow(
                    GunField.INITIAL_CREATE_FIELD.getColumnName())));
        }

        // Returns null when no row matched.
        c.close();
        return newGun;
    }

    public List<String> getIds(SortOrder order, boolean activeOnly, boolean reverse)
    {
        List<String> ids = new ArrayList<>();
        Cursor c = queryCursor(order, activeOnly);
        int idIdx = c.getColumnIndexOrThrow("_id");

        while (c.moveToNext())
        {
            if (reverse)
            {
                // Inserting at the front reverses the cursor order, so reverse gives the same sort
                // read backwards.
                ids.add(0, c.getString(idIdx));
            }
            else
            {
                ids.add(c.getString(idIdx));
            }
        }

        c.close();
        return ids;
    }

    public List<String> getIdsOrdered(List<GunColumn> orderedFields,
                                      List<Boolean> directions, boolean activeOnly)
    {
        List<String> ids = new ArrayList<>();
        Cursor c = queryOrderedCursor(orderedFields, directions, activeOnly);
        int idIdx = c.getColumnIndexOrThrow("_id");

        while (c.moveToNext())
        {
            ids.add(c.getString(idIdx));
        }

        c.close();
        return ids;
    }

    public Cursor getSummaryCursor()
    {
        // No ORDER BY and no sold filter; the caller must close the cursor.
        return DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT _id as _id, " + GunField.MANUFACTURER_FIELD.getColumnName()
                        + ", " + GunField.MODEL_FIELD.getColumnName()
                        + ", " + GunField.NAME_FIELD.getColumnName() + ", "
                        + GunField.IS_SOLD_FIELD.getColumnName() + " FROM "
                        + "guns", null);
    }

    public final Cursor queryCursor(SortOrder order, boolean activeOnly)
    {
        // Active means not sold; sold guns have is_sold 1.
        String where = activeOnly ? GunField.IS_SOLD_FIELD.getColumnName() + " != 1" : null;

        return DatabaseHelper.getInstance().getReadableDatabase().query("guns",
                null, where, null, null, null, SortOrder.getOrderBy(order), null);
    }

    public final Cursor queryOrderedCursor(List<GunColumn> orderFields,
                                           List<Boolean> directions,
                                           boolean activeOnly)
    {
        String where = activeOnly ? GunField.IS_SOLD_FIELD.getColumnName() + " != 1" : null;
        // The custom sort fields and directions become the ORDER BY through buildOrderClause.
        String orderBy = buildOrderClause(orderFields, directions);

        return DatabaseHelper.getInstance().getReadableDatabase().query("guns",
                null, where, null, null, null, orderBy, null);
    }

    public Firearm findByName(final String name)
    {
        // LIKE without wildcards in the argument compares the whole name case-insensitively for
        // ASCII letters, but a % or _ typed in the name acts as a wildcard. With no ORDER BY, the
        // row returned when several match is not fixed.
        Cursor nameSearch = DatabaseHelper.getInstance().getReadableDatabase().query("guns",
                null, "name like ?", new String[]{name}, null, null, null, null);
        try
        {
            if (nameSearch.moveToNext())
            {
                return findById(nameSearch.getString(nameSearch.getColumnIndexOrThrow("_id")));
            }
        }
        finally
        {
            nameSearch.close();
        }
        return null;
    }

    public List<Firearm> getAll()
    {
        List<Firearm> guns = new ArrayList<>();
        // Every gun, sold ones included, each loaded again with its own findById query.
        Cursor c = getSummaryCursor();

        while (c.moveToNext())
        {
            guns.add(findById(c.getString(c.getColumnIndexOrThrow("_id"))));
        }

        c.close();
        return guns;
    }

    public List<Firearm> getSorted(SortOrder order, boolean activeOnly)
    {
        List<Firearm> guns = new ArrayList<>();
        Cursor c = queryCursor(order, activeOnly);

        while (c.moveToNext())
        {
            guns.add(findById(c.getString(c.getColumnIndexOrThrow("_id"))));
        }

        c.close();
        return guns;
    }

    public List<Firearm> search(SortOrder order, final String searchTerm,
                             SearchMode mode, final String... columns)
    {
        // A null order falls back to name order.
        SortOrder sortOrder = order == null ? SortOrder.NAME : order;
        StringBuilder whereClause = new StringBuilder();

        for (String column : columns)
        {
            // A row matches when any of the columns matches.
            if (whereClause.length() > 0)
            {
                whereClause.append(" OR ");
            }
            // Column names go into the SQL text as given, so they must come from code; only the
            // search term is bound through the arguments.
            whereClause.append(column);
            whereClause.append(" ");

            switch (mode)
            {
                case Exact:
                    whereClause.append("= ? ");
                    break;
                case Contains:
                case Starts_with:
                case Ends_with:
                    whereClause.append("LIKE ? ");
                    break;
                default:
                    break;
            }

            // Every column comparison, "=" or LIKE, ignores letter case.
            whereClause.append("COLLATE NOCASE");
        }

        // One argument per placeholder, all with the same pattern. Example: mode Starts_with, term
        // "ab", columns name and model give "name LIKE ? COLLATE NOCASE OR model LIKE ? COLLATE
        // NOCASE" with arguments "ab%" and "ab%".
        String[] args = new String[columns.length];
        switch (mode)
        {
            case Exact:
                Arrays.fill(args, searchTerm);
                break;
            case Contains:
                // The term itself is not escaped, so a % or _ in it is a wildcard too.
                Arrays.fill(args, "%" + searchTerm + "%");
                break;
            case Starts_with:
                Arrays.fill(args, searchTerm + "%");
                break;
            case Ends_with:
                Arrays.fill(args, "%" + searchTerm);
                break;
            default:
                break;
        }

        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query("guns", null,
                        whereClause.toString(), args, null, null,
                        SortOrder.getOrderBy(sortOrder), null);

        List<Firearm> list = new ArrayList<>();
        while (c.moveToNext())
        {
            // Sold guns are included; search applies no is_sold filter.
            list.add(findById(c.getString(c.getColumnIndexOrThrow("_id"))));
        }

        c.close();
        return list;
    }

    public String[] getManufacturers()
    {
        return ColumnValues.mergeWithColumn(manufacturers, "guns",
                GunField.MANUFACTURER_FIELD.getColumnName());
    }

    public String[] getModels(final String manufacturer)
    {
        // With no manufacturer, every model in the map is offered together with all stored models.
        if (manufacturer == null || manufacturer.isEmpty())
        {
            return ColumnValues.mergeWithColumn(models.values().toArray(new String[]{}),
                    "guns", GunField.MODEL_FIELD.getColumnName());
        }

        // With a manufacturer, its models from ValueProvider are merged only with stored models of
        // guns whose manufacturer column matches it.
        return ColumnValues.mergeWithColumnWhere(ValueProvider.getInstance().getModelsFor(manufacturer),
                "guns", GunField.MODEL_FIELD.getColumnName(), GunField.MANUFACTURER_FIELD
                        .getColumnName(), manufacturer);
    }

    public Firearm getLatestPurchased()
    {
        Firearm result = null;
        // Newest purchase date first with LIMIT 1; guns with no purchase date (0) are skipped and
        // sold guns are included. Returns null when no gun has a date.
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query("guns",
                        new String[]{"_id", "date"},
                        "date > 0",
                        null, null, null, "date DESC", "1");

        try
        {
            if (c.moveToNext())
            {
                result = findById(c.getString(c.getColumnIndexOrThrow("_id")));
            }
        }
        finally
        {
            c.close();
        }
        return result;
    }

    public String[] getTypes()
    {
        // Built-in types merged with the values already stored in guns.type.
        return ColumnValues.mergeWithColumn(types,
                "guns", GunField.TYPE_FIELD.getColumnName());
    }

    static
    {
        // Runs when the class is initialized, so models exists before any getModels call.
        models = new HashMap<>();
    }
}
