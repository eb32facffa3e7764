package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The seller and buyer of each sold gun, in table gun_parties: at most one row per gun and role.
 * The row's _id is what the gun keeps in seller_id or buyer_id.
 */
public class AttachmentStore
{
    public enum PartyRole
    {
        SELLER,
        BUYER
    }

    /**
     * Built-in identification kinds, merged with the kinds already stored.
     */
    public static final String[] idKinds = new String[]{"Driver's License", "State ID",
            "Passport", "Military ID", "FFL", "Concealed Carry Permit"};

    public static final String TABLE = "gun_parties";

    /**
     * Creates gun_parties if it is missing, so it serves both a new database and an upgrade.
     */
    public static void createTables(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS gun_parties (_id TEXT PRIMARY KEY, gun_id TEXT"
                + ", role TEXT, name TEXT, id_kind TEXT, id_value TEXT, last_update INTEGER);");
    }

    public static void deleteAll(SQLiteDatabase db)
    {
        db.execSQL("DELETE FROM gun_parties");
    }

    /**
     * Every stored party name, sellers and buyers alike, in alphabetical order.
     */
    public static String[] getPartyNames()
    {
        return ColumnValues.mergeValues(new String[]{}, TABLE, "name");
    }

    public static String[] getIdKinds()
    {
        return ColumnValues.mergeValues(idKinds, TABLE, "id_kind");
    }

    /**
     * The identification kinds with the given kind first, so the other party is offered the kind
     * just chosen.
     */
    public static String[] getIdKindChoices(String kind)
    {
        List<String> choices = new ArrayList<>();
        if (kind != null && !kind.trim().isEmpty())
        {
            choices.add(kind.trim());
        }
        for (String known : getIdKinds())
        {
            if (!known.equalsIgnoreCase(kind == null ? "" : kind.trim()))
            {
                choices.add(known);
            }
        }
        return choices.toArray(new String[0]);
    }

    /**
     * The stored party with this name (ignoring case): the one of this gun and role if there is
     * one, else the most recently saved. Null when none has the name.
     */
    public static PartyInfo findParty(String name, String gunId, PartyRole role)
    {
        return queryParty("name = ? COLLATE NOCASE", new String[]{name == null ? "" : name},
                gunId, role);
    }

    /**
     * The identification value stored for this name and kind (both ignoring case), chosen as in
     * findParty. Null when none matches.
     */
    public static String findIdValue(String name, String idKind, String gunId, PartyRole role)
    {
        PartyInfo party = queryParty("name = ? COLLATE NOCASE AND id_kind = ? COLLATE NOCASE",
                new String[]{name == null ? "" : name, idKind == null ? "" : idKind}, gunId, role);
        return party == null ? null : party.getIdValue();
    }

    /**
     * The party saved for this gun and role, or null.
     */
    public static PartyInfo loadParty(String gunId, PartyRole role)
    {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE, null,
                "gun_id = ? AND role = ?", new String[]{gunId, role.name()}, null, null, null,
                "1");
        try
        {
            return c.moveToFirst() ? readParty(c) : null;
        }
        finally
        {
            c.close();
        }
    }

    public static PartyInfo getParty(String gunId, PartyRole role)
    {
        return loadParty(gunId, role);
    }

    /**
     * The most recently saved seller, or null.
     */
    public static PartyInfo getDefaultSeller()
    {
        return latestParty(PartyRole.SELLER);
    }

    /**
     * The most recently saved buyer, or null.
     */
    public static PartyInfo getDefaultBuyer()
    {
        return latestParty(PartyRole.BUYER);
    }

    /**
     * Stores the party as the gun's party in this role, replacing the one stored before (whose id
     * it keeps). Returns the row id.
     */
    public static String saveParty(PartyInfo party, String gunId, PartyRole role)
    {
        PartyInfo old = loadParty(gunId, role);
        String id = old != null ? old.getId() : UUID.randomUUID().toString();

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("gun_id", gunId);
        values.put("role", role.name());
        values.put("name", party.getName());
        values.put("id_kind", party.getIdKind());
        values.put("id_value", party.getIdValue());
        values.put("last_update", System.currentTimeMillis());

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        if (old != null)
        {
            db.update(TABLE, values, "_id = ?", new String[]{id});
        }
        else
        {
            db.insert(TABLE, null, values);
        }
        party.setId(id);
        return id;
    }

    /**
     * Saves an imported party (a PartyInfo) and puts its id in the gun's seller_id or buyer_id.
     */
    public static String savePartyInfo(Party index, String gunId, PartyRole role)
    {
        String id = saveParty((PartyInfo) index, gunId, role);
        ContentValues values = new ContentValues();
        values.put(role == PartyRole.SELLER ? "seller_id" : "buyer_id", id);
        DatabaseHelper.getInstance().getWritableDatabase().update("guns", values, "_id = ?",
                new String[]{gunId});
        return id;
    }

    /**
     * Removes the gun's parties, its guns_extra rows and its NFA record. Runs inside
     * GunRepository.deleteById's transaction.
     */
    public static void removeAttachments(String gunId)
    {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete(TABLE, "gun_id = ?", new String[]{gunId});
        db.delete("guns_extra", "foriegn_id = ?", new String[]{gunId});
        NfaRepository.getInstance().delete("guns", gunId);
    }

    private static PartyInfo latestParty(PartyRole role)
    {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE, null,
                "role = ?", new String[]{role.name()}, null, null, "last_update DESC", "1");
        try
        {
            return c.moveToFirst() ? readParty(c) : null;
        }
        finally
        {
            c.close();
        }
    }

    private static PartyInfo queryParty(String where, String[] whereArgs, String gunId,
                                        PartyRole role)
    {
        String[] args = new String[whereArgs.length + 2];
        System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
        args[whereArgs.length] = gunId == null ? "" : gunId;
        args[whereArgs.length + 1] = role.name();
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT * FROM gun_parties WHERE " + where
                        + " ORDER BY (gun_id = ? AND role = ?) DESC, last_update DESC LIMIT 1",
                args);
        try
        {
            return c.moveToFirst() ? readParty(c) : null;
        }
        finally
        {
            c.close();
        }
    }

    private static PartyInfo readParty(Cursor c)
    {
        PartyInfo party = new PartyInfo();
        party.setId(c.getString(c.getColumnIndexOrThrow("_id")));
        party.setName(c.getString(c.getColumnIndexOrThrow("name")));
        party.setIdKind(c.getString(c.getColumnIndexOrThrow("id_kind")));
        party.setIdValue(c.getString(c.getColumnIndexOrThrow("id_value")));
        return party;
    }
}
