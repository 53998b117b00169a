/*
 * Keeps each user's modules in the SQLCipher table tbl_module and turns them into XwModule lists
 * for menus and dashboards. importModules adds or updates server JSON rows keyed by the pair (uid,
 * user_fk). It stamps each row with the import revision so that deleteStale can later drop rows
 * that import did not touch, and it removes a module's cached icon file when its checksum changes.
 * findModule, buildMenuModules and getAllModules read rows through the same thirteen-column select
 * and hand each row to XwModule.readFromCursor. They then add virtual entries that have no table
 * row: home 0, settings -1, scan -3, mail -4 and backup 101. Callers pass the database in, except
 * for deleteByUser, which takes it from SessionManager.
 */
package de.almelor.project.android.xworks.components.modules.cache;

import android.content.ContentValues;
import android.content.Context;

import com.melrolix.directbox.R;

import app.database.BaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

import app.util2.FileSizeFormatter;

public class ModuleTable
        extends BaseTable
{

    /**
     * Synchronized on the ModuleTable class, so concurrent calls run one after another; it is the
     * only synchronized method here.
     */
    public static synchronized void deleteByUser(
            long _id
    )
    {
        // A positive id removes only that user's rows; zero or a negative id wipes the whole
        // table.
        if (_id > 0)
        {
            SessionManager.getWritableDatabase().delete("tbl_module","user_fk = ?", new String[]{ Long.toString(_id) });
        }
        else
        {
            SessionManager.getWritableDatabase().delete("tbl_module",null,null);
            // The sequence is reset through BaseTable only after the full wipe; the per-user
            // delete leaves it unchanged.
            BaseTable.resetSequence("tbl_module");
        }
    }

    public ModuleTable()
    {
        super("tbl_module");
    }

    @Override
    public String getCreateSql()
    {
        // The key is the pair (uid, user_fk), so the same uid can be stored once per user and _id
        // alone is not unique. The foreign key removes a user's rows with that user when SQLite
        // foreign key enforcement is on. A row inserted without a value gets internal 0,
        // sort_index -1 and both timestamps 0.
        return "CREATE TABLE tbl_module (" +
                "_id INTEGER NOT NULL," +
                "uid TEXT NOT NULL," +
                "user_fk INTEGER NOT NULL," +
                "name TEXT," +
                "url TEXT," +
                "store_url TEXT," +
                "internal INTEGER NOT NULL DEFAULT 0," +
                "sort_index INTEGER NOT NULL DEFAULT -1," +
                "checksum TEXT," +
                "image_ref TEXT," +
                "config TEXT," +
                "permissions TEXT," +
                "data TEXT," +
                "data_timestamp INTEGER NOT NULL DEFAULT 0," +
                "timestamp INTEGER NOT NULL DEFAULT 0," +
                "PRIMARY KEY(uid,user_fk)," +
                "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE);";
    }

    @Override
    public void onUpgrade(
            SQLiteDatabase _db,
            int _version,
            int _newVersion)
    {
        // Adds no migration steps of its own; every version change is left to BaseTable.
        super.onUpgrade(_db, _version, _newVersion);
    }

    /**
     * Works together with importModules, which writes its _revision into the timestamp of every
     * row it imports. Calling this with that same revision for the same user removes the rows the
     * import left out. For example, an import at revision 42 stamps A and B with 42 while C still
     * holds 41 from an earlier run, so only C is deleted. Rows of other users are not touched.
     */
    public void deleteStale(
            SQLiteDatabase _db,
            long _timestamp,
            long _user
    )
    {
        // Wir löschen alle Module dieses Benutzers, für die kein aktueller Zeitstempel existiert
        _db.delete
                (
                        "tbl_module",
                        "user_fk = ? AND timestamp != ? ",
                        new String[] { Long.toString(_user), Long.toString(_timestamp) }
                );

    }

    public XwModule findModule(
            SQLiteDatabase _db,
            String _alias,
            long _user
    )
    {
        XwModule ret = null;

        // Column order matters: readFromCursor is given index 0 and reads the row in this
        // sequence. buildMenuModules and getAllModules use the same column list.
        String sql = "SELECT tbl_module._id," +
                "tbl_module.name," +
                "tbl_module.url," +
                "tbl_module.store_url," +
                "tbl_module.internal," +
                "tbl_module.sort_index," +
                "tbl_module.checksum," +
                "tbl_module.image_ref," +
                "tbl_module.uid," +
                "tbl_module.config," +
                "tbl_module.permissions," +
                "tbl_module.data," +
                "tbl_module.data_timestamp FROM tbl_module WHERE " +
                "tbl_module.uid = ? AND tbl_module.user_fk = ?;";

        Cursor cursor = _db.rawQuery(sql,new String[] { _alias, Long.toString(_user) });
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // The composite key allows at most one matching row, so ret is set once at most;
                // if there were more rows, the last one read would win.
                do
                {
                    ret = new XwModule();
                    ret.readFromCursor(cursor,0);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Schnelleinscannen ist ein virtuelles Modul mit der Kennung -3
        if (_alias.equalsIgnoreCase(String.valueOf(-3)))
        {
            // The aliases "-3" and "-4" always produce a synthetic module, replacing whatever the
            // query returned, so they resolve even with no stored row. Any other alias without a
            // row gives null.
            ret = XwModule.create
                    (
                            -3L,
                            _alias,
                            String.valueOf(-3),
                            null,
                            null,
                            true,
                            240,
                            "instant_scan",
                            null
                    );
        }
        else
        {
            // Neue Nachricht ist ein virtuelles Modul mit der Kennung -4
            if (_alias.equalsIgnoreCase(String.valueOf(-4)))
            {
                ret = XwModule.create
                        (
                                -4L,
                                _alias,
                                String.valueOf(-4),
                                null,
                                null,
                                true,
                                240,
                                "instant_mail",
                                null
                        );
            }
        }

        return ret;
    }

    public String getModuleName(
            SQLiteDatabase _db,
            String _alias
    )
    {
        String ret = null;

        // Matches on uid alone, not on user. If several users store this uid, the name comes from
        // whichever row SQLite returns first. The result is null when no row matches.
        String sql = "SELECT tbl_module.name FROM tbl_module WHERE " +
                "tbl_module.uid = ?;";

        Cursor cursor = _db.rawQuery(sql,new String[] { _alias });
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                ret = cursor.getString(0);
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns a raw List of Strings that is empty, never null, when the user has no rows.
     */
    public List getUidsForUser(
            SQLiteDatabase _db,
            long _user
    )
    {
        List ret = new ArrayList();

        String sql = "SELECT tbl_module.uid FROM tbl_module WHERE " +
                "tbl_module.user_fk = ?";

        Cursor cursor = _db.rawQuery(sql,new String[] { String.valueOf(_user) });
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Wir fügen die UID immer in lowercase ein
                //
                do {
                    // uid is declared NOT NULL, so getString never yields null here before
                    // toLowerCase.
                    ret.add(cursor.getString(0).toLowerCase());
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Builds the navigation list in display order. An optional home entry comes first, then the
     * stored system modules by sort_index, each followed by any shortcut entries it unlocks, and a
     * settings entry last. _addObjects gates the mail and scan shortcuts; _addHomescreen and
     * _addSettings gate the first and last entries.
     */
    public List buildMenuModules(
            Context _context,
            SQLiteDatabase _db,
            long _user,
            boolean _addObjects,
            boolean _addHomescreen,
            boolean _addSettings
    )
    {
        List ret = new ArrayList();

        if (_addHomescreen)
        {
            // Home has id 0, uid "0" and sort index 0, and no table row.
            XwModule mdl = XwModule.create
                    (
                            0L,
                            String.valueOf(0),
                            _context.getString(R.string.STR_HomescreenName),
                            null,
                            null,
                            true,
                            0,
                            "home",
                            null
                    );
            ret.add(mdl);
        }

        // Rows imported without a sortIndex keep the default -1, so they sort before every module
        // with a non-negative index.
        String sql = "SELECT tbl_module._id," +
                "tbl_module.name," +
                "tbl_module.url," +
                "tbl_module.store_url," +
                "tbl_module.internal," +
                "tbl_module.sort_index," +
                "tbl_module.checksum," +
                "tbl_module.image_ref," +
                "tbl_module.uid," +
                "tbl_module.config," +
                "tbl_module.permissions," +
                "tbl_module.data," +
                "tbl_module.data_timestamp FROM tbl_module WHERE " +
                "tbl_module.user_fk = ?  ORDER BY sort_index;";

        Cursor cursor = _db.rawQuery(sql,new String[]{ String.valueOf(_user) });
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    XwModule m = new XwModule();
                    m.readFromCursor(cursor,0);

                    // Only system modules pass, and id 12 is dropped entirely. Id 8 is not added
                    // to the list, and because the switch below handles only ids 1 and 6, it adds
                    // nothing for id 8 either.
                    if (m.isSystemModule() && m.getId() != 12)
                    {
                        if (m.getId() != 8)
                        {
                            // Ein Modul wird in die Menüstruktur nur dann übernommen wenn der Anwender
                            // über hinreichende Rechte verfügt
                            //
                            if (!m.getPermissions().canRead())
                            {
                                // Inside a do-while, continue jumps to the while condition, so the
                                // cursor still advances. A module without read permission also
                                // gets none of its shortcut entries.
                                continue;
                            }

                            ret.add(m);
                        }

                        // Im Topfarmplan-Modus entfallen die Schnellzugriffe
                        //
                        boolean isLiteVersion = SessionManager.isBrand
                                (
                                        "topfarmplan"
                                );

                        // The isLiteVersion flag above is true for the "topfarmplan" brand and
                        // suppresses the mail and scan shortcuts; the backup entry does not check
                        // it. The id is cast to int only so it can be switched on.
                        int module_id = (int)m.getId();
                        switch(module_id)
                        {
                            // Nachrichten: Zusatzeintrag, der das Verfassen neuer Nachrichten direkt in der Navigation erlaubt
                            //
                            case 1:
                            {
                                // Nur mit Schreibrecht auf das Modul
                                //
                                if (_addObjects && !isLiteVersion && m.getPermissions().canCreate())
                                {
                                    // The mail shortcut is appended directly after module 1, so it
                                    // takes that module's place in the sort order. It needs
                                    // _addObjects, a brand other than "topfarmplan" and create
                                    // permission.
                                    m = XwModule.create
                                            (
                                                    -4L,
                                                    String.valueOf(-4),
                                                    _context.getString(R.string.lblModuleMailboxWrite),
                                                    null,
                                                    null,
                                                    true,
                                                    240,
                                                    "instant_mail",
                                                    null
                                            );

                                    ret.add(m);
                                }
                                break;
                            }

                            // Dokumente: Zusatzeintrag zum direkten Einscannen
                            //
                            case 6:
                            {
                                if (_addObjects && !isLiteVersion && m.getPermissions().canCreate())
                                {
                                    // Appended directly after module 6, under the same three
                                    // conditions as the mail shortcut.
                                    m = XwModule.create
                                            (
                                                    -3L,
                                                    String.valueOf(-3),
                                                    _context.getString(R.string.STR_InstantScan),
                                                    null,
                                                    null,
                                                    true,
                                                    240,
                                                    "instant_scan",
                                                    null
                                            );

                                    ret.add(m);
                                }

                                // Sollte ein Backup verfügbar sein wird hier ein virtuelles Modul eingeschaltet
                                //
                                boolean backupAvailable = SessionManager.getCurrentUser()
                                        .getPreferences()
                                        .getOrDefault(1793, 0).intValue() > 0;

                                // Backup is added when the current user's preference 1793 is above
                                // 0, with a missing value counting as 0, and when create
                                // permission holds. It does not depend on _addObjects or on the
                                // brand.
                                if (backupAvailable && m.getPermissions().canCreate())
                                {
                                    m = XwModule.create
                                            (
                                                    101L,
                                                    String.valueOf(101),
                                                    _context.getString(R.string.lblBackup),
                                                    null,
                                                    null,
                                                    true,
                                                    240,
                                                    "backup",
                                                    null
                                            );

                                    ret.add(m);
                                }
                                break;
                            }
                        }


                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Virtuelles Modul: Einstellungen
        if (_addSettings && !SessionManager.isBrand("topfarmplan") && !ret.isEmpty())
        {
            // Settings comes last with sort index 999. It is skipped for the "topfarmplan" brand
            // or when nothing else was collected. When _addHomescreen is true the list is never
            // empty here, so the entry then depends only on the flag and the brand.
            XwModule mdl = XwModule.create
                    (
                            -1L,
                            String.valueOf(-1),
                            _context.getString(R.string.lblSettings),
                            null,
                            null,
                            true,
                            999,
                            "settings",
                            null
                    );
            ret.add(mdl);
        }

        return ret;
    }

    /**
     * Unlike buildMenuModules, this always starts with the home entry, keeps module 12 and drops
     * only id 8 among the system modules. It applies no permission or brand checks and adds no
     * shortcuts, backup or settings entries.
     */
    public List getAllModules(
            Context _context,
            SQLiteDatabase _db,
            long _user
    )
    {
        List ret = new ArrayList();
        XwModule mdl = XwModule.create
                (
                        0L,
                        String.valueOf(0),
                        _context.getString(R.string.STR_HomescreenName),
                        null,
                        null,
                        true,
                        0,
                        "home",
                        null
                );
        ret.add(mdl);

        String sql = "SELECT tbl_module._id," +
                "tbl_module.name," +
                "tbl_module.url," +
                "tbl_module.store_url," +
                "tbl_module.internal," +
                "tbl_module.sort_index," +
                "tbl_module.checksum," +
                "tbl_module.image_ref," +
                "tbl_module.uid," +
                "tbl_module.config," +
                "tbl_module.permissions," +
                "tbl_module.data," +
                "tbl_module.data_timestamp FROM tbl_module WHERE " +
                "tbl_module.user_fk = ?  ORDER BY sort_index;";

        Cursor cursor = _db.rawQuery(sql,new String[]{ String.valueOf(_user) });
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    XwModule m = new XwModule();
                    m.readFromCursor(cursor,0);

                    if (m.isSystemModule() && m.getId() != 8)
                    {
                        ret.add(m);
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }


        return ret;
    }

    /**
     * Writes one row per JSON item for _user and stamps it with _revision. Items with a missing or
     * zero id are skipped. Keys that are absent or null in the JSON are left out of the values, so
     * an update keeps the stored column and an insert falls back to the column default. A
     * JSONException from a malformed item ends the loop, and items processed before it have
     * already been written to _db.
     */
    public void importModules(
            Context _context,
            long _revision,
            SQLiteDatabase _db,
            JSONArray _items,
            long _user
    )
            throws JSONException
    {
        for (int t=0;t<_items.length();t++)
        {
            JSONObject re = _items.getJSONObject(t);
            if (re != null)
            {
                // Kennung des Moduls...
                //
                long module_id = re.optLong("id", 0);
                // optString yields "" when uid is missing. A new row is then still inserted with
                // an empty uid, but an empty uid is never used as an update key.
                String uid = re.optString("uid");
                if (module_id != 0)
                {
                    // Wir setzen alle dynamischen Werte...
                    //
                    ContentValues values = new ContentValues();
                    values.put("_id", module_id);
                    values.put("uid",uid);
                    values.put("timestamp",_revision);

                    // The localized titles for ids 2 and 6 replace the server name only when the
                    // JSON carries a non-null name; otherwise the name column is not written at
                    // all.
                    if (!re.isNull("name"))
                    {
                        // Titel aus den Daten übernehmen
                        //
                        values.put
                                (
                                        "name",
                                        re.getString("name")
                                );

                        // Sonderfall: Systemmodule mit lokalisiertem Titel
                        if (module_id == 2)
                        {
                            values.put("name",_context.getResources().getString(R.string.lblDashboardContacts));
                        }
                        else if (module_id == 6)
                        {
                            values.put("name",_context.getResources().getString(R.string.lblDashboardCloud));
                        }
                    }
                    if (!re.isNull("appUrl"))
                    {
                        values.put
                                (
                                        "url",
                                        re.getString("appUrl")
                                );
                    }
                    if (!re.isNull("storeUrl"))
                    {
                        values.put
                                (
                                        "store_url",
                                        re.getString("storeUrl")
                                );
                    }
                    // Stored as 1 or 0 to fit the INTEGER column.
                    if (!re.isNull("isInternal"))
                    {
                        values.put
                                (
                                        "internal",
                                        (re.getBoolean("isInternal") ? 1 : 0)
                                );
                    }
                    if (!re.isNull("sortIndex"))
                    {
                        values.put
                                (
                                        "sort_index",
                                        re.getInt("sortIndex")
                                );
                    }
                    // A config that is present but is not an object, such as a string or an array,
                    // sets the column to NULL rather than being stored; permissions below follow
                    // the same rule.
                    if (!re.isNull("config"))
                    {
                        JSONObject oCfg = re.optJSONObject("config");
                        if (oCfg != null)
                        {
                            values.put("config",oCfg.toString());
                        }
                        else
                        {
                            values.putNull("config");
                        }
                    }
                    // Berechtigungen
                    //
                    if (!re.isNull("permissions"))
                    {
                        JSONObject oPerm = re.optJSONObject("permissions");
                        if (oPerm != null)
                        {
                            values.put("permissions",oPerm.toString());
                        }
                        else
                        {
                            values.putNull("permissions");
                        }
                    }
                    // Prüfsumme
                    //
                    String checksum = null;
                    if (!re.isNull("checksum"))
                    {
                        checksum = re.getString("checksum");
                        values.put
                                (
                                        "checksum",
                                        checksum
                                );
                    }

                    // Ändert sich die Prüfsumme eines Moduls, wird sein gespeichertes Symbol gelöscht.
                    FileSizeFormatter fs = new FileSizeFormatter();

                    // Flag für den Zustand einer Änderung
                    boolean deteteMediaFromDisk = false;

                    // Looked up before the write so the stored value from getCategory can be
                    // compared with the incoming checksum. The icon is removed only when the new
                    // checksum is non-null and nothing was stored or the stored value differs; a
                    // null incoming checksum never triggers it. For example, stored "a1" and
                    // incoming "b2" removes the cached file, while incoming "a1" or no checksum
                    // keeps it.
                    XwModule mdl = this.findModule(_db,uid,_user);
                    if (mdl != null)
                    {
                        // Wir überprüfen die beiden Prüfsummen.
                        if ((mdl.getCategory() == null && checksum != null) || (checksum != null && mdl.getCategory() != null && !mdl.getCategory().equals(checksum)))
                        {
                            if (mdl.getKey() != null)
                            {
                                // The icon file is looked up per user under "ModuleIcons" by the
                                // module key, and it is deleted only when it exists and is
                                // non-empty.
                                File f = fs.resolveCacheFile(_context, _user, "ModuleIcons", mdl.getKey(), false);
                                deteteMediaFromDisk = (f.exists() && f.length() > 0);
                                if (deteteMediaFromDisk)
                                {
                                    f.delete();
                                }
                            }
                        }
                    }

                    // Existiert der Eintrag, so fahren wir mit einer Aktualisierung der vorhandenen Daten fort,
                    // ansonsten legen wir einen neuen Eintrag an...
                    //
                    boolean exists = false;
                    String[] keys = new String[]{ uid, Long.toString(_user) };
                    // Existence is checked with a direct query on the key pair, and the uid read
                    // back from the row becomes the update key.
                    Cursor cursor = _db.query
                            (
                                    "tbl_module",
                                    new String[]{"uid"},
                                    "uid = ? AND user_fk = ? ",
                                    keys,
                                    null,
                                    null,
                                    null
                            );
                    if (cursor != null)
                    {
                        if (cursor.getCount() > 0)
                        {
                            if (cursor.moveToFirst())
                            {
                                uid = cursor.getString(0);
                                exists = true;
                            }
                        }
                        cursor.close();
                    }

                    // Neues Modul für diesen Anwender anlegen
                    if (!exists)
                    {
                        // user_fk is put into the values only for an insert; for an update the
                        // user is already part of the where clause.
                        values.put("user_fk", _user);
                        _db.insert("tbl_module",null,values);
                    }
                    else if (!uid.isEmpty())
                    {
                        // Update-Kriterium
                        keys = new String[]{ uid, Long.toString(_user) };
                        // Overwrites every column held in values, including _id and timestamp, for
                        // the row matching (uid, user_fk).
                        _db.update
                                (
                                        "tbl_module",
                                        values,
                                        "uid = ? AND user_fk = ? ",
                                        keys
                                );
                    }
                }
            }
        }
    }

    /**
     * Speichert die Konfiguration des Moduls ab.
     */
    public void saveConfig(
            Context _ctx,
            SQLiteDatabase _db,
            XwModule _module
    )
    {
        ContentValues values = new ContentValues();

        // Benötigte Daten...
        //
        values.put("config",_module.getStyleJson());

        // Update-Kriterium
        String[] keys = new String[]{ _module.getKey() };
        // The match is on uid alone, so every user's row with this uid receives the same config
        // text from getStyleJson.
        _db.update
                (
                        "tbl_module",
                        values,
                        "uid = ? ",
                        keys
                );
    }

    /**
     * Speichert die Daten, die für das Modul für die Benutzeroberfläche benötigt werden.
     */
    public void saveData(
            SQLiteDatabase _db,
            XwModule _module
    )
    {
        ContentValues values = new ContentValues();

        // Benötigte Daten...
        //
        values.put("data",_module.getLabel());
        // findModule and the list queries read data and data_timestamp back as their last two
        // columns.
        values.put("data_timestamp",_module.getUpdatedAt());

        // Update-Kriterium
        String[] keys = new String[]{ _module.getKey() };
        // Matches on uid regardless of user, like saveConfig.
        _db.update
                (
                        "tbl_module",
                        values,
                        "uid = ? ",
                        keys
                );
    }

}
