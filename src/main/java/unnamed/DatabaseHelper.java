package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.taltedor.firearmenator.data.MediaManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The open helper of the safe's database, guns_db_encrypted. It opens with a key: the no-argument
 * getters use the session key of LibraryInitializer, so they work only while the safe is open.
 * onCreate and onUpgrade build and upgrade the tables of every store. DatabaseManager is this same
 * helper under its other name.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "guns_db_encrypted";

    /** The highest version the stores' upgrade steps know. */
    public static final int DATABASE_VERSION = 29;

    private static DatabaseHelper instance;

    private final Context appContext;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context;
    }

    /**
     * Creates the helper for the Application's context. A new Application (as each Robolectric
     * test makes) gets a new helper; the old one is closed.
     */
    public static synchronized void initialize(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseHelper(appContext);
        }
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseHelper.initialize was not called");
        }
        return instance;
    }

    /**
     * The database opened with the session key. Throws an SQLiteException while the safe is
     * locked (no session key), without touching the file.
     */
    public SQLiteDatabase getWritableDatabase() {
        String key = LibraryInitializer.getInstance().getSessionKey();
        if (key == null || key.isEmpty()) {
            throw new SQLiteException("The safe is locked: no session key");
        }
        return getWritableDatabase(key);
    }

    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * The size of the database file in bytes.
     */
    public long getDatabaseSize(Context context) {
        return context.getDatabasePath(DATABASE_NAME).length();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GunRepository.createTables(db);
        AmmoStore.createTables(db);
        AccessoryStore.onCreate(db);
        MediaManager.createTables(db);
        LocationDatabase.createTables(db);
        TargetManager.createTables(db);
        PermitRepository.createTables(db);
        RangeSessionRepository.createTables(db);
        NfaRepository.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GunRepository.upgradeTables(db, oldVersion, newVersion);
        AmmoStore.upgradeTables(db, oldVersion, newVersion);
        AccessoryStore.onUpgrade(db, oldVersion, newVersion);
        MediaManager.upgradeMediaTables(db, oldVersion, newVersion);
        LocationDatabase.upgradeTables(db, oldVersion, newVersion);
        TargetManager.upgradeTables(db, oldVersion, newVersion);
        PermitRepository.upgradeTables(db, oldVersion, newVersion);
        RangeSessionRepository.upgradeTables(db, oldVersion, newVersion);
        NfaRepository.upgradeTables(db, oldVersion, newVersion);
    }
}
