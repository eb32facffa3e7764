/*
 * Stores locations and their links to records in other tables, using two SQLCipher tables. The
 * locations table is a tree in which each row names its parent through parent_id, and
 * location_lookup maps a foreign id and table name to a location id. Callers share one instance
 * from getInstance, and every read or write goes through DatabaseHelper's readable or writable
 * database. getLocation turns one row into a LocationItem and is reused by duplicateLocation,
 * getAllLocations, getLocationForForeign and saveLocation. addLookup, deleteLocation, deleteLookup
 * and saveLocation each write inside a transaction that commits only if setTransactionSuccessful
 * is reached before endTransaction.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Describes all the database interaction for the Location object.
 */
public class LocationDatabase {
    
    /**
     * Each constant holds the ORDER BY text that getLocationIds passes to its query. LAST_UPDATE
     * has no DESC, so it lists the least recently updated first, while CREATED lists the newest
     * first. Both then break ties by name and then description, ignoring case.
     */
    public enum SortOrder implements OrderOption {
        DB_ORDER(""),
        NAME("name COLLATE NOCASE ASC ,description COLLATE NOCASE ASC"), 
        LAST_UPDATE("last_update ,name COLLATE NOCASE ASC ,description COLLATE NOCASE ASC"),
        CREATED("initial_create DESC ,name COLLATE NOCASE ASC ,description COLLATE NOCASE ASC");


        public final String sqlClause;
        
        private SortOrder(String sqlClause) {
            this.sqlClause = sqlClause;
        }
        
        /**
         * Reads the clause of the given constant; a null order throws NullPointerException.
         */
        public static String getSqlClause(SortOrder order) {
            return order.sqlClause;
        }

    }
    
    /**
     * Creates the shared instance on the first call; because the method is synchronized, two
     * threads calling at once cannot each build one.
     */
    public static synchronized LocationDatabase getInstance() {
        if (instance == null) {
            instance = new LocationDatabase();
        }
        return instance;
    }
    
    private static final String TABLE_LOCATIONS = "locations";

    private static final String TABLE_LOCATION_LOOKUPS = "location_lookup";

    private static final String ID = "_id";
    private static final String PARENT_ID = "parent_id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String STREET_1 = "street1";
    private static final String STREET_2 = "street2";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String COUNTRY = "country";
    private static final String INITIAL_CREATE = "initial_create";
    private static final String LAST_UPDATE = "last_update";

    /**
     * Columns of the lookup table. The table has no key, so there is one row per foreign id and
     * table only because addLookup deletes before it inserts.
     */
    private static final String LOCATION_ID = "location_id";
    private static final String FOREIGN_ID = "foreign_id";
    private static final String FOREIGN_TABLE = "foreign_table";

    public static LocationDatabase instance = null;

    /**
     * Creates both tables on a fresh database. Ids are TEXT, and initial_create and last_update
     * hold the System.currentTimeMillis values written by saveLocation.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + TABLE_LOCATIONS
                + " (_id TEXT PRIMARY KEY , parent_id TEXT, name TEXT, description TEXT, latitude REAL, "
                + "longitude REAL, street1 TEXT, street2 TEXT, city TEXT, state TEXT, country TEXT, initial_create INTEGER, last_update INTEGER "
        + ");");
       
        db.execSQL("CREATE TABLE "
                + TABLE_LOCATION_LOOKUPS
                + " (location_id TEXT, foreign_id TEXT, foreign_table TEXT"
        + ");");

    }

    /**
     * Below version 28, both tables are created with the same schema as createTables; from version
     * 28 on, nothing changes here.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 28) {
            db.execSQL("CREATE TABLE "
                    + TABLE_LOCATIONS
                    + " (_id TEXT PRIMARY KEY , parent_id TEXT, name TEXT, description TEXT, latitude REAL, "
                    + "longitude REAL, street1 TEXT, street2 TEXT, city TEXT, state TEXT, country TEXT, initial_create INTEGER, last_update INTEGER "
            + ");");
           
            db.execSQL("CREATE TABLE "
                    + TABLE_LOCATION_LOOKUPS
                    + " (location_id TEXT, foreign_id TEXT, foreign_table TEXT"
            + ");");

        }
    }

    /**
     * Deletes every row from both tables but keeps the tables themselves.
     */
    public static void clearTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_LOCATIONS);
        db.execSQL("DELETE FROM " + TABLE_LOCATION_LOOKUPS);
    }
   

    // PUBLIC METHODS
    
    /**
     * Links a foreign record to a location, replacing any existing link.
     * @param locationId
     * @param foreignId
     * @param tableName
     */
    public void addLookup(String locationId, String foreignId, String tableName) {

        // The delete and the insert share one transaction, so afterwards the foreign record has
        // exactly one link, to locationId. If either step throws, its old links stay.
        DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();
        try {

            DatabaseHelper.getInstance().getWritableDatabase().delete(TABLE_LOCATION_LOOKUPS, 
                            FOREIGN_ID+" = ? AND "+FOREIGN_TABLE+" = ?", new String[] { foreignId, tableName });
            
            ContentValues lookupVal = new ContentValues();
            lookupVal.put(LOCATION_ID, locationId);
            lookupVal.put(FOREIGN_ID, foreignId);
            lookupVal.put(FOREIGN_TABLE, tableName);

            DatabaseHelper.getInstance().getWritableDatabase().insert(TABLE_LOCATION_LOOKUPS, null, lookupVal);

            DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
        }
         finally {
            DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
        }

    }

    /**
     * Saves a copy under a fresh random UUID, so saveLocation finds no row for it, inserts it and
     * stamps a new initial_create. A non-empty name gets the prefix "Copy of ", and an empty one
     * stays empty. Parent, address and coordinates carry over, but lookup links do not. An unknown
     * locId makes getLocation return null, and the next line then throws NullPointerException.
     */
    public void duplicateLocation(String locId) {
        LocationItem location = getLocation(locId);

        if (!location.getName().isEmpty()) {
            location.setName("Copy of " + location.getName());
        }

        location.setId(UUID.randomUUID().toString());

        saveLocation(location);

    }
    
    /**
     * Returns the foreign tables that have been 
     * connected to locations.
     * @return
     */
    public final List<String> getForeignTables() {
        List<String> tables = new ArrayList<String>();

        // The first argument requests DISTINCT, so each table name appears once however many links
        // it has.
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query(true, TABLE_LOCATION_LOOKUPS,
                        new String[] { FOREIGN_TABLE }, null, null,
                        null, null, null, null);

        while (c.moveToNext()) {
            tables.add(c.getString(c.getColumnIndexOrThrow(FOREIGN_TABLE)));
        }
        
        c.close();
        
        return tables;
    }
    
    /**
     * Gets the IDs that are associated with the provided location and/or the provided
     * location and the location's children. 
     * 
     * @param locationId
     * @param tableName
     * @param includeChildren
     * @return
     */
    public final List<String> getForeignIds(String locationId, String tableName, boolean includeChildren) {
        // With includeChildren the list starts with every descendant from getChildIds, and the
        // location itself is always appended last. One query then runs per location. For example,
        // a location with two children and no grandchildren costs three lookup queries on top of
        // the three child queries.
        List<String> locationIds;
        
        if (includeChildren) {
            locationIds = getChildIds(locationId);
        } else {
            locationIds = new ArrayList<String>(1);
        }
        
        // include the location itself
        locationIds.add(locationId);
        
        List<String> foreignIds = new ArrayList<String>();

        // cycle through the locations and add their foreign IDs
        for (String id : locationIds) {
            Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE_LOCATION_LOOKUPS, null, 
                    LOCATION_ID + " = ? AND " + FOREIGN_TABLE + " = ?",
                    new String[] { id, tableName }, null, null, null);

            while (c.moveToNext()) {
                foreignIds.add(c.getString(c.getColumnIndexOrThrow(FOREIGN_ID)));
            }
            
            c.close();
        }
        
        return foreignIds;
    }
    
    /**
     * getForeignIds runs once per distinct foreign table, so with includeChildren the whole child
     * walk is repeated for each table. Each resulting id is paired with the table it came from.
     */
    public List<ForeignRef> getAllLookups(String locationId, boolean includeChildren) {
        List<String> foreignTables = getForeignTables();
        List<ForeignRef> foreignRefs = new ArrayList<ForeignRef>();
        
        for (String table : foreignTables) {
            for (String id : getForeignIds(locationId, table, includeChildren)) {
                foreignRefs.add(new ForeignRef(id, table));
            }
        }
        
        return foreignRefs;
    }
  

    /**
     * One linked record: its id and the name of the table it belongs to.
     */
    public static class ForeignRef {
        public final String foreignId;
        public final String foreignTable;
        
        public ForeignRef(String foreignId, String foreignTable) {
            this.foreignId = foreignId;
            this.foreignTable = foreignTable;
        }
    }
    
    /**
     * Returns null both when the query throws and when no row has this id. At most one row can
     * match, since _id is the primary key.
     */
    public LocationItem getLocation(String id) {
        Cursor c;
        
        LocationItem location = null;
        try {
            c = DatabaseHelper.getInstance().getReadableDatabase()
                    .query(TABLE_LOCATIONS, null, ID + " = ?", new String[] { id }, null, null, ID, null);
        } catch (Exception e) {
            Log.d("GunSafe", "Could not query readable database.", e);
            return null;
        }

        if (c.moveToFirst()) {
            location = new LocationItem();

            location.setParentId(c.getString(c.getColumnIndexOrThrow(PARENT_ID)));
            location.setId(c.getString(c.getColumnIndexOrThrow(ID)));
            location.setName(c.getString(c.getColumnIndexOrThrow(NAME)));
            location.setDescription(c.getString(c.getColumnIndexOrThrow(DESCRIPTION)));
            // A NaN coordinate is stored as NULL, so NULL reads back as NaN, not 0.
            location.setLatitude(c.isNull(c.getColumnIndexOrThrow(LATITUDE)) ? Float.NaN : c.getFloat(c.getColumnIndexOrThrow(LATITUDE)));
            location.setLongitude(c.isNull(c.getColumnIndexOrThrow(LONGITUDE)) ? Float.NaN : c.getFloat(c.getColumnIndexOrThrow(LONGITUDE)));
            location.setStreet1(c.getString(c.getColumnIndexOrThrow(STREET_1)));
            location.setStreet2(c.getString(c.getColumnIndexOrThrow(STREET_2)));
            location.setCity(c.getString(c.getColumnIndexOrThrow(CITY)));
            location.setState(c.getString(c.getColumnIndexOrThrow(STATE)));
            location.setCountry(c.getString(c.getColumnIndexOrThrow(COUNTRY)));
            location.setLastUpdate(c.getLong(c.getColumnIndexOrThrow(LAST_UPDATE)));
            location.setInitialCreate(c.getLong(c.getColumnIndexOrThrow(INITIAL_CREATE)));
        }
        
        c.close();
        
        return location;
    }

    
    /**
     * Returns a list of Location IDs from the database
     * ordered by the SortOrder specified.
     * 
     * @param sortOrder
     * @param reverse
     * @return
     */
    public List<String> getLocationIds(SortOrder sortOrder, boolean reverse) {
        // Returns null rather than an empty list if the query throws; getLocationIdsExcluding maps
        // that null to an empty list.
        String sortByClause = SortOrder.getSqlClause(sortOrder);

        Cursor c;
   
        List<String> locations = new ArrayList<String>();
        try {
            c = DatabaseHelper.getInstance().getReadableDatabase()
                    .query(TABLE_LOCATIONS, null, null, null, null, null, sortByClause, null);
        } catch (Exception e) {
            Log.d("GunSafe", "Could not query readable database.", e);
            return null;
        }
        
        // With reverse true every row is put at the front, reversing the SQL order. For example,
        // rows A, B, C give [C, B, A].
        while (c.moveToNext()) {
            if (reverse) {
                locations.add(0, c.getString(c.getColumnIndexOrThrow(ID)));
            } else {
                locations.add(c.getString(c.getColumnIndexOrThrow(ID)));
            }
        }
        c.close();

        return locations;

    }
    /**
     * Returns a list of Location IDs excluding the given location
     * and its direct children.
     * 
     * @param sortOrder
     * @param reverse
     * @param parentId
     * @return
     */
    public List<String> getLocationIdsExcluding(SortOrder sortOrder, boolean reverse, String parentId) {
    
        // Only one level of children is removed. For example, with A as parent of B and B as
        // parent of C, passing A removes A and B but keeps C. Every location is loaded in full by
        // getAllLocations just to read its parent_id.
        List<String> ids = getLocationIds(sortOrder, reverse);
        
        // return an empty list if the query failed
        if (ids == null) {
            return Collections.emptyList();
        }

        // remove the direct children of the excluded location
        for (LocationItem location : getAllLocations()) {
            // Skips null entries, which come from rows getLocation could not read, and skips
            // locations without a parent.
            if (location != null && location.getParentId() != null 
                    && location.getParentId().equals(parentId)) {
                ids.remove(location.getId());
            }
        }
        ids.remove(parentId);
               
        // return the Ids
        return ids;

    }
    
    /**
     * Returns the location for a foreign ID in a specific table.
     * @param foreignId
     * @param tableName
     * @return
     */
    public LocationItem getLocationForForeign(String foreignId, String tableName) {
        // Returns null when the foreign record has no link. It also returns null when the link
        // points at an id whose row is gone, since getLocation then finds nothing.
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query(TABLE_LOCATION_LOOKUPS, null, FOREIGN_ID + " = ? AND " + FOREIGN_TABLE + " = ?",
                        new String[] { foreignId, tableName }, null, null,
                        null);

        LocationItem location = null;
        if (c.moveToFirst()) {
            String locId = c.getString(c.getColumnIndexOrThrow(LOCATION_ID));

            // A link to "" is a link to LocationItem.ROOT, the "None" location.
            location = locId.isEmpty() ? LocationItem.ROOT : getLocation(locId);

        }
        
        c.close();
        
        return location;
    }
    

    /**
     * Returns all of the locations contained in the database.
     * @return
     */
    public List<LocationItem> getAllLocations() {
        Cursor c;
        
        List<LocationItem> locations = new ArrayList<LocationItem>();
        
        // ROOT is placed first, before the stored rows, which follow in _id order.
        locations.add(LocationItem.ROOT);
        try {
            c = DatabaseHelper.getInstance().getReadableDatabase()
                    .query(TABLE_LOCATIONS, null, null, null, null, null, ID, null);
        } catch (Exception e) {
            Log.d("GunSafe", "Could not query readable database.", e);
            return null;
        }

        // Each id is read again in full with its own getLocation query, one query per row.
        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndexOrThrow(ID));
            locations.add(getLocation(id));
        }
        
        c.close();
        
        return locations;
    }
    
    /**
     * Returns a list of all child locations that are in a hierarchy 
     * under the parent ID.
     * @param parentId
     * @return
     */
    public List<String> getChildIds(String parentId) {
        return getChildIdsRecursive(parentId, true);
    }
  
    
    /**
     * Returns a list of Child IDs for a specific location. If recursive,
     * also gets child items of those items.
     * @param parentId
     * @param recursive
     * @return
     */
    public List<String> getChildIdsRecursive(String parentId, boolean recursive) {
        // Walks depth-first: each child is followed at once by all of its own descendants, with
        // one query per visited location. For example, for A with children B and C, where B has
        // child D, the result is [B, D, C] if the query yields B before C; the query sets no
        // order. A cycle in parent_id would recurse until the stack overflows.
        List<String> children = new ArrayList<String>();

        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .query(TABLE_LOCATIONS, null, PARENT_ID + " = ?", new String[] { parentId }, null,
                        null, null);

        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndexOrThrow(ID));
            
            children.add(id);
            if (recursive) {
                children.addAll(getChildIdsRecursive(id, true));
            }
        }
        
        c.close();
        
        return children;
    }

    /**
     * Deletes a location.
     * @param locId
     */
    public void deleteLocation(String locId) {
        
        try {
            // Child locations move up to this location's parent. Lookup rows that refer to locId
            // are left unchanged.
            DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();

            // The subquery reads the deleted row's own parent_id, so this update must run before
            // the delete below; after the delete, the subquery would find no row and give NULL.
            // For example, with A → B → C and locId B, C ends up under A.
            DatabaseHelper.getInstance().getWritableDatabase().execSQL("UPDATE " + TABLE_LOCATIONS + " SET " + PARENT_ID
                    + " = (SELECT " + PARENT_ID + " FROM " + TABLE_LOCATIONS + " WHERE " + ID + " = ?) WHERE " + PARENT_ID + " = ?", new Object[]{locId, locId});
            DatabaseHelper.getInstance().getWritableDatabase().delete(TABLE_LOCATIONS, ID +" =?", new String[]{locId});
            
            DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
            
        } finally {
            DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
        }

        // Runs after the transaction has ended, and only if it did not throw, so a failure here
        // does not undo the delete.
        MediaManager.getInstance().deleteMediaForForeign(TABLE_LOCATIONS, locId);
        
    }


    /**
     * Removes the lookup based on the foreign ID and table name.
     * @param foreignId
     * @param tableName
     */
    public void deleteLookup(String foreignId, String tableName) {
        DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();
        try {
            // Removes every link for this foreign id and table; if there are none, nothing
            // changes.
            DatabaseHelper.getInstance().getWritableDatabase().delete(TABLE_LOCATION_LOOKUPS, 
                            FOREIGN_ID+" = ? AND "+FOREIGN_TABLE+" = ?", new String[] { foreignId, tableName });

            DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
        }
         finally {
            DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
        }
        
    }

    /**
     * Saves a location to the database.
     * @param location
     */
    public void saveLocation(LocationItem location) {

        // The stored copy decides the path: null means insert, otherwise update. An equal copy
        // means nothing is written, not even last_update. A failed read also returns null and so
        // leads to an insert.
        LocationItem oldLitem = getLocation(location.getId());
        boolean exists = oldLitem != null;

        if (!location.equals(oldLitem)) {
            ContentValues locVal = new ContentValues();

            // The time is set on the caller's object before it is written, so the caller sees the
            // new last_update too.
            location.setLastUpdate(System.currentTimeMillis());
            DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();
            try {

                locVal.clear();

                locVal.put(ID, location.getId());
                locVal.put(PARENT_ID, location.getParentId());
                locVal.put(NAME, location.getName());
                locVal.put(DESCRIPTION, location.getDescription());
                locVal.put(LATITUDE, location.getLatitude());
                locVal.put(LONGITUDE, location.getLongitude());
                locVal.put(STREET_1, location.getStreet1());
                locVal.put(STREET_2, location.getStreet2());
                locVal.put(CITY, location.getCity());
                locVal.put(STATE, location.getState());
                locVal.put(COUNTRY, location.getCountry());
                locVal.put(LAST_UPDATE, location.getLastUpdate());
                locVal.put(INITIAL_CREATE, location.getInitialCreate());

                if (!exists) {

                    // On insert, this replaces the initial_create put above with the current time,
                    // so the caller's value is kept only on update. The object passed in is not
                    // given the new time.
                    locVal.put(INITIAL_CREATE, System.currentTimeMillis());

                    // insert new
                    DatabaseHelper.getInstance().getWritableDatabase()
                            .insert(TABLE_LOCATIONS, null, locVal);

                } else {

                    // update existing
                    DatabaseHelper.getInstance().getWritableDatabase()
                            .update(TABLE_LOCATIONS, locVal, ID + " = ?", new String[] { location.getId() });
                }

                DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();

            } finally {
                DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
            }
        }
    
    }

}
