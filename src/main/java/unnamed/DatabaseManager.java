package unnamed;

import android.content.Context;

/**
 * The open helper under the name the free build's Application and MediaManager use. It is
 * DatabaseHelper: both names give the same instance and the same database.
 */
public final class DatabaseManager {

    private DatabaseManager() {
    }

    public static void initialize(Context ctx) {
        DatabaseHelper.initialize(ctx);
    }

    public static DatabaseHelper getInstance() {
        return DatabaseHelper.getInstance();
    }
}
