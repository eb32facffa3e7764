/*
 * Stores accessory records in an SQLCipher database spread over three tables: the main accessories
 * table, a guns_to_accessories link table and value_to_unit_of_measure, which holds the chosen
 * unit per field. The accessories schema is generated from the AccessoryField enum, and onCreate
 * and onUpgrade build or migrate all three tables. saveAccessory writes all three in one
 * transaction, and getAccessory reads them back into one Accessory. The list and id queries call
 * getAccessory once per row. The suggestion getters pair each built-in array with a column and
 * pass both to ColumnValues, and displayName picks a readable label.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.Accessory.AccessoryField;

public class AccessoryStore {

    /**
     * Lazily created by the synchronized getInstance; the field and the constructor are both
     * public, so code can also assign or create an instance directly.
     */
    public static AccessoryStore instance;
    public static synchronized AccessoryStore getInstance() {
        if(instance == null)
            instance = new AccessoryStore();
        return instance;
    }

    /**
     * The returned helper is discarded; the call only ensures the DatabaseHelper singleton exists
     * before any query below uses it.
     */
    public AccessoryStore() {
        DatabaseHelper.getInstance();
    }

    /**
     * Built-in suggestion lists; each getter near the end of the class hands one of these to
     * ColumnValues together with the column it describes.
     */
    public final String[] manufacturers = new String[]{
            "Black Hills",
            "Blazer",
            "Brenneke",
            "CCI",
            "Cor-Bon",
            "Federal Premium",
            "Fiocchi",
            "FN Herstal",
            "Hornady",
            "Magtech",
            "Nosler",
            "Remington",
            "Sellier & Bellot",
            "Tula",
            "Winchester",
            "Wolf"
    };
    /**
     * Holds no built-in entries, so getModels supplies ColumnValues nothing beyond the Model
     * column itself.
     */
    public final String[] models = new String[]{};

    public final String[] magnifications = new String[]{
            "2x",
            "4x",
            "8x",
            "10x",
            "16x"
    };
    public final String[] finishes = new String[]{
            "Brass",
            "Nickel",
            "Gun Metal",
            "Steel",
            "Gold"
    };
    public final String[] capacities = new String[]{
            "7",
            "8",
            "17",
            "30"
    };
    public final String[] colors = new String[]{
            "Blue",
            "Green",
            "Red",
            "Infrared"
    };
    public final String[] batteryTypes = new String[]{
            "CR123A",
            "AG-14 / LR44",
            "377",
            "AA",
            "AAA"
    };
    public final String[] linearUnits = new String[]{
            "cm",
            "mm",
            "m",
            "inches",
            "feet"
    };
    public final String[] massUnits = new String[]{
            "mg",
            "g",
            "kg",
            "oz",
            "lbs"
    };
    public final String[] volumeUnits = new String[]{
      "ml",
      "l",
      "oz",
      "gal"
    };

    public final String[] materials = new String[]{
      "Leather",
      "Kydex",
      "Hybrid",
      "Cloth",
    };
    public final String[] carryPositions = new String[]{
      "OWB",
      "IWB",
      "Shoulder",
      "Ankle",
      "Belly",
      "Purse",
      "Briefcase"
    };
 
    /**
     * Each constant carries an ORDER BY clause that queryAccessories passes straight to query;
     * later columns only break ties left by earlier ones, and COLLATE NOCASE makes text
     * comparisons ignore case.
     */
    public enum SortOrder implements OrderOption {
        /**
         * Built through the no-argument constructor, so it carries no column list of its own.
         */
        DB_ORDER,
        TYPE(
              Accessory.AccessoryField.Type + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Name + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        ),
        MANUFACTURER(
              Accessory.AccessoryField.Manufacturer + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Type + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Name + " COLLATE NOCASE ASC"),
        NAME(
              Accessory.AccessoryField.Name + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Type + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Manufacturer + " COLLATE NOCASE ASC"),
        /**
         * Newest acquisition first, since DATE columns are stored as INTEGER and DESC puts larger
         * values first; ties fall back to type, name, then manufacturer.
         */
        DATE(
              Accessory.AccessoryField.Date_Acquired + " COLLATE NOCASE DESC ,"
            + Accessory.AccessoryField.Type + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Name + " COLLATE NOCASE ASC ,"
            + Accessory.AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        ),
        /**
         * No direction is given for LastUpdate, so SQLite's default ascending order applies and
         * the least recently updated rows come first.
         */
        LAST_UPDATE(
                Accessory.AccessoryField.LastUpdate + " ,"
                        + Accessory.AccessoryField.Name + " COLLATE NOCASE ASC ,"
                        + Accessory.AccessoryField.Type + " COLLATE NOCASE ASC ,"
                        + Accessory.AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        ),
        /**
         * Newest creation first; rows migrated with the DEFAULT 0 creation time sort after every
         * row created by saveAccessory.
         */
        CREATE(
                Accessory.AccessoryField.InitialCreate + " DESC ,"
                        + Accessory.AccessoryField.Name + " COLLATE NOCASE ASC ,"
                        + Accessory.AccessoryField.Type + " COLLATE NOCASE ASC ,"
                        + Accessory.AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        );

        public String sortClause;

        private SortOrder(String sortClause) {
            this.sortClause = sortClause;
        }
        private SortOrder () {
            this("");
        }

        /**
         * Returns the stored clause unchanged; queryAccessories uses it as the orderBy argument.
         */
        public static String getOrderClause(SortOrder sortOrder) {
            return sortOrder.sortClause;
        }
    };


    // DB Functions

    public static final String createTableSql = buildCreateTableSql();
    /**
     * Walks every AccessoryField in declaration order and emits one column per field. PRIMARY is
     * tested first, so it wins over any other type the field has. INTEGER and DATE both map to
     * INTEGER, FLOAT maps to REAL and everything else to TEXT. Example: a primary field A and a
     * float field B give "CREATE TABLE accessories (A TEXT PRIMARY KEY, B REAL);".
     */
    public static String buildCreateTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append("accessories").append(" (");
        for(AccessoryField field : AccessoryField.values()) {
            sb.append(field.name());
            if(field.hasColumnType(Accessory.ColumnType.PRIMARY))
                sb.append(" TEXT PRIMARY KEY");
            else if(field.hasColumnType(Accessory.ColumnType.INTEGER) ||
                    field.hasColumnType(Accessory.ColumnType.DATE)) {
                sb.append(" INTEGER");
            } else if(field.hasColumnType(Accessory.ColumnType.FLOAT)){
                sb.append(" REAL");
            } else {
                sb.append(" TEXT");
            }

            sb.append(", ");
        }
        // Swaps the ", " left after the last column for the closing ");".
        sb.replace(sb.length()-2, sb.length(), ");");
        return sb.toString();
    }

    /**
     * The link and unit tables have no key or uniqueness constraint; saveAccessory avoids
     * duplicate rows by deleting links before reinserting them and by updating a unit row before
     * inserting one.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
        db.execSQL("CREATE TABLE guns_to_accessories (gunId TEXT, accessoryId TEXT);");
        db.execSQL("CREATE TABLE value_to_unit_of_measure (accessoryId TEXT, field TEXT, field_feature TEXT, unit_of_measure TEXT);");
    }

    /**
     * createTableSql already lists every current AccessoryField, so a database older than 18 gets
     * the full accessories table at once. This is why each ALTER block below is limited to
     * oldVersion 18 or above: repeating those columns would add them twice.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 18) {
            db.execSQL(createTableSql);
            db.execSQL("CREATE TABLE guns_to_accessories (gunId TEXT, accessoryId TEXT);");
        }

        // Only a database at exactly version 18 lacks these three columns; any older one received
        // them from createTableSql above.
        if (oldVersion == 18) {
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.Serial_Number.name() +
                    " TEXT ");
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.Quantity.name() +
                    " REAL ");
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.Number.name() +
                    " INTEGER ");
        }

        // Covers both cases: below 18 this creates the unit table for the first time, and at 18 it
        // adds the table that version lacked.
        if (oldVersion < 19) {
            db.execSQL("CREATE TABLE value_to_unit_of_measure (accessoryId TEXT, field TEXT, field_feature TEXT, unit_of_measure TEXT);");
        }

        // Runs only for versions 18 to 20.
        if (oldVersion >= 18 && oldVersion < 21) {
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.Material.name() +
                    " TEXT ");
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.CarryPosition.name() +
                    " TEXT ");
        }

        // DEFAULT 0 fills existing rows, so under LAST_UPDATE a migrated row sorts before any row
        // saved since, and under CREATE it sorts after all of them.
        if (oldVersion < 27 && oldVersion >= 18) {
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.LastUpdate.name() +
                    " INTEGER DEFAULT 0 ");
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.InitialCreate.name() +
                    " INTEGER DEFAULT 0 ");
        }

        if (oldVersion < 29 && oldVersion >= 18) {
            db.rawExecSQL("ALTER TABLE accessories" +
                    " ADD COLUMN " + AccessoryField.Rounds.name() +
                    " INTEGER ");
        }
    }

    /**
     * Removes the accessory row, its gun links and its unit rows together; if any delete throws,
     * setTransactionSuccessful is skipped and endTransaction rolls all three back.
     */
    public void deleteAccessory(String aid){
        try {
            DatabaseHelper.getInstance().getWritableDb().beginTransaction();
            DatabaseHelper.getInstance().getWritableDb().delete("accessories",
                    AccessoryField._id.name() + " =?",
                    new String[]{aid});
            DatabaseHelper.getInstance().getWritableDb().delete("guns_to_accessories",
                    "accessoryId = ?",
                    new String[]{aid});
            DatabaseHelper.getInstance().getWritableDb().delete("value_to_unit_of_measure",
                    "accessoryId = ?",
                    new String[]{aid});
            DatabaseHelper.getInstance().getWritableDb().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDb().endTransaction();
        }
        // Runs only after the transaction has ended without an exception; media cleanup is not
        // part of the rollback.
        MediaManager.getInstance().deleteMediaForForeign("accessories", aid);
    }

    /**
     * Decides between insert and update by loading the whole accessory first, outside the
     * transaction. Fields without a value are written as NULL, so an update clears them. Numeric
     * values must be Number instances, otherwise the cast throws and the transaction rolls back.
     * INTEGER values are narrowed to int here even though getAccessory reads them back as long.
     */
    public void saveAccessory(Accessory accessory) {
        boolean isUpdate = getAccessory(accessory.getId()) != null;
        ContentValues values = new ContentValues();
        DatabaseHelper.getInstance().getWritableDb().beginTransaction();
        try {
            values.clear();
            for (AccessoryField field : accessory.getFields()) {
                if(!accessory.hasField(field)) {
                    values.putNull(field.name());
                    continue;
                }
                if(field.hasColumnType(Accessory.ColumnType.DATE))
                    values.put(field.name(), Long.valueOf(((Number) accessory.getValue(field)).longValue()));
                else if (field.hasColumnType(Accessory.ColumnType.INTEGER))
                    values.put(field.name(), Integer.valueOf(((Number) accessory.getValue(field)).intValue()));
                else if(field.hasColumnType(Accessory.ColumnType.FLOAT))
                    values.put(field.name(), Float.valueOf(((Number) accessory.getValue(field)).floatValue()));
                else
                    values.put(field.name(), accessory.getValue(field).toString());
            }
            // Set after the field loop so it overrides any LastUpdate the accessory carried;
            // InitialCreate is likewise overwritten, but only on insert, so a copy gets its own
            // creation time.
            values.put(AccessoryField.LastUpdate.name(), System.currentTimeMillis());
            if(!isUpdate) {
                values.put(AccessoryField.InitialCreate.name(), System.currentTimeMillis());
                DatabaseHelper.getInstance().getWritableDb().insert("accessories", null, values);
            } else
            {
                DatabaseHelper.getInstance().getWritableDb().update("accessories", values,
                        AccessoryField._id.name() + " = ?", new String[]{accessory.getId()});
            }
            // Gun links are replaced wholesale: all old rows for this accessory go first, then one
            // row is inserted per id in getGunIds, duplicates included.
            DatabaseHelper.getInstance().getWritableDb().delete("guns_to_accessories",
                    "accessoryId = ?",
                    new String[]{accessory.getId()});
            for ( String gunId : accessory.getGunIds()) {
                values.clear();
                values.put("gunId", gunId);
                values.put("accessoryId", accessory.getId());
                DatabaseHelper.getInstance().getWritableDb().insert("guns_to_accessories",
                        null,
                        values);
            }
            // Upserts one row per field in the unit map, matched on accessoryId and field: update
            // first, and insert only when no row changed. Rows for fields no longer in the map
            // stay in the table.
            for(AccessoryField field : accessory.getUnits().keySet()){
                values.clear();
                values.put("accessoryId", accessory.getId());
                values.put("field", field.name());
                // A field with none of the three unit types gets no field_feature, and the getters
                // that filter on field_feature then never see its unit.
                if(field.hasColumnType(Accessory.ColumnType.UNITS_LINEAR))
                    values.put("field_feature", Accessory.ColumnType.UNITS_LINEAR.name());
                else if(field.hasColumnType(Accessory.ColumnType.UNITS_MASS))
                    values.put("field_feature", Accessory.ColumnType.UNITS_MASS.name());
                else if(field.hasColumnType(Accessory.ColumnType.UNITS_VOLUME))
                    values.put("field_feature", Accessory.ColumnType.UNITS_VOLUME.name());

                values.put("unit_of_measure", accessory.getUnits().get(field));
                int rowAffected = DatabaseHelper.getInstance().getWritableDb().update("value_to_unit_of_measure",
                        values, "accessoryId = ? AND field = ?",
                        new String[]{accessory.getId(), field.name()});
                if(rowAffected < 1){
                    DatabaseHelper.getInstance().getWritableDb().insert("value_to_unit_of_measure",
                            null,
                            values);
                }
            }

            DatabaseHelper.getInstance().getWritableDb().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDb().endTransaction();
        }
    }
    
    /**
     * getAccessory returns null for an unknown id, so copyAid must exist or hasField throws. The
     * fresh UUID makes saveAccessory take the insert path, and the copy keeps the gun links and
     * units loaded from the original. Example: Name "Red Dot" becomes "Copy of Red Dot".
     */
    public void copyAccessory(String copyAid) {
        Accessory accessory = getAccessory(copyAid);
        if (accessory.hasField(Accessory.AccessoryField.Name)) {
            accessory.setValue(Accessory.AccessoryField.Name,
                    "Copy of " + accessory.getValue(Accessory.AccessoryField.Name));
        }
        accessory.setId(UUID.randomUUID().toString());
        saveAccessory(accessory);
    }

    /**
     * Rows come in no particular order because no orderBy is given; each row then costs a separate
     * getAccessory lookup, including its unit and link queries.
     */
    public List<Accessory> getAllAccessories() {
        List<Accessory> accessories = new ArrayList<>();
        Cursor cursor = queryAllAccessories();
        while(cursor.moveToNext()){
            accessories.add(getAccessory(cursor.getString(cursor.getColumnIndex(AccessoryField._id.name()))));
        }
        cursor.close();
        return accessories;
    }

    /**
     * A link whose accessoryId has no accessories row makes getAccessory return null, and that
     * null is added to the list.
     */
    public List<Accessory> getAccessoriesForGun(String gid) {
        List<Accessory> accessories = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance().getReadableDb().query("guns_to_accessories",
                null, "gunId = ?", new String[]{gid}, null, null, null);
        while(cursor.moveToNext()) {
            accessories.add(getAccessory(cursor.getString(cursor.getColumnIndex("accessoryId"))));
        }
        cursor.close();
        return accessories;
    }

    /**
     * Returns null when no row matches the id. NULL columns are skipped, so the accessory reports
     * no value for them, and isText is checked before the numeric types. Because of that skip, a
     * unit is loaded only for a field whose value is not NULL. Gun ids are attached only when the
     * row was found.
     */
    public Accessory getAccessory(String aid) {
        Accessory accessory = null;
        Cursor cursor = DatabaseHelper.getInstance().getReadableDb().query("accessories", null
                , AccessoryField._id.name() + " = ?", new String[]{aid}, null, null, AccessoryField._id.name(), null);
        if(cursor.moveToFirst()) {
            accessory = new Accessory();
            for(AccessoryField field : AccessoryField.values()) {
                int colIndex = cursor.getColumnIndex(field.name());
                if( cursor.isNull(colIndex) )
                    continue;
                Object value = null;
                if(field.isText())
                {
                    value = cursor.getString(colIndex);
                    accessory.setValue(field, value);
                }
                else if(field.hasColumnType(Accessory.ColumnType.INTEGER)){
                    value = cursor.getLong(colIndex);
                    accessory.setValue(field, value);
                }
                else if(field.hasColumnType(Accessory.ColumnType.FLOAT)) {
                    value = cursor.getFloat(colIndex);
                    accessory.setValue(field, value);
                }
                else if(field.hasColumnType(Accessory.ColumnType.DATE)){
                    value = cursor.getLong(colIndex);
                    accessory.setValue(field, value);
                }
                if(field.hasAnyColumnType(Accessory.ColumnType.UNITS_LINEAR, Accessory.ColumnType.UNITS_MASS, Accessory.ColumnType.UNITS_VOLUME)){
                    Cursor uomCursor = DatabaseHelper.getInstance().getReadableDb().query("value_to_unit_of_measure",
                            null, "accessoryId = ? AND field = ?",
                            new String[]{aid, field.name()}, null, null, null);
                    if(uomCursor.moveToFirst()){
                        // The stored field name is parsed back with valueOf; the WHERE clause
                        // ensures it matches the current field, and only the first matching row is
                        // used.
                        accessory.setUnit(AccessoryField.valueOf(uomCursor.getString(uomCursor.getColumnIndex("field"))),
                                uomCursor.getString(uomCursor.getColumnIndex("unit_of_measure")));
                    }
                    uomCursor.close();
                }
            }
        }
        cursor.close();

        Cursor gunsCursor = DatabaseHelper.getInstance().getReadableDb().query("guns_to_accessories",
                null, "accessoryId = ?", new String[]{aid}, null, null, null, null);
        if (gunsCursor.moveToFirst()) {
            do {
                if (accessory != null) {
                    String gunId = gunsCursor.getString(gunsCursor.getColumnIndex("gunId"));
                    accessory.addGunId(gunId);
                }
            } while (gunsCursor.moveToNext());
        }
        gunsCursor.close();

        return accessory;
    }

    /**
     * Descending inserts each id at the front, which reverses the entire compound order,
     * tiebreakers included; rows a, b, c give [c, b, a].
     */
    public List<String> getAccessoryIds(SortOrder sortOrder, String typeFilter, boolean descending){
        List<String> accessoryIds = new ArrayList<>();
        Cursor cursor = queryAccessories(sortOrder, typeFilter);
        while(cursor.moveToNext()){
            if(descending)
                accessoryIds.add(0, cursor.getString(cursor.getColumnIndex(AccessoryField._id.name())));
            else
                accessoryIds.add(cursor.getString(cursor.getColumnIndex(AccessoryField._id.name())));
        }
        cursor.close();
        return accessoryIds;
    }

    public final Cursor queryAllAccessories() {
        return DatabaseHelper.getInstance().getReadableDb().query("accessories",
                null, null, null,
                null, null, null);
    }
    /**
     * A null typeFilter means no WHERE clause, so every type is returned; otherwise only rows
     * whose Type equals the filter exactly are returned.
     */
    public final Cursor queryAccessories(SortOrder sortOrder, String typeFilter){
        String selection = null;
        String [] selectionArgs = null;
        if(typeFilter != null) {
            selection = AccessoryField.Type + " = ?";
            selectionArgs = new String[]{ typeFilter };
        }
        return DatabaseHelper.getInstance().getReadableDb().query("accessories",
                null, selection, selectionArgs,
                null, null,
                SortOrder.getOrderClause(sortOrder));
    }

    /**
     * Each column getter passes one built-in array with the accessories column it belongs to; what
     * ColumnValues returns from them decides the result.
     */
    public String[] getBatteryTypes() {
        return ColumnValues.getColumnValues(batteryTypes, "accessories",
                AccessoryField.Battery_Type.name());
    }
    public String[] getCapacities() {
        return ColumnValues.getColumnValues(capacities, "accessories",
                AccessoryField.Capacity.name());
    }
    public String[] getColors() {
        return ColumnValues.getColumnValues(colors, "accessories",
                AccessoryField.Color.name());
    }
    /**
     * The unit getters read value_to_unit_of_measure filtered by field_feature, so linear, mass
     * and volume suggestions come only from rows saved with that feature.
     */
    public String[] getLinearUnits() {
        return ColumnValues.getColumnValuesWhere(linearUnits, "value_to_unit_of_measure",
                "unit_of_measure", "field_feature", Accessory.ColumnType.UNITS_LINEAR.name());
    }
    public String[] getMagnifications() {
        return ColumnValues.getColumnValues(magnifications, "accessories",
                AccessoryField.Magnification.name());
    }
    public String[] getFinishes() {
        return ColumnValues.getColumnValues(finishes, "accessories",
                AccessoryField.Finish.name());
    }
    public String[] getModels() {
        return ColumnValues.getColumnValues(models, "accessories",
                AccessoryField.Model.name());
    }
    public String[] getManufacturers() {
        return ColumnValues.getColumnValues(manufacturers, "accessories",
                AccessoryField.Manufacturer.name());
    }
    public String[] getMassUnits() {
        return ColumnValues.getColumnValuesWhere(massUnits, "value_to_unit_of_measure",
                "unit_of_measure", "field_feature", Accessory.ColumnType.UNITS_MASS.name());
    }
    public String[] getVolumeUnits() {
        return ColumnValues.getColumnValuesWhere(volumeUnits, "value_to_unit_of_measure",
            "unit_of_measure", "field_feature", Accessory.ColumnType.UNITS_VOLUME.name());
    }

    public String[] getMaterials() {
        return ColumnValues.getColumnValues(materials, "accessories",
          AccessoryField.Material.name());
    }

    public String[] getCarryPositions() {
        return ColumnValues.getColumnValues(carryPositions, "accessories",
          AccessoryField.CarryPosition.name());
    }

    /**
     * Picks the first available label: Name, then Manufacturer and Model joined by a space when
     * both exist, then the AccessoryType label for Type. Example: no name, an empty manufacturer
     * and model "M1" give "M1". A null accessory gives an empty result. The last branch needs Type
     * to hold a constant name of AccessoryType, or valueOf throws.
     */
    public static String displayName(Accessory accessory) {
        String name = "";
        if(accessory != null){
            if(hasValue(accessory.getValue(AccessoryField.Name))){
                name = accessory.getValue(AccessoryField.Name).toString();
            } else
            if(hasValue(accessory.getValue(AccessoryField.Manufacturer))
                    || hasValue(accessory.getValue(AccessoryField.Model))) {
                Object manufacturer = accessory.getValue(AccessoryField.Manufacturer);
                Object model = accessory.getValue(AccessoryField.Model);
                StringBuilder sb = new StringBuilder();
                if(hasValue(manufacturer))
                    sb.append(manufacturer);
                if(hasValue(model) && hasValue(manufacturer))
                    sb.append(" ");
                if(hasValue(model))
                    sb.append(model);
                name = sb.toString();
            } else {
                name = Accessory.AccessoryType.valueOf(accessory.getValue(Accessory.AccessoryField.Type).toString()).getLabel();
            }
        }
        return name;
    }

    /**
     * Treats null and a value whose text is empty alike as missing; a value of only spaces still
     * counts as present.
     */
    public static boolean hasValue(Object value){
        return (value != null && !value.toString().isEmpty());
    }
}
