/*
 * Caches a user's cloud folder tree in an SQLCipher table and reads it back as paths, single
 * folders and display lists. Import runs depth first: importFolders calls importFolderList, which
 * calls importFolder for each entry, and that calls upsertFolder, which writes one row and
 * recurses into the entry's "folder" array. A running sort index and depth level are threaded
 * through these calls, so ascending sort_index gives the tree in pre-order with each row's depth
 * in level. listFoldersFiltered relies on that order to drop a selected subtree by comparing
 * levels. Every imported row is stamped with the caller's timestamp, and deleteObsolete removes
 * rows whose stamp is older than a given value.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.cloud.ContentTypeResolver;

import com.melrolix.directbox.R;

import app.database.BaseTable;

import app.core.AppLog;

import app.auth2.SessionManager;

import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for tbl_cloud_folder; the import, insert and obsolete-delete paths hard-code module id 6,
 * while most readers take the module id as a parameter. Static helpers are synchronized on the
 * class, but instance methods are not, so the two kinds do not exclude each other.
 */
public class CloudFolderTable extends BaseTable
{

    public CloudFolderTable()
    {
        // The name handed to BaseTable must match the table name written literally in the create
        // statement and in every query below.
        super("tbl_cloud_folder");
    }

    @Override
    public String getCreateSql()
    {
        // Because of UNIQUE(cloud_id,user_fk,module_fk) ON CONFLICT IGNORE, a second insert with
        // the same key is dropped silently instead of failing, so upsertFolder checks for an
        // existing row first and updates it. parent_fk falls back to its default of -1 whenever an
        // insert does not set it.
        return "CREATE TABLE tbl_cloud_folder ("
            + "_id INTEGER NOT NULL,"
            + "cloud_id TEXT NOT NULL,"
            + "parent_fk INTEGER NOT NULL DEFAULT -1,"
            + "cloud_parent TEXT,"
            + "content_type_fk INTEGER,"
            + "content_subtype_fk INTEGER,"
            + "type INTEGER NOT NULL DEFAULT 0,"
            + "name TEXT,"
            + "protected INTEGER NOT NULL DEFAULT 0,"
            + "level INTEGER NOT NULL DEFAULT 0,"
            + "sort_index INTEGER NOT NULL DEFAULT 0,"
            + "date_created INTEGER DEFAULT 0,"
            + "date_modified INTEGER DEFAULT 0,"
            + "archive_business_month INTEGER DEFAULT 0,"
            + "archive_retention_period INTEGER DEFAULT 0,"
            + "category INTEGER NOT NULL DEFAULT 0,"
            + "favorite INTEGER DEFAULT 0,"
            + "shared INTEGER DEFAULT 0,"
            + "offline INTEGER DEFAULT 0,"
            + "readonly INTEGER DEFAULT 0,"
            + "status INTEGER,"
            + "file_count INTEGER,"
            + "size INTEGER,"
            + "timestamp INTEGER DEFAULT 0,"
            + "display_type INTEGER DEFAULT 0,"
            + "user_fk INTEGER NOT NULL,"
            + "module_fk INTEGER NOT NULL,"
            + "PRIMARY KEY(_id),"
            + "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE,"
            + "FOREIGN KEY(module_fk) REFERENCES tbl_module(_id) ON DELETE CASCADE,"
            + "FOREIGN KEY(parent_fk) REFERENCES tbl_cloud_folder(_id) ON DELETE CASCADE,"
            + "FOREIGN KEY(content_type_fk) REFERENCES tbl_content_type(_id) ON DELETE CASCADE,"
            + "FOREIGN KEY(content_subtype_fk) REFERENCES tbl_content_type(_id) ON DELETE CASCADE,"
            + "UNIQUE(cloud_id,user_fk,module_fk) ON CONFLICT IGNORE);"
            ;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Adds no table-specific migration; any upgrade work is whatever BaseTable does.
        super.onUpgrade(db, oldVersion, newVersion);
    }

    public String getFolderPath(Context context, SQLiteDatabase db, long userId, String cloudId, boolean skipFolder)
    {
        // A null cloud id yields "/" without touching the database.
        if ( cloudId == null )
        {
            return "/";
        }

        String folderPath = "";
        String parentCloudId = null;
        // The lookup filters on user only, not module, and LIMIT 1 takes whichever matching row
        // comes first.
        Cursor cursor = db.rawQuery(
            "SELECT name,cloud_parent"
            + " FROM tbl_cloud_folder"
            + " WHERE cloud_id = ?"
            + " AND user_fk = ?"
            + " LIMIT 1", new String[] { cloudId, Long.toString(userId) });
        if (cursor != null && cursor.moveToFirst())
        {
            String name = cursor.getString(0);
            parentCloudId = cursor.getString(1);
            // With skipFolder the starting folder's own name is left out, but its cloud_parent is
            // still read, so the walk begins one level up.
            if ( skipFolder==false )
            {
                // A name gets a leading "/" only when its own parent id is present and differs
                // from the sentinel id compared here, so the topmost name is written without a
                // slash.
                folderPath = (parentCloudId!=null && parentCloudId.equals("00000000-0000-0000-0000-000000000000")==false ? "/" : "") + name;
            }
           
        }
        if (cursor != null)
        {
            cursor.close();
        }

        // walk up the parents until the root (all-zero parent id) is reached
        while ( parentCloudId!=null && parentCloudId.equals("00000000-0000-0000-0000-000000000000")==false )
        {
            // Each pass looks up the current parent id, reads that folder's name and its parent,
            // and prepends the name to the path built so far.
            cursor = db.rawQuery(
            "SELECT name,cloud_parent"
            + " FROM tbl_cloud_folder"
            + " WHERE cloud_id = ?"
            + " AND user_fk = ?"
            + " LIMIT 1", new String[] { parentCloudId, Long.toString(userId) });

            if (cursor != null && cursor.moveToFirst())
            {
                String name = cursor.getString(0);
                parentCloudId = cursor.getString(1);
                
                // Example: C has parent B, B has parent A, and A's parent is the sentinel. The
                // first query gives "/C", the first pass "/B/C", and the second pass "A/B/C",
                // which ends the loop. With skipFolder the result would be "A/B".
                folderPath = (parentCloudId!=null && parentCloudId.equals("00000000-0000-0000-0000-000000000000")==false ? "/" : "") + name + folderPath;
            }
            else
            {
                // parent is not cached, stop walking up
                parentCloudId = null;
            }

            if (cursor != null)
            {
                // The cursor is closed on every pass before the variable is reused for the next
                // query.
                cursor.close();
            }
        }
        
        // If the walk stopped at a parent that is not cached, the result keeps a leading slash,
        // for example "/B/C".
        return folderPath;
    }
    
    /**
     * Counts rows with parent_fk 0 for the given module and user; returns 0 when the cursor is
     * null or empty.
     */
    public static synchronized int countRootFolders(long moduleId, long userId ) {
        int count = 0;
        String[] args = { String.valueOf(moduleId), String.valueOf(userId) };
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
            "SELECT COUNT(*) as count FROM tbl_cloud_folder " +
            "WHERE tbl_cloud_folder.parent_fk = 0 " +
            "AND tbl_cloud_folder.module_fk = ? " +
            "AND tbl_cloud_folder.user_fk = ?;", args);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }
    
    public XwCloudFolder getFolderById( SQLiteDatabase db, long userId, long folderId )
    {
        // Stays null when no row matches, so callers must handle a null result.
        XwCloudFolder folder = null;

        String[] args = {
            Long.toString(userId),
            Long.toString(folderId),
             
        };

        // This 12-column list is handed to readFromCursor starting at index 0. getFolderByCloudId
        // and getFoldersByCloudIds select the same columns in the same order, so all three must
        // change together.
        net.sqlcipher.Cursor cursor = db.rawQuery(
                       "SELECT tbl_cloud_folder._id,tbl_cloud_folder.cloud_id,tbl_cloud_folder.name,tbl_cloud_folder.level,tbl_cloud_folder.parent_fk,tbl_cloud_folder.cloud_parent,tbl_cloud_folder.type,tbl_cloud_folder.category,tbl_cloud_folder.favorite,tbl_cloud_folder.sort_index,tbl_cloud_folder.display_type,tbl_cloud_folder.readonly FROM tbl_cloud_folder "
                       + "WHERE tbl_cloud_folder.user_fk = ? "
                       + "AND tbl_cloud_folder._id = ?;",
                       args
        );

        if ( cursor != null )
        {
            if ( cursor.moveToFirst() )
            {
                folder = new XwCloudFolder();
                folder.readFromCursor(cursor, 0);
            }
        }

        if ( cursor != null )
        {
            cursor.close();
        }

        return( folder );
    }

    /**
     * Gets folder by cloud ID.
     *
     * @param  db   database.
     * @return folder, or null if not found.
     */
    public XwCloudFolder getFolderByCloudId(Context ctx, SQLiteDatabase db, long userId, String cloudId)
    {
        XwCloudFolder folder = null;

        // A null cloud id returns null before any query is run.
        if ( cloudId == null )
        {
            return null;
        }

        String[] args = {
            Long.toString(userId),
            cloudId,
        };

        // Matches on user and cloud id only, not module; if several modules hold the id, the first
        // row returned wins.
        net.sqlcipher.Cursor cursor = db.rawQuery(
                       "SELECT tbl_cloud_folder._id,tbl_cloud_folder.cloud_id,tbl_cloud_folder.name,tbl_cloud_folder.level,tbl_cloud_folder.parent_fk,tbl_cloud_folder.cloud_parent,tbl_cloud_folder.type,tbl_cloud_folder.category,tbl_cloud_folder.favorite,tbl_cloud_folder.sort_index,tbl_cloud_folder.display_type,tbl_cloud_folder.readonly FROM tbl_cloud_folder "
                       + "WHERE tbl_cloud_folder.user_fk = ? "
                       + "AND tbl_cloud_folder.cloud_id = ?;",
                       args
        );

        if ( cursor != null )
        {
            if ( cursor.moveToFirst() )
            {
                folder = new XwCloudFolder();
                folder.readFromCursor(cursor, 0);
            }
        }

        if ( cursor != null )
        {
            cursor.close();
        }

        return( folder );
    }

    /**
     * The root folder.
     *
     * @param  userId   userId.
     * @return  root folder.
     * @see #getRootFolderForModule(long,long)
     */
    public XwCloudFolder getRootFolder( long userId )
    {
        // The module id is fixed at 6 here, so this is the root of that module only.
        return( getRootFolderForModule(userId, 6L));
    }

    /**
     * Gets root folder for module.
     *
     * @param  userId     userId.
     * @param  moduleId module ID.
     * @return root folder.
     */
    public XwCloudFolder getRootFolderForModule( long userId, long moduleId )
    {
        XwCloudFolder folder = null;

        String[] args = {
            Long.toString(userId),
            Long.toString(moduleId),
        };

        // Reads through SessionManager's readable database, not a passed one. A root is a row with
        // parent_fk 0, and only the first such row is used.
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
               "SELECT tbl_cloud_folder._id,tbl_cloud_folder.cloud_id,tbl_cloud_folder.name,tbl_cloud_folder.level,tbl_cloud_folder.parent_fk,tbl_cloud_folder.cloud_parent,tbl_cloud_folder.type,tbl_cloud_folder.category,tbl_cloud_folder.sort_index,tbl_cloud_folder.display_type,tbl_cloud_folder.readonly FROM tbl_cloud_folder "
               + "WHERE tbl_cloud_folder.parent_fk = 0 "
               + "AND tbl_cloud_folder.user_fk = ? "
               + "AND tbl_cloud_folder.module_fk = ?",
               args
        );

        if ( cursor != null )
        {
            if ( cursor.moveToFirst() )
            {
                folder = new XwCloudFolder();
                // Columns are mapped by hand here because this list has 11 columns without
                // favorite, so readFromCursor's layout would not fit. cloud_id becomes the path
                // and cloud_parent the subtitle, the same mapping getFolderList uses.
                folder.setId(cursor.getLong(0));
                folder.setPath(cursor.getString(1));
                folder.setName(cursor.getString(2));
                folder.setLevel(cursor.getInt(3));
                folder.setParentId(cursor.getLong(4));
                folder.setSubtitle(cursor.getString(5));
                folder.setType(cursor.getInt(6));
                folder.setCategory(cursor.getInt(7));
                folder.setSortOrder(cursor.getInt(8));
                folder.setDisplayType(cursor.getInt(9));
                folder.setReadOnly(cursor.getInt(10) > 0);
            }
        }

        if ( cursor != null )
        {
            cursor.close();
        }

        return( folder );
    }

    /**
     * Gets folder list.
     *
     * @param  ctx      context.
     * @param  db       database.
     * @param  userId   userId.
     * @return  list of folders.
     */
    public List getFolderList(Context ctx, SQLiteDatabase db, long userId)
    {
        XwCloudFolder folder;
        // Ensures the favorites block and the folder section header are inserted only once, at the
        // first unprotected row.
        boolean isDefaultFolderAdded = false;

        // Module 6 is fixed; the same args are reused by the favorites query below.
        String[] args = {
            Long.toString(userId),
            Long.toString(6L),
        };

        List list = new ArrayList();
        // Ordering by protected DESC puts every row with protected 1 first, then the rest by
        // sort_index. The one-time header insertion depends on this order: if every row is
        // protected, no headers are added at all.
        Cursor cursor = db.rawQuery(
               "SELECT tbl_cloud_folder._id,tbl_cloud_folder.type,tbl_cloud_folder.parent_fk,tbl_cloud_folder.name,tbl_cloud_folder.protected,tbl_cloud_folder.readonly,tbl_cloud_folder.level,tbl_cloud_folder.sort_index,tbl_cloud_folder.cloud_id,tbl_cloud_folder.cloud_parent,tbl_cloud_folder.category FROM tbl_cloud_folder"
               + " WHERE tbl_cloud_folder.user_fk = ?"
               + " AND tbl_cloud_folder.module_fk = ?"
               + " ORDER BY tbl_cloud_folder.protected DESC, tbl_cloud_folder.sort_index ASC;", args
        );
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // before the first unprotected folder: favorites section and folder section header
                    if ((cursor.getInt(4) != 1) && (isDefaultFolderAdded == false))
                    {
                        // The favorites query reruns with the same filters plus favorite = 1.
                        // Those rows appear here and again at their own place in the main list.
                        // Example rows P1 (protected), U1 (favorite), U2 give: P1, favorites
                        // header, U1, folder header, U1, U2.
                        Cursor favoritesCursor = db.rawQuery(
                            "SELECT tbl_cloud_folder._id,tbl_cloud_folder.type,tbl_cloud_folder.parent_fk,tbl_cloud_folder.name,tbl_cloud_folder.protected,tbl_cloud_folder.readonly,tbl_cloud_folder.level,tbl_cloud_folder.sort_index,tbl_cloud_folder.cloud_id,tbl_cloud_folder.cloud_parent,tbl_cloud_folder.category FROM tbl_cloud_folder"
                            + " WHERE tbl_cloud_folder.user_fk = ?"
                            + " AND tbl_cloud_folder.module_fk = ?"
                            + " AND tbl_cloud_folder.favorite = 1"
                            + " ORDER BY tbl_cloud_folder.protected DESC, tbl_cloud_folder.sort_index ASC;", args
                        );
                        if (favoritesCursor != null)
                        {
                            // The favorites header is added only when at least one favorite row
                            // exists.
                            if (favoritesCursor.moveToFirst() && favoritesCursor.getCount() > 0)
                            {
                                folder = new XwCloudFolder();
                                // Synthetic header rows use id -1, type 20, parent -1, sort order
                                // -1, category -1 and no path or subtitle.
                                folder.setId(-1L);
                                folder.setType(20);
                                folder.setParentId(-1L);
                                folder.setName(ctx.getString(R.string.STR_SectionFolderFavorites));
                                folder.setProtected(true);
                                folder.setReadOnly(false);
                                folder.setLevel(0);
                                folder.setSortOrder(-1);
                                folder.setPath(null);
                                folder.setSubtitle(null);
                                folder.setCategory(-1);
                                list.add(folder);
                                do
                                {
                                    folder = new XwCloudFolder();
                                    folder.setId(favoritesCursor.getLong(0));
                                    folder.setType(favoritesCursor.getInt(1));
                                    folder.setParentId(favoritesCursor.getLong(2));
                                    folder.setName(favoritesCursor.getString(3));
                                    folder.setProtected(favoritesCursor.getInt(4) == 1);
                                    folder.setReadOnly(favoritesCursor.getInt(5) == 1);
                                    // Favorites are listed at level 0 whatever depth is stored for
                                    // them.
                                    folder.setLevel(0);
                                    folder.setSortOrder(favoritesCursor.getInt(7));
                                    folder.setPath(favoritesCursor.getString(8));
                                    folder.setSubtitle(favoritesCursor.getString(9));
                                    folder.setCategory(favoritesCursor.getInt(10));
                                    list.add(folder);
                                } while (favoritesCursor.moveToNext());
                            }
                        }
                        if (favoritesCursor != null)
                        {
                            favoritesCursor.close();
                        }

                        // The folder section header is added even when there are no favorites, so
                        // the first unprotected folder always follows a header.
                        folder = new XwCloudFolder();
                        folder.setId(-1L);
                        folder.setType(20);
                        folder.setParentId(-1L);
                        folder.setName(ctx.getString(R.string.STR_SectionFolder));
                        folder.setProtected(true);
                        folder.setReadOnly(false);
                        folder.setLevel(0);
                        folder.setSortOrder(-1);
                        folder.setPath(null);
                        folder.setSubtitle(null);
                        folder.setCategory(-1);
                        list.add(folder);

                        isDefaultFolderAdded = true;
                    }
                    // Every row from the main query is added after any headers, with its stored
                    // level and protected flag.
                    folder = new XwCloudFolder();
                    folder.setId(cursor.getLong(0));
                    folder.setType(cursor.getInt(1));
                    folder.setParentId(cursor.getLong(2));
                    folder.setName(cursor.getString(3));
                    folder.setProtected(cursor.getInt(4) == 1);
                    folder.setReadOnly(cursor.getInt(5) == 1);
                    folder.setLevel(cursor.getInt(6));
                    folder.setSortOrder(cursor.getInt(7));
                    folder.setPath(cursor.getString(8));
                    folder.setSubtitle(cursor.getString(9));
                    folder.setCategory(cursor.getInt(10));
                    list.add(folder);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }

        return( list );
    }
    
    public String getRootCloudId(SQLiteDatabase db, long userId)
    {
        // Returns the cloud id of the first type-10 row for the user in any module, or null when
        // there is none.
        Cursor cursor = db.rawQuery(
            "SELECT tbl_cloud_folder.cloud_id"
            + " FROM tbl_cloud_folder"
            + " WHERE tbl_cloud_folder.type = ?"
            + " AND tbl_cloud_folder.user_fk = ?"
            + " LIMIT 1", new String[]{
                String.valueOf( 10 )
                , String.valueOf( userId ) });
        String retval = ( cursor != null && cursor.moveToFirst() ) ? cursor.getString(0) : null ;
        if (cursor != null)
        {
            cursor.close();
        }
        return retval;
    }
    
    public static synchronized String getNameByCloudId(SQLiteDatabase db, long userId, long moduleId, String cloudId)
    {
        Cursor cursor = db.rawQuery(
            "SELECT tbl_cloud_folder._id, tbl_cloud_folder.name"
            + " FROM tbl_cloud_folder"
            + " WHERE tbl_cloud_folder.cloud_id = ? "
            + " AND tbl_cloud_folder.user_fk = ? "
            + " AND tbl_cloud_folder.module_fk = ? "
            , new String[]{ cloudId, Long.toString(userId), Long.toString(moduleId) }
        );
        // Returns the name from the first matching row, or null when nothing matches or the cursor
        // is null.
        String retval = ( cursor != null && cursor.moveToFirst() ) ? cursor.getString(1) : null ;
        if (cursor != null)
        {
            cursor.close();
        }
        return retval;
    }
    
    /**
     * Returns null when no row has this _id for the user and module. The cursor is closed inside
     * the same null check.
     */
    public static synchronized String getCloudIdById(long id, long userId, long moduleId)
    {
        String cloudId = null;
        
        String[] args = {
            Long.toString(id),
            Long.toString(userId),
            Long.toString(moduleId),   
        };        
      
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
                       "SELECT tbl_cloud_folder.cloud_id FROM tbl_cloud_folder "
                       + "WHERE tbl_cloud_folder._id = ? "
                       + "AND tbl_cloud_folder.user_fk = ? "
                       + " AND tbl_cloud_folder.module_fk = ? "
                       ,
                       args
        );
        if ( cursor != null )
        {
            if ( cursor.moveToFirst() )
            {
                cloudId = cursor.getString(0);
            }
            
            cursor.close();
        }        
        return( cloudId );
    }
    
    /**
     * Imports folder.
     *
     * @param  ctx          context.
     * @param  db           database.
     * @param  timestamp    timestamp stored with the imported folders.
     * @param  jsonFolder   folder.
     * @param  userId       userId.
     * @param  level        depth in the folder tree.
     * @param  sortIndex    sort index.
     * @return the last sort index used.
     */
    public int importFolder( Context ctx, SQLiteDatabase db, long timestamp, JSONObject jsonFolder, long userId, int level , int sortIndex )
    throws JSONException
    {
        // A null object writes nothing and hands back sortIndex unchanged.
        if ( jsonFolder != null )
        {
            String parentCloudId = jsonFolder.optString("parentId", null );
            
            // The parent is looked up through the readable database. In a depth-first import, the
            // parent row was written just before, in the recursive call for the parent.
            SQLiteDatabase _db = SessionManager.getReadableDatabase();
            
            // When parentId is absent, parentFk is 0, but upsertFolder writes parent_fk only when
            // a parent cloud id exists, so an insert then keeps the column default of -1. A parent
            // cloud id with no cached row gets 0 from findFolderId, and that 0 is stored.
            long parentFk = parentCloudId == null ? 0 : findFolderId(_db, parentCloudId, userId, 6L);
         
            sortIndex = upsertFolder(ctx, db, timestamp, jsonFolder, parentCloudId, parentFk, userId, level, sortIndex);

        }

        return( sortIndex );
    }
    
    /**
     * Updates every row with this cloud id, whatever its user or module, and writes only these
     * five columns. folder.getIdString() is used as the cloud id.
     */
    public final void updateFolderFields(SQLiteDatabase db, XwCloudFolder folder)
    {
        ContentValues values = new ContentValues();
        values.put("shared", folder.isShared() ? 1 : 0);
        values.put("favorite", folder.isOffline() ? 1 : 0);
        values.put("offline", folder.isPinned() ? 1 : 0);
        values.put("category", folder.getCategory());
        values.put("name", folder.getName());
        db.update( "tbl_cloud_folder", values, "cloud_id = ?", new String[] { folder.getIdString() } );
    }
    
    public final void updateSharedFlag(SQLiteDatabase db, String cloudId, boolean shared)
    {
        // Same scope as updateFolderFields: every row with the cloud id, any user or module.
        // Nothing happens if no row matches.
        ContentValues values = new ContentValues();
        values.put("shared", shared ? 1 : 0);
        db.update("tbl_cloud_folder", values, "cloud_id = ?", new String[] { cloudId });
    }
    
    public final int upsertFolder( Context ctx, SQLiteDatabase db, long timestamp, JSONObject jsonFolder, String parentCloudId, long parentFk, long userId, int level , int sortIndex )
            throws JSONException
    {
        String cloudId = jsonFolder.optString("id", null);
        // An entry without "id" writes nothing and its children are not imported. sortIndex comes
        // back unchanged, so no index is used up.
        if ( cloudId == null ) {
            return sortIndex;
        }
        
        long folderCacheId = 0;
        boolean exists = false;
        
        ContentTypeResolver contentTypeResolver = new ContentTypeResolver();
        XwCloudSharedCache sharedCache = new XwCloudSharedCache();
        XwCloudAttributeCache attributeCache = new XwCloudAttributeCache();
        
        ContentValues values = new ContentValues();

        // The index is pre-incremented, so the row takes the next number and that number is passed
        // to its children. For example, 0 comes in, the row stores 1, and its first child stores
        // 2.
        values.put("sort_index", ++sortIndex );
        
        // Parent columns are written only when a parent cloud id is known, so an update keeps the
        // stored parent and an insert gets parent_fk -1 and cloud_parent NULL.
        if ( parentCloudId!=null ) {
            values.put( "parent_fk", parentFk );
            values.put( "cloud_parent", parentCloudId );
        }
        
        if ( jsonFolder.isNull("contentType") == false ) {
            // The content type string is resolved to a row id, inserting it if needed, and only
            // that id is stored in the folder row.
            long contentTypeId = contentTypeResolver.findOrInsertContentType(SessionManager.getReadableDatabase(), db, jsonFolder.getString("contentType"), false);
            values.put("content_type_fk", contentTypeId );
        }
        
        if ( jsonFolder.isNull("contentSubtype") == false ) {
            long contentSubTypeId = contentTypeResolver.findOrInsertContentType(SessionManager.getReadableDatabase(), db, jsonFolder.getString("contentSubtype"), false);
            values.put( "content_subtype_fk", contentSubTypeId );
        }
        
        if ( jsonFolder.isNull("typeId") == false ) {
            values.put( "type", jsonFolder.getInt("typeId") );
        }
        
        if ( jsonFolder.isNull("name") == false ) {
            values.put( "name", jsonFolder.getString("name") );
        }
        
        // The protected column is written only when "isProtected" is present. A missing "typeId"
        // counts as 0 here, so the flag is kept for it.
        if ( jsonFolder.isNull("isProtected") == false ) {
            // only folders of type 0 and 10 keep the protected flag
            if ( jsonFolder.optInt("typeId", 0 )==0
                    || jsonFolder.optInt("typeId", 0 )==10 ) {
                values.put( "protected", jsonFolder.getBoolean("isProtected") ? 1 : 0);
            } else {
                values.put( "protected", 0);
            }            
        }
           
        // Optional keys are written only when present and not null, so an update leaves absent
        // columns as stored. getBoolean and getInt throw JSONException on values of the wrong
        // type, and that exception leaves the whole import.
        if ( jsonFolder.isNull("isOffline") == false ) {
            values.put( "offline", jsonFolder.getBoolean("isOffline") ? 1 : 0);
        }
        if ( jsonFolder.isNull("isReadOnly") == false ) {
            values.put( "readonly",jsonFolder.getBoolean("isReadOnly") ? 1 : 0);
        }
        
        if ( jsonFolder.isNull("created") == false ) {
            values.put( "date_created", DateUtils.parseDate(jsonFolder.getString("created")));
        }
        if ( jsonFolder.isNull("modified") == false ) {
            values.put( "date_modified", DateUtils.parseDate(jsonFolder.getString("modified")));
        }
        
        if ( jsonFolder.isNull("category") == false ) {
            values.put( "category", jsonFolder.getInt("category"));
        }
        
        if ( jsonFolder.isNull("isFavorite") == false ) {
            values.put("favorite", jsonFolder.getBoolean("isFavorite") ? 1 : 0);
        }
        
        if ( jsonFolder.isNull("isShared") == false ) {
            values.put("shared", jsonFolder.getBoolean("isShared") ? 1 : 0);
        }
        
        if ( jsonFolder.isNull("status") == false ) {
            values.put("status", jsonFolder.getInt("status"));
        }
        
        if ( jsonFolder.isNull("firstMonthFinancialYear" ) == false ) {
            values.put("archive_business_month", jsonFolder.getInt("firstMonthFinancialYear" ));
        }
        
        if ( jsonFolder.isNull("retentionPeriod") == false ) {
            // Only the part before the first ":" is parsed as a float and truncated. For example,
            // "12:x" stores 12 and "2.9" stores 2. A parse failure is printed and the column is
            // left unset.
            String [] tmp = jsonFolder.getString("retentionPeriod").split(":");
            if ( tmp.length > 0 ) {
                try {
                    values.put("archive_retention_period", (int) Float.parseFloat(tmp[0]));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Timestamp and level are written on every insert or update. deleteObsolete later compares
        // rows against this timestamp.
        values.put("timestamp", timestamp);
        values.put( "level", level);
        
        // The existence check uses the same key as the UNIQUE constraint (cloud id, user, module
        // 6) and runs on the readable database, outside the transaction.
        Cursor cursor = SessionManager.getReadableDatabase().query(
                "tbl_cloud_folder",
                new String[] { "_id" },
                "cloud_id = ? AND user_fk = ? AND module_fk = ?",
                new String[]{ cloudId, Long.toString(userId), Long.toString(6L) },
               null, null, null);
        if ( cursor!=null ) {
            if ( cursor.moveToFirst() ) {
                exists = true;
                folderCacheId = cursor.getLong(0);
            }
            cursor.close();
        }
        
        try
        {
            // Any exception inside the block is printed and swallowed. endTransaction then runs
            // without success and rolls the write back, but the method still goes on to
            // attributes, shares and children.
            db.beginTransaction();
            if ( exists == false ) {
                // Key columns are put only for inserts; updates select the row by _id and leave
                // the key as stored.
                values.put( "user_fk", userId);
                values.put("cloud_id", cloudId);
                values.put( "module_fk", 6);
                db.insert( "tbl_cloud_folder", null, values );
            }
            else
            {
               // A found row whose _id is not positive gets no update at all.
               if ( folderCacheId>0 )
               { 
                 db.update( "tbl_cloud_folder", values, "_id = ? AND user_fk = ? AND module_fk = ? "
                 ,new String[] { String.valueOf(folderCacheId), Long.toString(userId), Long.toString( 6L) });
                
                }
            }            
            db.setTransactionSuccessful();
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            db.endTransaction();
        } 
              
        if ( jsonFolder.isNull("attributeList") == false ) {
            // Attributes and shares are keyed by cloud id and written through the writable
            // database after the folder transaction has ended, so they are not rolled back with
            // it.
            attributeCache.upsertFromJson(ctx, SessionManager.getWritableDatabase(), jsonFolder.getJSONArray("attributeList"), cloudId, XwCloudAttribute.ItemType.FOLDER);
        }

        if (jsonFolder.isNull("shareList") == false)
        {
            sharedCache.upsertFromJson(ctx, SessionManager.getWritableDatabase(), jsonFolder.getJSONArray("shareList"), cloudId, XwCloudShare.CloudItemKind.FOLDER);
        }
        JSONArray jsonFolderArray = jsonFolder.optJSONArray("folder");
        if ( jsonFolderArray != null ) {
            // Children are imported only after this folder's row is written, one level deeper and
            // continuing the shared index. The index returned is the last one used anywhere in
            // this subtree.
            sortIndex = importFolderList(ctx, db, timestamp, jsonFolderArray, userId, (level + 1), sortIndex);
        }

        return( sortIndex );
    }
    
    public int importFolderList( Context ctx, SQLiteDatabase db, long timestamp, JSONArray jsonFolderArray, long userId, int level , int sortIndex )
            throws JSONException{
        // Siblings are processed in array order, and each call returns the last index used, which
        // the next sibling continues from. Example from 0: A gets 1, its children A1 and A2 get 2
        // and 3, sibling B gets 4, and 4 is returned.
        for ( int i = 0; i < jsonFolderArray.length(); i++ ) {
            JSONObject jsonFolder = jsonFolderArray.getJSONObject(i);
            sortIndex = importFolder(ctx, db, timestamp, jsonFolder, userId , level , sortIndex);
        }
        
        return sortIndex;
    } 
    
    public int importFolders( Context ctx, SQLiteDatabase db, long timestamp, JSONArray jsonFolders, long userId )
            throws JSONException{
        // A full import starts at depth 0 and index 0, so the first stored folder gets sort_index
        // 1.
        return importFolderList(ctx, db, timestamp, jsonFolders, userId, 0, 0);           
    }
    
    public void deleteFolders( Context ctx, SQLiteDatabase db, List folders )
    {
        // A null list is ignored and null entries are skipped. Each delete matches the cloud id
        // across all users and modules. Rows that point at a deleted row through parent_fk are
        // removed by ON DELETE CASCADE only if SQLite foreign keys are enabled on the connection.
        if (folders == null)
        {
            return;
        }

        for (int i = 0; i < folders.size(); i++)
        {
            XwCloudFolder folder = (XwCloudFolder) folders.get(i);
            if ( folder != null)
            {
                db.delete("tbl_cloud_folder", "cloud_id = ? ", new String[]{ folder.getIdString() } );
            }
        }
    }
    
    public void deleteObsolete(SQLiteDatabase db, long timestamp, long userId, int level, long parentId)
    {
        // A negative level sweeps every stale row of the user in module 6. Otherwise only stale
        // rows deeper than level and directly under parentId are removed. For example, level 1
        // with parentId 42 deletes rows with parent_fk 42 and level 2 or more whose timestamp is
        // older than the given one.
        int deleted = level < 0 ? db.delete("tbl_cloud_folder", "user_fk = ? "
            + "AND module_fk = ? "
            + "AND timestamp < ? "
            , new String[] {
                Long.toString(userId),
                Long.toString(6L),
                Long.toString(timestamp)
            }) :
            db.delete("tbl_cloud_folder", "user_fk = ? "
                + "AND module_fk = ? "
                + "AND timestamp < ? "
                + "AND level > ? "
                + "AND parent_fk = ?"
                , new String[] {
                    Long.toString(userId),
                    Long.toString(6L),
                    Long.toString(timestamp),
                    Integer.toString(level),
                    Long.toString(parentId)
                });
         // The deleted count is logged with the default locale.
         AppLog.logDebug(CloudFolderTable.class, String.format(Locale.getDefault(), "Deleted %d obsolete cloud folders", deleted));
    }
        
    public final long findFolderId(SQLiteDatabase db, String cloudId, long userId, long moduleId)
    {
        // Returns 0 when nothing matches, unlike getIdByCloudId, which returns -1 for the same
        // case.
        long folderCacheId = 0;
        Cursor cursor = db.rawQuery(""
            + "SELECT tbl_cloud_folder._id"
            + " FROM tbl_cloud_folder"
            + " WHERE tbl_cloud_folder.cloud_id = ?"
            + " AND tbl_cloud_folder.user_fk = ? "
            + " AND tbl_cloud_folder.module_fk = ?"
            , new String[] { cloudId, Long.toString(userId), Long.toString(moduleId) });
        if ( cursor!=null ) {
            if ( cursor.moveToFirst() ) 
            {
                folderCacheId = cursor.getLong(0);
            }
            cursor.close();
        }
        return folderCacheId;
    }
    
    /**
     * Lists the folder hierarchy without collapsed folders.
     */
    public List listFolders( long userId, String[] selectedFolderCloudIds, long moduleId, Context ctx ) {
        // Passes skipCollapsed as true, so folders whose isHidden() is true are left out.
        return listFoldersFiltered( userId, selectedFolderCloudIds, moduleId, true, ctx );
    }
    
    public List listFoldersFiltered( long userId, String[] selectedFolderCloudIds, long moduleId, boolean skipCollapsed, Context ctx ) {
        
        List folders = new ArrayList();
        List selectedFolderCloudIdsList;
        
        // With a null array nothing counts as selected, so no subtree is dropped.
        if ( selectedFolderCloudIds!=null  ) {
            selectedFolderCloudIdsList = Arrays.asList(selectedFolderCloudIds);
        } else {
            selectedFolderCloudIdsList = new ArrayList();
        }
       
        Cursor cursor;
        
      
        //
        // CREATE DRIVE ROOT 
        //
        cursor = SessionManager.getReadableDatabase().rawQuery("SELECT " 
            + "tbl_cloud_folder._id"
            + ", tbl_cloud_folder.name"
            + ", tbl_cloud_folder.level"
            + ", tbl_cloud_folder.sort_index"
            + ", tbl_cloud_folder.cloud_id"
            + ", tbl_cloud_folder.type"
            + ", tbl_cloud_folder.category"
            + ", tbl_cloud_folder.readonly"
            + " FROM tbl_cloud_folder"
            + " WHERE tbl_cloud_folder.user_fk = ? "
            + " AND tbl_cloud_folder.module_fk = ? "
            + " AND tbl_cloud_folder.type = 0 "
            + " AND tbl_cloud_folder.readonly = 0 "
            + " ORDER BY tbl_cloud_folder.sort_index" , new String[]{Long.toString(userId),Long.toString(moduleId) } );
                
        if ( cursor != null) {
            if ( cursor.moveToFirst() ) {
                do {                     
                    XwCloudFolder folder = new XwCloudFolder();
                    // Every writable type-0 row is listed under the dashboard cloud label rather
                    // than its stored name. Its protected flag is set from whether its cloud id
                    // was selected, not from the stored protected column.
                    folder.setName( ctx.getString( R.string.lblDashboardCloud ) );
                    folder.setId(cursor.getLong(0));                   
                    folder.setLevel(cursor.getInt(2));
                    folder.setPath(cursor.getString(4));
                    folder.setType(cursor.getInt(5));
                    folder.setCategory(cursor.getInt(6));
                    folder.setReadOnly( cursor.getInt(7) > 0);                     
                    folder.setProtected(selectedFolderCloudIdsList.contains(cursor.getString(4)) );
                    
                    folders.add( folder );                    
                } while ( cursor.moveToNext() );
               
            }
            cursor.close();
        }
      
        //
        // All unprotected, writable folders; a selected folder and its subfolders are left out.
        //
        cursor = SessionManager.getReadableDatabase().rawQuery("SELECT "
            + "tbl_cloud_folder._id"
            + ", tbl_cloud_folder.name"
            + ", tbl_cloud_folder.level"
            + ", tbl_cloud_folder.sort_index"
            + ", tbl_cloud_folder.cloud_id"
            + ", tbl_cloud_folder.type"
            + ", tbl_cloud_folder.category"
            + ", tbl_cloud_folder.readonly"
            + " FROM tbl_cloud_folder"
            + " WHERE tbl_cloud_folder.user_fk = ? "
            + " AND tbl_cloud_folder.module_fk = ? "
            + " AND tbl_cloud_folder.protected = 0 "
            + " AND tbl_cloud_folder.readonly = 0 "
            + " ORDER BY tbl_cloud_folder.sort_index" , new String[]{Long.toString(userId),Long.toString(moduleId) } );
       
        if ( cursor != null) {
            if ( cursor.moveToFirst() ) {
                // While collapsed is true, rows are emitted. collapsedLevel holds the level of the
                // most recent selected folder.
                boolean collapsed = true;
                int collapsedLevel = -1;
                do { 
                    
                    // A row at or above the selected folder's depth ends the skipped subtree; this
                    // relies on sort_index being pre-order. Example: A(0), S(1, selected), S1(2),
                    // S2(3), B(1). S stops output at level 1, S1 and S2 are skipped, and B resumes
                    // it because 1 <= 1, so A and B are emitted.
                    if ( (collapsed==false) &&  ( collapsedLevel>= cursor.getInt(2) )) {
                        collapsed =true;
                    }
                    
                    // The selection check runs after the resume check, so a selected row always
                    // stops output, even one that has just ended a previous skipped subtree.
                    if ( selectedFolderCloudIdsList.contains(cursor.getString(4)) )
                    {
                        collapsedLevel = cursor.getInt(2);
                        collapsed = false;
                    }
                    
                    if ( collapsed ) {
                        XwCloudFolder folder = new XwCloudFolder();
                        folder.setId(cursor.getLong(0));
                        folder.setName( cursor.getString(1) );
                        folder.setLevel(cursor.getInt(2));
                        folder.setPath(cursor.getString(4));
                        folder.setType(cursor.getInt(5));
                        folder.setCategory(cursor.getInt(6));
                        folder.setReadOnly( cursor.getInt(7) > 0);
                        
                        // With skipCollapsed, hidden folders are left out.
                        if ( (skipCollapsed==false) || folder.isHidden()==false ) {
                            // With skipCollapsed false, every emitted row is added whatever
                            // isHidden() returns.
                            folders.add( folder );
                        }
                        
                    }
                } while ( cursor.moveToNext() );
            }
            cursor.close();
        }

        return folders;
    }
    
    public List getFoldersByCloudIds(SQLiteDatabase db, String... folderList)
    {
        List result = new ArrayList();

        // The IN list is built into the SQL text by joinListQuoted with no bound arguments. There
        // is no user or module filter, rows are ordered by name, and the columns match
        // getFolderById for readFromCursor.
        net.sqlcipher.Cursor cursor = db.rawQuery("SELECT "
            + "tbl_cloud_folder._id"
            + ",tbl_cloud_folder.cloud_id"
            + ",tbl_cloud_folder.name"
            + ",tbl_cloud_folder.level"
            + ",tbl_cloud_folder.parent_fk"
            + ",tbl_cloud_folder.cloud_parent"
            + ",tbl_cloud_folder.type"
            + ",tbl_cloud_folder.category"
            + ",tbl_cloud_folder.favorite"
            + ",tbl_cloud_folder.sort_index"
            + ",tbl_cloud_folder.display_type"
            + ",tbl_cloud_folder.readonly"
            + " FROM tbl_cloud_folder"
            + " WHERE tbl_cloud_folder.cloud_id IN ( "
            + joinListQuoted( Arrays.asList(folderList) ) + ") ORDER BY tbl_cloud_folder.name ASC"
            , null);
        if (cursor != null)
        {
            if ( cursor.moveToFirst() )
            {
                do
                {
                    XwCloudFolder folder = new XwCloudFolder();
                    folder.readFromCursor(cursor, 0);
                    result.add(folder);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return( result );
    }


public static synchronized boolean isCloudRoot( String cloudId )
{
    boolean retval = false;
    // Not filtered by user or module. The result is true only when the first matching row has type
    // 10, and false when there is none.
    Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
        "SELECT tbl_cloud_folder.type"
        + " FROM tbl_cloud_folder"
        + " WHERE tbl_cloud_folder.cloud_id = ?;"
        , new String[] { cloudId });
    if ( cursor!=null ) {
        if ( cursor.moveToFirst() ) {
            retval = cursor.getInt(0) == 10;
        }
        cursor.close();
    }
    return retval;
}

public static synchronized void deleteForUser(long userId) {
    // A positive id deletes only that user's rows. Zero or a negative id empties the table for
    // every user and resets its sequence through BaseTable.
    if ( userId > 0 )
    {
        SessionManager.getWritableDatabase().delete("tbl_cloud_folder", "user_fk = ?", new String[] { Long.toString(userId) });
    } else {
        SessionManager.getWritableDatabase().delete("tbl_cloud_folder", null, null);
        BaseTable.resetSequence("tbl_cloud_folder");
    }
}


public static synchronized boolean isNameAvailable(SQLiteDatabase db, long userId, long moduleId, String parentCloudId  ) {
    boolean available = false;
    Cursor cursor = db.rawQuery(
        "SELECT COUNT(tbl_cloud_folder._id) as count"
        + " FROM tbl_cloud_folder"
        + " WHERE"
        + " tbl_cloud_folder.cloud_parent = ?"
        + " AND tbl_cloud_folder.user_fk = ?"
        + " AND tbl_cloud_folder.module_fk = ?;"
        , new String[]{
            parentCloudId, Long.toString(userId), Long.toString(moduleId) });
    // True only when the count row exists and is 0, meaning no cached folder of this user and
    // module has the given cloud_parent. A null or empty cursor leaves it false.
    if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) < 1) {
        available = true;
    }
    if (cursor != null) {
        cursor.close();
    }
    return available;
}
    
public static synchronized int getCategory( SQLiteDatabase db ,long userId, long moduleId,String cloudId)
{
    Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
        "SELECT tbl_cloud_folder.category"
        + " FROM tbl_cloud_folder"
        + " WHERE tbl_cloud_folder.cloud_id = ?"
        + " AND tbl_cloud_folder.user_fk = ? "
        + " AND tbl_cloud_folder.module_fk = ? "
        , new String[]{
            cloudId, Long.toString( userId ), Long.toString( moduleId ) });

    // Returns -1 when no row matches or the cursor is null.
    int out_val = ( cursor != null && cursor.moveToFirst() ) ? cursor.getInt(0) : -1 ;
    if (cursor != null) {
        cursor.close();
    }
    return out_val;
}

public static synchronized long getIdByCloudId( String cloudId, long userId, long moduleId) {
    String[] args = {  cloudId, Long.toString( userId ), Long.toString( moduleId ) };
    Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
        "SELECT tbl_cloud_folder._id"
        + " FROM tbl_cloud_folder"
        + " WHERE tbl_cloud_folder.cloud_id = ?"
        + " AND tbl_cloud_folder.user_fk = ? "
        + " AND tbl_cloud_folder.module_fk = ? "
        , args);
    // Returns -1 when nothing matches, unlike findFolderId, which returns 0.
    long retval = ( cursor != null && cursor.moveToFirst() ) ? cursor.getLong(0) : -1L ;
    if (cursor != null) {
        cursor.close();
    }
    return retval;
}

/**
 * Runs the same two queries as listFoldersFiltered, but with no selection filtering and no hidden
 * check. A type-0, unprotected, writable row therefore appears twice: once under the cloud label
 * and once under its own name.
 */
public static synchronized ArrayList getVisibleFolders(long userId, long moduleId, Context ctx){
    ArrayList folders = new ArrayList();
    // Both queries use one readable database handle taken at the start. Each cursor is closed
    // before the variable is reused.
    SQLiteDatabase db = SessionManager.getReadableDatabase();
    Cursor cursor = null;

    String[] args = {Long.toString(userId),Long.toString( moduleId )};
       
    cursor = db.rawQuery(
         "SELECT " 
         + "tbl_cloud_folder._id"
         + ", tbl_cloud_folder.name"
         + ", tbl_cloud_folder.level"
         + ", tbl_cloud_folder.sort_index"
         + ", tbl_cloud_folder.cloud_id"
         + ", tbl_cloud_folder.type"
         + ", tbl_cloud_folder.category"
         + ", tbl_cloud_folder.readonly"
         + " FROM tbl_cloud_folder"
         + " WHERE tbl_cloud_folder.user_fk = ? "
         + " AND tbl_cloud_folder.module_fk = ? "
         + " AND tbl_cloud_folder.type = 0 "
         + " AND tbl_cloud_folder.readonly = 0 "
         + " ORDER BY tbl_cloud_folder.sort_index" , args );
      
    if ( cursor != null) 
    {
        if ( cursor.moveToFirst() ) 
        {
            do {
                XwCloudFolder xwCloudFolder = new XwCloudFolder();
                xwCloudFolder.setName( ctx.getString( R.string.lblDashboardCloud ) );
                xwCloudFolder.setId(cursor.getLong(0));     
                xwCloudFolder.setLevel(cursor.getInt(2));
                xwCloudFolder.setPath(cursor.getString(4));
                xwCloudFolder.setType(cursor.getInt(5));
                xwCloudFolder.setCategory(cursor.getInt(6));
                xwCloudFolder.setReadOnly( cursor.getInt(7) > 0);

                folders.add( xwCloudFolder );
            } while ( cursor.moveToNext());
        }

        cursor.close();
    }

    cursor = db.rawQuery(
        "SELECT " 
        + "tbl_cloud_folder._id"
        + ", tbl_cloud_folder.name"
        + ", tbl_cloud_folder.level"
        + ", tbl_cloud_folder.sort_index"
        + ", tbl_cloud_folder.cloud_id"
        + ", tbl_cloud_folder.type"
        + ", tbl_cloud_folder.category"
        + ", tbl_cloud_folder.readonly"
        + " FROM tbl_cloud_folder"
        + " WHERE tbl_cloud_folder.user_fk = ? "
        + " AND tbl_cloud_folder.module_fk = ? "
        + " AND tbl_cloud_folder.protected = 0 "
        + " AND tbl_cloud_folder.readonly = 0 "
        + " ORDER BY tbl_cloud_folder.sort_index" , args );

    if ( cursor != null) 
    {
        if ( cursor.moveToFirst() ) 
        {
            do {
                XwCloudFolder xwCloudFolder = new XwCloudFolder();
                xwCloudFolder.setId(cursor.getLong(0));
                xwCloudFolder.setName( cursor.getString(1) );
                xwCloudFolder.setLevel(cursor.getInt(2));
                xwCloudFolder.setPath(cursor.getString(4));
                xwCloudFolder.setType(cursor.getInt(5));
                xwCloudFolder.setCategory(cursor.getInt(6));
                xwCloudFolder.setReadOnly(cursor.getInt(7) > 0);

                folders.add( xwCloudFolder );
            } while ( cursor.moveToNext());
        }
        // The second cursor is closed here, after its rows are appended behind those of the first
        // query.
        cursor.close();
        
    }      
    
    return folders;
}   

}
