package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * DB manager for targets
 */
public class TargetManager {
    // *************************
    // Static classes
    // *************************

    public enum SortOrder implements OrderOption
    {
        /**
         * This is the only option, so there is no alternative ordering to fall back to.
         */
        DB_ORDER
        ;

        public static String sortKey = "TargetManagerSortKey";
    }

    /**
     * Ranks PERFECT first, then PRETTY_GOOD, then every other analysis. When two targets share an
     * analysis, or both have some other analysis, fewer rounds fired sorts first. E.g. two PERFECT
     * targets with 10 and 5 rounds: the 5-round one comes first.
     */
    public static class TargetComparator implements Comparator<ShotRecord>
    {
        /**
         * Sort targets based on their analysis if available, otherwise fall back to rounds fired
         * @param t1
         * @param t2
         * @return
         */
        @Override
        public int compare(ShotRecord t1, ShotRecord t2)
        {
            // Rank only decides when the analyses differ. PERFECT is tested before PRETTY_GOOD so
            // it outranks it.
            if (t1.getAnalysis().ordinal() != t2.getAnalysis().ordinal()) {
                if (t1.getAnalysis().ordinal() == ShotRecord.Analysis.PERFECT.ordinal()) {
                    return -1;
                } else if ( t2.getAnalysis().ordinal() == ShotRecord.Analysis.PERFECT.ordinal()) {
                    return 1;
                }

                if (t1.getAnalysis().ordinal() == ShotRecord.Analysis.PRETTY_GOOD.ordinal()) {
                    return -1;
                } else if (t2.getAnalysis().ordinal() == ShotRecord.Analysis.PRETTY_GOOD.ordinal()) {
                    return 1;
                }
            }

            // Negative when t1 fired fewer rounds, so lower round counts sort earlier.
            return t1.getRoundsFired() - t2.getRoundsFired();
        }
    }

    // ******************************
    // Internal members
    // ******************************

    public static TargetManager instance;

    // ******************************
    // Constructors
    // ******************************

    /**
     * Static accessor for instantiation
     * @return
     */
    public static synchronized TargetManager getInstance()
    {
        // Created lazily on first call. The method is synchronized so concurrent first calls share
        // one instance.
        if (instance == null) {
            instance = new TargetManager();
        }

        return instance;
    }

    /**
     * Enums are stored by ordinal and dates in milliseconds. target_id is read by queryByRange but
     * never written.
     */
    public static void createTables(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE target_table (_id TEXT PRIMARY KEY , score INTEGER, max_score INTEGER, gun TEXT, "
                + "date INTEGER, distance INTEGER, hand INTEGER, units INTEGER, analysis INTEGER, notes TEXT, "
                + "range_id TEXT, rounds_fired INTEGER, ammo_used_id TEXT, target_id TEXT);");
    }

    /**
     * A database made before target_table existed gets it here.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS target_table (_id TEXT PRIMARY KEY , score INTEGER, max_score INTEGER, gun TEXT, "
                + "date INTEGER, distance INTEGER, hand INTEGER, units INTEGER, analysis INTEGER, notes TEXT, "
                + "range_id TEXT, rounds_fired INTEGER, ammo_used_id TEXT, target_id TEXT);");
    }

    // ******************************
    // Public methods
    // ******************************

    /**
     * Save target to DB, optionally decrements ammo store count
     * @param target
     */
    public void save(ShotRecord target, boolean updateAmmoUsed, boolean updateFirearmRounds)
    {
        // Whether a row already exists in the DB, not the state of the passed object, decides
        // insert versus update. The stored copy supplies the old ammo, gun and rounds to credit
        // back.
        boolean isNewTarget = true;
        ShotRecord dbTarget = loadTarget(target.getId());
        if (dbTarget != null) {
            isNewTarget = false;
        }

        ContentValues cv = new ContentValues();

        // The row write commits only if setTransactionSuccessful is reached. An exception before
        // it skips that call, and endTransaction then rolls the write back.
        DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();
        try {
            cv.clear();
            cv.put("_id", target.getId());
            cv.put("score", target.getScore());
            cv.put("max_score", target.getMaxScore());
            // A null gun is stored as an empty string, and the gun checks below treat empty the
            // same as null.
            cv.put("gun", target.getGun() == null ? "" : target.getGun());
            cv.put("date", target.getDate());
            cv.put("distance", target.getDistance());
            // Enums are stored by ordinal and read back through values() in loadTarget, so
            // reordering these enums changes the meaning of stored rows.
            cv.put("hand", target.getHand().ordinal());
            cv.put("units", target.getUnits().ordinal());
            cv.put("analysis", target.getAnalysis().ordinal());
            cv.put("notes", target.getNotes());
            cv.put("range_id", target.getRangeId());
            cv.put("rounds_fired", target.getRoundsFired());
            cv.put("ammo_used_id", target.getAmmoUsedId());

            // The old rounds are credited back before the new ones are charged, so re-saving an
            // unchanged target nets zero. E.g. stored 50 on ammo A, now 60 on A: calls with -50
            // then +60, a net 10 more used.
            if (updateAmmoUsed) {
                // If the dbTarget had an ammo id, give back the rounds
                if (dbTarget != null && dbTarget.getAmmoUsedId() != null && !dbTarget.getAmmoUsedId().equals("")) {
                    AmmoStore.getInstance().removeRounds(dbTarget.getAmmoUsedId(), -dbTarget.getRoundsFired());
                }

                // If the target has an ammo id, subtract the rounds
                if (target.getAmmoUsedId() != null && !target.getAmmoUsedId().equals("")) {
                    AmmoStore.getInstance().removeRounds(target.getAmmoUsedId(), target.getRoundsFired());
                }
            }

            // Update the firearm round counts
            if (updateFirearmRounds) {
                // If the dbTarget had a gun id, give back the rounds
                if (dbTarget != null && dbTarget.getGun() != null && !dbTarget.getGun().isEmpty()) {
                    Firearm gun = GunRepository.getInstance().findById(dbTarget.getGun());
                    if (gun != null) {
                        // Clamped at zero so crediting back cannot go negative. E.g. count 30,
                        // stored rounds 50: the count becomes 0, then +60 if the same gun is kept,
                        // ending at 60.
                        gun.setRoundCount(Math.max((gun.getRoundCount() - dbTarget.getRoundsFired()), 0L));
                        GunRepository.getInstance().save(gun);
                    }
                }

                if (target.getGun() != null && !target.getGun().isEmpty()) {
                    Firearm gun = GunRepository.getInstance().findById(target.getGun());
                    if (gun != null) {
                        gun.setRoundCount((gun.getRoundCount() + target.getRoundsFired()));
                        GunRepository.getInstance().save(gun);
                    }
                }
            }

            // Upsert it
            if (isNewTarget) {
                DatabaseHelper.getInstance().getWritableDatabase().insert("target_table", null, cv);
            } else {
                DatabaseHelper.getInstance().getWritableDatabase().update("target_table",
                        cv,
                        "_id = ?",
                        new String[] { target.getId() });
            }

            DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
        }
    }

    /**
     * Save target as new, executes a duplicate of the found target by uuid
     * @param findId
     * @param updateAmmoUsed
     */
    public void saveAsNew(String findId, boolean updateAmmoUsed, boolean updateFirearmRounds)
    {
        // loadTarget returns null for an unknown id, so setId then throws NullPointerException.
        // The fresh UUID makes save() insert with no credit-back, so with the flags set the copy's
        // rounds are charged to its ammo and gun again.
        ShotRecord t = loadTarget(findId);
        t.setId(UUID.randomUUID().toString());
        save(t, updateAmmoUsed, updateFirearmRounds);
    }

    /**
     * Find target id based on high score
     * optionally based on ones with images
     * @param rangeId String range id to match on
     * @param mustHaveImage boolean which way to match
     * @return String highest scored target id
     */
    public String findBestTargetId(String rangeId, boolean mustHaveImage)
    {
        // Returned unchanged when no target qualifies.
        String id = "";

        List<ShotRecord> targets = loadTargetsByRange(rangeId);
        // Below any possible ratio, so the first imaged target is taken even with score 0 or max
        // score 0.
        double highScore = -1;
        Collections.sort(targets, new TargetComparator());

        // Without the image requirement just return the first since they're sorted
        if (!mustHaveImage) {
            if (!targets.isEmpty()) {
                return targets.get(0).getId();
            } else {
                return id;
            }
        }

        for (ShotRecord t : targets) {
            if (MediaManager.getInstance().hasImage("target_table", t.getId())) {
                // A max score of 0 counts as 0 to avoid dividing by zero. E.g. 45 of 50 gives 0.9.
                double score = 0;
                if (t.getMaxScore() != 0) {
                    score = (double)t.getScore() /  t.getMaxScore();
                }
                // Strict comparison, so on ties the earlier target in comparator order is kept.
                if (score > highScore) {
                    highScore = score;
                    id = t.getId();
                }
            }
        }

        return id;
    }

    /**
     * Load a single target from DB
     * @param targetId The targetId to load
     * @return Target the found target
     */
    public ShotRecord loadTarget(String targetId)
    {
        // Stays null when no row has this id.
        ShotRecord t = null;

        // Load from DB
        Cursor result = DatabaseHelper.getInstance().getReadableDatabase().query("target_table",
                null, "_id = ?",
                new String[] { targetId },
                null,
                null,
                "_id",
                null);

        if (result.moveToFirst()) {
            t = new ShotRecord();
            t.setId(result.getString(result.getColumnIndex("_id")));
            t.setScore(result.getInt(result.getColumnIndex("score")));
            t.setMaxScore(result.getInt(result.getColumnIndex("max_score")));
            t.setGun(result.getString(result.getColumnIndex("gun")));
            t.setAmmoUsedId(result.getString(result.getColumnIndex("ammo_used_id")));
            t.setDate(result.getLong(result.getColumnIndex("date")));
            t.setDistance(result.getInt(result.getColumnIndex("distance")));
            t.setRoundsFired(result.getInt(result.getColumnIndex("rounds_fired")));
            t.setNotes(result.getString(result.getColumnIndex("notes")));
            t.setRangeId(result.getString(result.getColumnIndex("range_id")));
            // A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
            t.setUnits(ShotRecord.Units.values()[result.getInt((result.getColumnIndex("units")))]);
            t.setHand(ShotRecord.Hand.values()[result.getInt((result.getColumnIndex("hand")))]);
            t.setAnalysis(ShotRecord.Analysis.values()[result.getInt((result.getColumnIndex("analysis")))]);
        }

        result.close();

        return t;
    }

    /**
     * Returns the gun value found in the most target rows, or null when the table is empty. An
     * empty-string gun counts as its own value.
     */
    public String findMostUsedGun()
    {
        String gun = null;

        // Load from DB
        Cursor result = DatabaseHelper.getInstance().getReadableDatabase().query("target_table",
                new String[] {"_id",
                        "date",
                        "gun"
                },
                null,
                null,
                null,
                null,
                "gun",
                null);

        Map<String, Integer> guns = new HashMap<String, Integer>();

        while (result.moveToNext()) {
            String id = result.getString(result.getColumnIndex("gun"));
            if (!guns.containsKey(id)) {
                guns.put(id, 0);
            }
            Integer count = guns.get(id);
            if (count != null) {
                guns.put(id, ++count);
            }
        }

        for (Map.Entry<String, Integer> entry : guns.entrySet()) {
            // Strict <, so among equal counts the first in HashMap iteration order wins, and that
            // order is unspecified.
            if (gun == null || (guns.get(gun) != null && guns.get(gun) < entry.getValue()) ) {
                gun = entry.getKey();
            }
        }

        result.close();
        return gun;
    }

    /**
     * Sums rounds_fired for targets dated strictly after the given time. Returns 0 when none
     * match.
     */
    public long getRoundsSince(long currentTime)
    {
        long rounds = 0;
        // Load from DB
        Cursor result = DatabaseHelper.getInstance().getReadableDatabase().query("target_table",
                new String[] {"_id",
                        "date",
                        "rounds_fired"
                },
                "date > ?",
                new String[] {String.valueOf(currentTime)},
                null,
                null,
                "gun",
                null);

        try {
            while (result.moveToNext()) {
                rounds += result.getInt(result.getColumnIndex("rounds_fired"));
            }
        } finally {
            result.close();
        }

        return rounds;
    }

    /**
     * Load a list of target ids based on range id
     * @param rangeId the range id to look for
     * @return List of the target ids
     */
    public List<String> getTargetIds(String rangeId)
    {
        // Load from DB
        Cursor result = queryByRange(rangeId);

        // Ids come back in queryByRange order, which is sorted by gun.
        List<String> ids = new ArrayList<String>();

        // Initialize the targets
        int columnIndex = result.getColumnIndex("_id");
        while (result.moveToNext()) {
            ids.add(result.getString(columnIndex));
        }

        result.close();

        return ids;
    }

    /**
     * Get a db cursor of targets based on range
     * @param rangeId
     * @return
     */
    public final Cursor queryByRange(String rangeId)
    {
        // Load from DB
        Cursor result = DatabaseHelper.getInstance().getReadableDatabase().query("target_table",
                new String[] {"_id",
                        "date",
                        "score",
                        "max_score",
                        "gun",
                        "target_id",
                        "range_id",
                        "rounds_fired",
                },
                "range_id = ?",
                new String[] { rangeId },
                null,
                null,
                "gun");

        // The caller owns the returned cursor and must close it.
        return result;
    }

    /**
     * Load a list of targets based on range id
     * @param rangeId the range id to look for
     * @return List<Target> The loaded Targets
     */
    public List<ShotRecord> loadTargetsByRange(String rangeId)
    {
        // Load from DB
        Cursor result = queryByRange(rangeId);

        List<ShotRecord> targets = new ArrayList<ShotRecord>();

        // Initialize the targets
        int columnIndex = result.getColumnIndex("_id");
        while (result.moveToNext()) {
            // The cursor lacks analysis, units and other columns, so each full target is re-read
            // by id, one query per row.
            targets.add(loadTarget(result.getString(columnIndex)));
        }

        result.close();

        return targets;
    }

    /**
     * Delete a target record
     * @param targetId
     */
    public void deleteTarget(String targetId)
    {
        // Media deletion below runs after this transaction has ended and is not part of it.
        try {
            DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();

            DatabaseHelper.getInstance().getWritableDatabase().delete("target_table",
                    "_id =?",
                    new String[] { targetId });

            DatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
        }

        // Delete any associated media records
        MediaManager.getInstance().deleteMediaForForeign("target_table", targetId);
    }

    /**
     * Delete all the associated records for a range
     * @param rangeId
     */
    public void deleteTargetsByRange(String rangeId)
    {
        List<ShotRecord> targets = loadTargetsByRange(rangeId);
        for (ShotRecord t : targets) {
            // Media is deleted here by target id, and again inside deleteTarget by table and
            // foreign id.
            MediaManager.getInstance().deleteMedia(t.getId());
            deleteTarget(t.getId());
        }
    }
}
