/*
 * Caches cloud file records in the encrypted SQLite table tbl_cloud_file, defining its schema and
 * building the SQL that lists, searches and loads files joined with their parent folder, content
 * type names and offline download state. saveFilesFromJson turns server JSON into inserted or
 * updated rows and fans out into attribute, share and tag mapping tables. The delete, move and
 * flag update methods change rows by cloud_id or folder, and two delete paths also remove cached
 * local files. Most reads take a caller-supplied database, while a few use SessionManager's
 * readable or writable database directly.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import app.db.cloud.ContentTypeResolver;
import app.db.cloud.TagMappingTable;
import app.database.BaseTable;
import app.auth2.SessionManager;
import app.cache3.CacheStorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;
import app.util2.FileSizeFormatter;

/**
 * 
 *         <p>
 *         <b>Cloud File Table definition.</b>
 *         </p>
 *         <br/>
 * 
 */
public class CloudFileTable extends BaseTable {

	/**
	 * Binds this table object to the tbl_cloud_file name that BaseTable works with.
	 */
	public CloudFileTable() {
		super("tbl_cloud_file");
	}

	/**
	 * Synchronized on the class, so it shares a lock with loadFileSummary but not with the
	 * instance methods, which take no lock.
	 */
	public static synchronized void deleteAll(final long userId) {

		// Files have no user column, so ownership is resolved through the parent folder. A file is
		// deleted when its folder_fk matches the cloud_id of any folder whose user_fk equals the
		// given user.
		final String where = "folder_fk IN (SELECT cloud_id FROM tbl_cloud_folder WHERE user_fk = ?)";

		final String[] args = new String[] { Long.toString(userId) };

		// Runs on SessionManager's writable database rather than on one supplied by the caller.
		SessionManager.getWritableDatabase().delete("tbl_cloud_file", where, args);

		// Runs only after the delete, so the sequence is reset for an already emptied set of this
		// user's rows.
		BaseTable.resetSequence("tbl_cloud_file");
	}

	/**
	 * Builds the CREATE TABLE statement. _id is the local integer key, and cloud_id is the server
	 * identifier that every other method uses for lookups.
	 */
	@Override
	public String getCreateSql() {
		final StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE " + "tbl_cloud_file" + " (");

		sb.append("_id" + " INTEGER NOT NULL,");
		sb.append("cloud_id TEXT NOT NULL,");

		// Stored as TEXT because the queries in this class match it against
		// tbl_cloud_folder.cloud_id, and moveFiles writes a folder uuid into it.
		sb.append("folder_fk TEXT,");
		sb.append("content_type_fk INTEGER,");
		sb.append("content_subtype_fk INTEGER,");
		sb.append("size INTEGER,");
		sb.append("version INTEGER,");
		sb.append("typeId INTEGER,");
		sb.append("name TEXT,");
		sb.append("date_created INTEGER,");
		sb.append("date_modified INTEGER,");
		sb.append("archive_date_expires INTEGER,");
		sb.append("contents TEXT,");
		// These four flags default to 0, so a row inserted without the matching JSON keys reads as
		// not favorite, not shared, not offline and not VR.
		sb.append("favorite INTEGER DEFAULT 0,");
		sb.append("shared INTEGER DEFAULT 0,");
		sb.append("offline INTEGER DEFAULT 0,");
		sb.append("vr_mode INTEGER DEFAULT 0,");
		sb.append("status INTEGER,");
		sb.append("checksum TEXT,");
		sb.append("folder_ref_cloud TEXT,");

		sb.append("PRIMARY KEY(" + "_id" + "),");
		// ON DELETE CASCADE on these keys removes dependent file rows only when SQLite foreign key
		// enforcement is switched on for the connection.
		sb.append("FOREIGN KEY(folder_fk) REFERENCES " + "tbl_cloud_folder" + "(_id) ON DELETE CASCADE,");
		sb.append("FOREIGN KEY(content_type_fk) REFERENCES " + "tbl_content_type" + "(_id) ON DELETE CASCADE,");
		sb.append("FOREIGN KEY(content_subtype_fk) REFERENCES " + "tbl_content_type" + "(_id) ON DELETE CASCADE,");

		// A second insert with an existing cloud_id is silently dropped instead of failing.
		// saveFilesFromJson therefore checks for the row first and updates it when found.
		sb.append("UNIQUE(cloud_id) ON CONFLICT IGNORE");
		sb.append(");");

		return sb.toString();
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		super.onUpgrade(database, oldVersion, newVersion);
	}

	/**
	 * Returns SQL with two bind arguments in this order: the user id, then the folder cloud_id.
	 * Result columns 0 to 17 are the file columns listed, then 18 contentType, 19 contentSubtype,
	 * 20 downloaded, 21 folder type, 22 archive_business_month, 23 archive_retention_period and 24
	 * archive_date_expires.
	 */
	public static String buildFileListQuery(final XwUserPreferenceSet preferenceSet) {
		final StringBuilder sb = new StringBuilder();

		sb.append("SELECT ");
		// 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17

		sb.append("tbl_cloud_file._id, ");
		sb.append("tbl_cloud_file.cloud_id, ");
		sb.append("tbl_cloud_file.folder_fk, ");
		sb.append("tbl_cloud_file.content_type_fk, ");
		sb.append("tbl_cloud_file.content_subtype_fk, ");
		sb.append("tbl_cloud_file.size, ");
		sb.append("tbl_cloud_file.version, ");
		sb.append("tbl_cloud_file.typeId, ");
		sb.append("tbl_cloud_file.name, ");
		sb.append("tbl_cloud_file.date_created, ");
		sb.append("tbl_cloud_file.date_modified, ");
		sb.append("tbl_cloud_file.favorite, ");
		sb.append("tbl_cloud_file.shared, ");
		sb.append("tbl_cloud_file.offline, ");
		sb.append("tbl_cloud_file.vr_mode, ");
		sb.append("tbl_cloud_file.status, ");
		sb.append("tbl_cloud_file.checksum, ");
		sb.append("tbl_cloud_file.folder_ref_cloud, ");

		// Subquery to pick the "name" value from content-type
		sb.append("(SELECT ");
		sb.append("tbl_content_type.name");
		sb.append(" FROM tbl_content_type");
		sb.append(" WHERE ");
		sb.append("tbl_content_type._id = tbl_cloud_file.content_type_fk");
		sb.append(" AND ");
		sb.append("tbl_content_type.subtype = 0 ");
		// Each subquery accepts only a tbl_content_type row whose subtype flag fits its role: 0
		// for the main type and 1 for the subtype. A mismatched or missing row yields NULL instead
		// of dropping the file.
		sb.append("LIMIT 1) as contentType, ");

		// Same as before but for the content subtype
		sb.append("(SELECT ");
		sb.append("tbl_content_type.name");
		sb.append(" FROM tbl_content_type");
		sb.append(" WHERE ");
		sb.append("tbl_content_type._id = tbl_cloud_file.content_subtype_fk");
		sb.append(" AND ");
		sb.append("tbl_content_type.subtype = 1 ");
		sb.append("LIMIT 1) as contentSubtype, ");

		// File offline downloaded status
		sb.append("tbl_cloud_offline_file.downloaded, ");

		// Parent folder info
		sb.append("tbl_cloud_folder.type, ");
		sb.append("tbl_cloud_folder.archive_business_month, ");
		sb.append("tbl_cloud_folder.archive_retention_period, ");
		sb.append("tbl_cloud_file.archive_date_expires ");

		// The inner JOIN drops files with no matching folder. The LEFT JOIN keeps files that have
		// no offline row, and for those downloaded comes back NULL.
		sb.append("FROM tbl_cloud_file");

		// Join the parent folder
		sb.append(" JOIN tbl_cloud_folder ON ");
		sb.append("tbl_cloud_folder.cloud_id = ");
		sb.append("tbl_cloud_file.folder_fk");

		// Perform a LEFT JOIN to retrieve the final "downloaded" state.
		sb.append(" LEFT JOIN tbl_cloud_offline_file ON ");
		sb.append("tbl_cloud_offline_file.cloud_id = ");
		sb.append("tbl_cloud_file.cloud_id");

		// WHERE clause on user id
		sb.append(" WHERE tbl_cloud_folder.user_fk = ? ");

		// Fetch only files from the requested folder
		sb.append(" AND tbl_cloud_folder.cloud_id = ? ");

		// Skip read-only folders
		sb.append(" AND tbl_cloud_folder.readonly = 0 ");

		// Set custom sorting on the end of the SQL
		sb.append(" ORDER BY ");

		// Preference 515 picks the sort column, defaulting to 1: 1 sorts by date_modified, 2 by
		// name, and any other value by date_created. Preference 514 defaults to 0, and any value
		// above 0 gives ASC. Unset preferences therefore sort by date_modified DESC.
		if (preferenceSet.getOrDefault(515, 1) == 1) {
			sb.append("tbl_cloud_file" + "." + "date_modified");
		} else if (preferenceSet.getOrDefault(515, 1) == 2) {
			sb.append("tbl_cloud_file" + "." + "name");
		} else {
			sb.append("tbl_cloud_file" + "." + "date_created");
		}

		// Add on final ASC|DESC
		sb.append(preferenceSet.getOrDefault(514, 0) > 0 ? " ASC" : " DESC");

		// Unlike buildFolderListQuery, no trailing semicolon is appended.
		return sb.toString();
	}

	/**
	 * Lists the child folders of one parent. Bind the user id first, then the parent's cloud_id,
	 * which is matched against cloud_parent. Protected folders are excluded. It returns 27
	 * columns, 0 to 26, in the order appended, ending with archive_retention_period at 26.
	 */
	public static String buildFolderListQuery(final XwUserPreferenceSet preferenceSet) {
		final StringBuilder sb = new StringBuilder();

		sb.append("SELECT ");
		// 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26

		sb.append("tbl_cloud_folder._id, ");
		sb.append("tbl_cloud_folder.parent_fk, ");
		sb.append("tbl_cloud_folder.cloud_id, ");
		sb.append("tbl_cloud_folder.cloud_parent, ");
		sb.append("tbl_cloud_folder.user_fk, ");
		sb.append("tbl_cloud_folder.content_type_fk, ");
		sb.append("tbl_cloud_folder.content_subtype_fk, ");
		sb.append("tbl_cloud_folder.module_fk, ");
		sb.append("tbl_cloud_folder.type, ");
		sb.append("tbl_cloud_folder.name, ");
		sb.append("tbl_cloud_folder.protected, ");
		sb.append("tbl_cloud_folder.level, ");
		sb.append("tbl_cloud_folder.sort_index, ");
		sb.append("tbl_cloud_folder.date_created, ");
		sb.append("tbl_cloud_folder.date_modified, ");
		sb.append("tbl_cloud_folder.category, ");
		sb.append("tbl_cloud_folder.favorite, ");
		sb.append("tbl_cloud_folder.shared, ");
		sb.append("tbl_cloud_folder.offline, ");
		sb.append("tbl_cloud_folder.readonly, ");
		sb.append("tbl_cloud_folder.status, ");
		sb.append("tbl_cloud_folder.file_count, ");
		sb.append("tbl_cloud_folder.size, ");

		sb.append("tbl_cloud_folder.timestamp, ");
		sb.append("tbl_cloud_folder.display_type, ");
		sb.append("tbl_cloud_folder.archive_business_month, ");
		sb.append("tbl_cloud_folder.archive_retention_period ");

		sb.append("FROM tbl_cloud_folder ");

		// WHERE clause on user id
		sb.append("WHERE tbl_cloud_folder.user_fk = ? ");

		// Skip protected folders
		sb.append(" AND tbl_cloud_folder.protected = 0 ");

		// Fetch only children of the requested parent folder
		sb.append(" AND tbl_cloud_folder.cloud_parent = ? ");

		// Set custom sorting on the end of the SQL
		sb.append(" ORDER BY ");

		// Uses the same 515 and 514 preference rules as buildFileListQuery, applied to the
		// folder's own columns.
		if (preferenceSet.getOrDefault(515, 1) == 1) {
			sb.append("tbl_cloud_folder" + "." + "date_modified");
		} else if (preferenceSet.getOrDefault(515, 1) == 2) {
			sb.append("tbl_cloud_folder" + "." + "name");
		} else {
			sb.append("tbl_cloud_folder" + "." + "date_created");
		}

		// Add on final ASC|DESC
		sb.append(preferenceSet.getOrDefault(514, 0) > 0 ? " ASC" : " DESC");

		sb.append(";");

		return sb.toString();
	}

	/**
	 * keywords is a count of search terms, not the terms themselves. Bind arguments go in this
	 * order: the user id, then the folder cloud_id only when allFolders is false, then two values
	 * per keyword for name and for contents, and last the LIMIT.
	 */
	public static String buildSearchQuery(final XwUserPreferenceSet preferenceSet, final int keywords, final boolean allFolders) {
		final StringBuilder sb = new StringBuilder();

		// For example, keywords = 2 gives "( name LIKE ? OR contents LIKE ? ) AND ( … )". With
		// allFolders false the caller then binds 1 + 1 + 4 + 1 = 7 values.
		for (int i = 0; i < keywords; i++) {

			// One condition per keyword, all keywords must match
			if (i > 0) {
				sb.append(" AND ");
			}

			sb.append("( ");
			sb.append("tbl_cloud_file.name LIKE (?) ");
			sb.append("OR ");
			sb.append("tbl_cloud_file.contents LIKE (?)");
			sb.append(")");
		}

		// The column list matches buildFileListQuery for indexes 0 to 24 and adds the parent
		// folder name at index 25.
		String query = "SELECT ";

		// 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
		query += "tbl_cloud_file._id, ";
		query += "tbl_cloud_file.cloud_id, ";
		query += "tbl_cloud_file.folder_fk, ";
		query += "tbl_cloud_file.content_type_fk, ";
		query += "tbl_cloud_file.content_subtype_fk, ";
		query += "tbl_cloud_file.size, ";
		query += "tbl_cloud_file.version, ";
		query += "tbl_cloud_file.typeId, ";
		query += "tbl_cloud_file.name, ";
		query += "tbl_cloud_file.date_created, ";
		query += "tbl_cloud_file.date_modified, ";
		query += "tbl_cloud_file.favorite, ";
		query += "tbl_cloud_file.shared, ";
		query += "tbl_cloud_file.offline, ";
		query += "tbl_cloud_file.vr_mode, ";
		query += "tbl_cloud_file.status, ";
		query += "tbl_cloud_file.checksum, ";
		query += "tbl_cloud_file.folder_ref_cloud, ";

		// Subquery to pick the "name" value from content-type
		query += "(SELECT ";
		query += "tbl_content_type.name";
		query += " FROM tbl_content_type";
		query += " WHERE ";
		query += "tbl_content_type._id = tbl_cloud_file.content_type_fk";
		query += " AND ";
		query += "tbl_content_type.subtype = 0 ";
		query += "LIMIT 1) as contentType, ";

		// Same as before but for the content subtype
		query += "(SELECT ";
		query += "tbl_content_type.name";
		query += " FROM tbl_content_type";
		query += " WHERE ";
		query += "tbl_content_type._id = tbl_cloud_file.content_subtype_fk";
		query += " AND ";
		query += "tbl_content_type.subtype = 1 ";
		query += "LIMIT 1) as contentSubtype, ";

		// File offline downloaded state
		query += "tbl_cloud_offline_file.downloaded, ";

		// Parent folder info
		query += "tbl_cloud_folder.type, ";
		query += "tbl_cloud_folder.archive_business_month, ";
		query += "tbl_cloud_folder.archive_retention_period, ";
		query += "tbl_cloud_file.archive_date_expires, ";

		// Set name of parent folder
		query += "tbl_cloud_folder.name ";

		query += "FROM tbl_cloud_file ";

		// JOIN to add parent folder information
		query += "JOIN tbl_cloud_folder ON ";
		query += "tbl_cloud_folder.cloud_id = ";
		query += "tbl_cloud_file.folder_fk ";

		// LEFT JOIN to correctly retrieve the "downloaded" state of the file
		query += "LEFT JOIN tbl_cloud_offline_file ON ";
		query += "tbl_cloud_offline_file.cloud_id = ";
		query += "tbl_cloud_file.cloud_id ";

		query += "WHERE tbl_cloud_folder.user_fk = ? ";

		// When allFolders is true the folder filter and its bind slot are both left out, so the
		// search covers every folder of the user.
		if (!allFolders) {
			query += " AND tbl_cloud_folder.cloud_id = ? ";
		}

		// With keywords of 0 or less, no keyword condition is added and every file in scope
		// matches, up to the LIMIT.
		if (sb.length() > 0) {
			query += " AND (" + sb + ")";
		}

		// Set custom sorting on the end of the SQL
		query += " ORDER BY ";
		query += "tbl_cloud_file" + ".";
		// The ternary follows the same 515 and 514 rules as the other builders. The LIMIT
		// placeholder is always the last bind argument.
		query += (preferenceSet.getOrDefault(515, 1) == 1 ? "date_modified"
				: (preferenceSet.getOrDefault(515, 1) == 2 ? "name" : "date_created"));
		query += (preferenceSet.getOrDefault(514, 0) > 0 ? " ASC LIMIT ?" : " DESC LIMIT ?");
		return query;
	}

	/**
	 * Returns the same 26 columns as buildSearchQuery, restricted to the listed file cloud ids.
	 * Those ids are inlined into the SQL text through joinListQuoted rather than bound. The bind
	 * arguments are only the user id, the folder cloud_id when allFolders is false, and the final
	 * LIMIT.
	 */
	public static String buildFilesByIdsQuery(final XwUserPreferenceSet preferenceSet, final List files, final boolean allFolders) {
		String query = "SELECT ";

		// 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
		query += "tbl_cloud_file._id, ";
		query += "tbl_cloud_file.cloud_id, ";
		query += "tbl_cloud_file.folder_fk, ";
		query += "tbl_cloud_file.content_type_fk, ";
		query += "tbl_cloud_file.content_subtype_fk, ";
		query += "tbl_cloud_file.size, ";
		query += "tbl_cloud_file.version, ";
		query += "tbl_cloud_file.typeId, ";
		query += "tbl_cloud_file.name, ";
		query += "tbl_cloud_file.date_created, ";
		query += "tbl_cloud_file.date_modified, ";
		query += "tbl_cloud_file.favorite, ";
		query += "tbl_cloud_file.shared, ";
		query += "tbl_cloud_file.offline, ";
		query += "tbl_cloud_file.vr_mode, ";
		query += "tbl_cloud_file.status, ";
		query += "tbl_cloud_file.checksum, ";
		query += "tbl_cloud_file.folder_ref_cloud, ";

		// Subquery to pick the "name" value from content-type
		query += "(SELECT ";
		query += "tbl_content_type.name";
		query += " FROM tbl_content_type";
		query += " WHERE ";
		query += "tbl_content_type._id = tbl_cloud_file.content_type_fk";
		query += " AND ";
		query += "tbl_content_type.subtype = 0 ";
		query += "LIMIT 1) as contentType, ";

		// Same as before but for the content subtype
		query += "(SELECT ";
		query += "tbl_content_type.name";
		query += " FROM tbl_content_type";
		query += " WHERE ";
		query += "tbl_content_type._id = tbl_cloud_file.content_subtype_fk";
		query += " AND ";
		query += "tbl_content_type.subtype = 1 ";
		query += "LIMIT 1) as contentSubtype, ";

		// File offline downloaded state
		query += "tbl_cloud_offline_file.downloaded, ";

		// Parent folder info
		query += "tbl_cloud_folder.type, ";
		query += "tbl_cloud_folder.archive_business_month, ";
		query += "tbl_cloud_folder.archive_retention_period, ";
		query += "tbl_cloud_file.archive_date_expires, ";

		// Set name of parent folder
		query += "tbl_cloud_folder.name ";

		query += "FROM tbl_cloud_file ";

		// JOIN to add parent folder information
		query += "JOIN tbl_cloud_folder ON ";
		query += "tbl_cloud_folder.cloud_id = ";
		query += "tbl_cloud_file.folder_fk ";

		// LEFT JOIN to correctly retrieve the "downloaded" state of the file
		query += "LEFT JOIN tbl_cloud_offline_file ON ";
		query += "tbl_cloud_offline_file.cloud_id = ";
		query += "tbl_cloud_file.cloud_id ";

		query += "WHERE tbl_cloud_folder.user_fk = ? ";

		if (!allFolders) {
			query += "AND tbl_cloud_folder.cloud_id = ? ";
		}

		query += "AND tbl_cloud_file.cloud_id";
		// files is passed to joinListQuoted as an untyped List, so its elements must be in
		// whatever form that helper expects.
		query += " IN (" + joinListQuoted(files) + ") ";

		// Set custom sorting on the end of the SQL
		query += " ORDER BY ";
		query += "tbl_cloud_file" + ".";
		query += (preferenceSet.getOrDefault(515, 1) == 1 ? "date_modified"
				: (preferenceSet.getOrDefault(515, 1) == 2 ? "name" : "date_created"));
		query += (preferenceSet.getOrDefault(514, 0) > 0 ? " ASC LIMIT ?" : " DESC LIMIT ?");
		return query;
	}

	/**
	 * Returns a light XwCloudFile holding only id, uuid, name, size and the content type values,
	 * or null when no row matches.
	 */
	public static synchronized XwCloudFile loadFileSummary(final String cloudId) {

		final String query = "SELECT ";

		final StringBuilder sb = new StringBuilder();

		sb.append("tbl_cloud_file._id,");
		sb.append("tbl_cloud_file.cloud_id,");

		sb.append("tbl_cloud_file.name,");
		sb.append("tbl_cloud_file.size,");

		sb.append("tbl_content_type.name,");
		sb.append("tbl_content_type.subtype");

		sb.append(" FROM tbl_cloud_file");

		// This is an inner join, so a file whose content_type_fk is NULL or points at no row gives
		// no result and the method returns null.
		sb.append(" JOIN tbl_content_type ON ");
		sb.append("tbl_content_type._id");
		sb.append(" = ");
		sb.append("tbl_cloud_file.content_type_fk");

		sb.append(" WHERE tbl_cloud_file.cloud_id");
		sb.append(" = " + "?" + " ");

		XwCloudFile object = null;

		// The cloud id is bound as the single argument. The query string is joined from the
		// "SELECT " prefix and the builder.
		final Cursor cursor = SessionManager.getReadableDatabase().rawQuery(query + sb.toString(), new String[] { cloudId });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// cloud_id is unique, so at most one row is expected. If there were several, the
				// loop would keep only the last.
				do {
					object = new XwCloudFile();

					object.setId(cursor.getLong(0));
					object.setUuid(cursor.getString(1));
					object.setName(cursor.getString(2));
					object.setSize(cursor.getLong(3));
					object.setMainType(cursor.getString(4));
					object.setSubType(cursor.getString(5));

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return object;
	}

	/**
	 * files holds XwCloudFile objects, and null elements are skipped. Each row is deleted by its
	 * uuid through the caller's database. With reloadCache set, the file's cached copies for the
	 * current session user are also removed.
	 */
	public final void deleteFiles(final Context context, final SQLiteDatabase database, final List files, final boolean reloadCache) {
		if (files == null) {
			return;
		}

		final FileSizeFormatter historyFormatter = new FileSizeFormatter();
		XwCloudFile meta = null;

		for (int i = 0; i < files.size(); i++) {
			meta = (XwCloudFile) files.get(i);

			if (meta == null) {
				continue;
			}

			// Deletion runs row by row with no transaction here. A failure partway leaves earlier
			// rows deleted unless the caller wraps the call in a transaction.
			database.delete("tbl_cloud_file", "cloud_id = ? ", new String[] { meta.getUuid() });

			// First removes the path that resolveCacheFile derives from the uuid, recursively.
			// Then it deletes the CacheStorage file keyed by uuid, name and etag, but only if that
			// file exists.
			if (reloadCache) {
				FileSizeFormatter.deleteRecursively(
						historyFormatter.resolveCacheFile(context, SessionManager.getCurrentUser().getId(), meta.getUuid(), null, true));

				if (CacheStorage.getCacheFile(context, SessionManager.getCurrentUser().getId(), meta.getUuid(), meta.getName(), meta.getEtag())
						.exists()) {
					FileSizeFormatter.deleteFile(CacheStorage
							.getCacheFile(context, SessionManager.getCurrentUser().getId(), meta.getUuid(), meta.getName(), meta.getEtag())
							.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Same as deleteFiles, but driven by a JSONArray of cloud id strings. With reloadCache set it
	 * removes only the resolveCacheFile path, not the CacheStorage file.
	 */
	public final void deleteFilesByCloudIds(final Context context, final SQLiteDatabase database, final JSONArray cloudIds,
			final boolean reloadCache) {
		if (cloudIds == null) {
			return;
		}

		final FileSizeFormatter historyFormatter = new FileSizeFormatter();
		String cloudId = null;

		// A JSONException at some index ends the loop there and is only printed. Rows deleted
		// before that index stay deleted.
		try {
			for (int i = 0; i < cloudIds.length(); i++) {
				cloudId = cloudIds.getString(i);

				if (cloudId == null) {
					continue;
				}

				database.delete("tbl_cloud_file", "cloud_id = ? ", new String[] { cloudId });

				if (reloadCache) {
					FileSizeFormatter.deleteRecursively(
							historyFormatter.resolveCacheFile(context, SessionManager.getCurrentUser().getId(), cloudId, null, true));
				}
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a fully-initialized file with contents included.
	 * 
	 * @param database
	 * @param cloudId
	 * @return
	 */
	public final XwCloudFile loadFileWithContents(final SQLiteDatabase database, final String cloudId) {

		// This query includes all file columns plus the contents column
		final String query = "SELECT tbl_cloud_file._id, tbl_cloud_file.cloud_id, tbl_cloud_file.folder_fk, tbl_cloud_file.content_type_fk, "
				+ "tbl_cloud_file.content_subtype_fk, tbl_cloud_file.size, tbl_cloud_file.version, tbl_cloud_file.typeId, tbl_cloud_file.name, "
				+ "tbl_cloud_file.date_created, tbl_cloud_file.date_modified, tbl_cloud_file.favorite, tbl_cloud_file.shared, "
				+ "tbl_cloud_file.offline, tbl_cloud_file.vr_mode, tbl_cloud_file.status, tbl_cloud_file.checksum, tbl_cloud_file.folder_ref_cloud, "
				+ "(SELECT tbl_content_type.name FROM tbl_content_type WHERE tbl_content_type._id = tbl_cloud_file.content_type_fk "
				+ "AND tbl_content_type.subtype = 0 LIMIT 1) as contentType, "
				+ "(SELECT tbl_content_type.name FROM tbl_content_type WHERE tbl_content_type._id = tbl_cloud_file.content_subtype_fk "
				+ "AND tbl_content_type.subtype = 1 LIMIT 1) as contentSubtype, "
				+ "tbl_cloud_offline_file.downloaded, tbl_cloud_folder.type, tbl_cloud_folder.archive_business_month, "
				+ "tbl_cloud_folder.archive_retention_period, tbl_cloud_file.archive_date_expires, tbl_cloud_file.contents "
				+ "FROM tbl_cloud_file JOIN tbl_cloud_folder ON tbl_cloud_folder.cloud_id = tbl_cloud_file.folder_fk "
				+ "LEFT JOIN tbl_cloud_offline_file ON tbl_cloud_offline_file.cloud_id = tbl_cloud_file.cloud_id "
				+ "WHERE tbl_cloud_file.cloud_id = ?  ORDER BY tbl_cloud_file.name ASC LIMIT 1";

		// Reads the file with the given cloud_id together with its contents column. The columns
		// are the same as buildFileListQuery's 0 to 24, plus contents at 25. ORDER BY and LIMIT 1
		// keep at most one row. It returns null when nothing matches, including a file whose
		// folder_fk has no matching folder row.
		XwCloudFile object = null;

		net.sqlcipher.Cursor cursor = null;

		cursor = database.rawQuery(query, new String[] { cloudId });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					object = new XwCloudFile();
					// readFromCursor starts at column 0, so the column order in the query above
					// must match what XwCloudFile reads.
					object.readFromCursor(cursor, 0);
					// Index 25 is contents, because 18 file columns, 2 type names and 5 folder or
					// archive columns come before it. The contents value is exposed as the
					// thumbnail path, the same column that updateFileFlags writes.
					object.setThumbnailPath(cursor.getString(25));
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return object;
	}

	/**
	 * Returns up to limit records for one folder, newest date_modified first. Each record carries
	 * only its uuid and its checksum, and the checksum is placed in the etag field.
	 */
	public final List listFileChecksums(final SQLiteDatabase database, final String contentFolder, final long limit) {

		final List result = new ArrayList();

		final String query = "SELECT tbl_cloud_file.cloud_id, tbl_cloud_file.checksum"
				+ " FROM tbl_cloud_file, tbl_cloud_folder " + "WHERE tbl_cloud_file.folder_fk"
				+ " = tbl_cloud_folder.cloud_id " + "AND tbl_cloud_folder.cloud_id = ? "
				+ " ORDER BY tbl_cloud_file.date_modified DESC " + " " + "LIMIT ? ";

		XwCloudFile record = null;
		Cursor cursor = null;

		// The limit is bound as a string, and SQLite coerces it to an integer for LIMIT.
		cursor = database.rawQuery(query, new String[] { contentFolder, Long.toString(limit) });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					record = new XwCloudFile();

					record.setUuid(cursor.getString(0));
					record.setEtag(cursor.getString(1));

					result.add(record);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Same shape as listFileChecksums, but each record carries uuid, name and the created and
	 * modified times. The query runs on SessionManager's readable database, not on a supplied one.
	 */
	public List listRecentFiles(final String contentFolder, final int limit) {

		final List result = new ArrayList();

		final String query = "SELECT tbl_cloud_file.cloud_id, tbl_cloud_file.name, "
				+ "tbl_cloud_file.date_created, tbl_cloud_file.date_modified " + "FROM "
				+ "tbl_cloud_file, tbl_cloud_folder " + "WHERE tbl_cloud_file.folder_fk = "
				+ "tbl_cloud_folder.cloud_id " + "AND tbl_cloud_folder.cloud_id = ? "
				+ " ORDER BY tbl_cloud_file.date_modified DESC " + " " + "LIMIT ? ";

		XwCloudFile record = null;
		Cursor cursor = null;

		cursor = SessionManager.getReadableDatabase().rawQuery(query, new String[] { contentFolder, Integer.toString(limit) });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					record = new XwCloudFile();

					record.setUuid(cursor.getString(0));
					record.setName(cursor.getString(1));
					record.setCreatedAt(cursor.getLong(2));
					record.setLastModified(cursor.getLong(3));

					result.add(record);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Counts the files in one folder, and the join makes sure that folder belongs to userId. COUNT
	 * always returns a single row, so an empty or foreign folder gives 0.
	 */
	public final int countFilesInFolder(final SQLiteDatabase database, final String contentFolder, final long userId) {

		int itemCount = 0;

		final String query = "SELECT COUNT(tbl_cloud_file._id) as count FROM tbl_cloud_file JOIN "
				+ "tbl_cloud_folder ON tbl_cloud_file.folder_fk = tbl_cloud_folder."
				+ "cloud_id WHERE tbl_cloud_file.folder_fk = ? " + "AND tbl_cloud_folder."
				+ "user_fk = ?";

		Cursor cursor = null;
		cursor = database.rawQuery(query, new String[] { contentFolder, Long.toString(userId) });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				itemCount = cursor.getInt(0);
			}

			cursor.close();
		}

		return itemCount;
	}

	/**
	 * Loads full records for the given cloud ids, newest date_modified first, in the same column
	 * layout as buildFileListQuery. Ids with no row, or with no matching folder, are simply absent
	 * from the result.
	 */
	public final List getFilesByIds(final SQLiteDatabase database, final String[] cloudIds) {
		final List result = new ArrayList();

		final StringBuilder placeholders = new StringBuilder();

		// Emits one placeholder per id. For example, three ids give "?,?,?", and the array itself
		// is then passed as the bind arguments in the same order.
		for (int i = 0; i < cloudIds.length; i++) {
			if (i > 0) {
				placeholders.append(",");
			}

			placeholders.append("?");
		}

		final String query = "SELECT tbl_cloud_file._id, tbl_cloud_file.cloud_id, tbl_cloud_file.folder_fk, tbl_cloud_file.content_type_fk, "
				+ "tbl_cloud_file.content_subtype_fk, tbl_cloud_file.size, tbl_cloud_file.version, tbl_cloud_file.typeId, tbl_cloud_file.name, "
				+ "tbl_cloud_file.date_created, tbl_cloud_file.date_modified, tbl_cloud_file.favorite, tbl_cloud_file.shared, "
				+ "tbl_cloud_file.offline, tbl_cloud_file.vr_mode, tbl_cloud_file.status, tbl_cloud_file.checksum, tbl_cloud_file.folder_ref_cloud, "
				+ "(SELECT tbl_content_type.name FROM tbl_content_type WHERE tbl_content_type._id = tbl_cloud_file.content_type_fk "
				+ "AND tbl_content_type.subtype = 0 LIMIT 1) as contentType, "
				+ "(SELECT tbl_content_type.name FROM tbl_content_type WHERE tbl_content_type._id = tbl_cloud_file.content_subtype_fk "
				+ "AND tbl_content_type.subtype = 1 LIMIT 1) as contentSubtype, "
				+ "tbl_cloud_offline_file.downloaded, tbl_cloud_folder.type, tbl_cloud_folder.archive_business_month, "
				+ "tbl_cloud_folder.archive_retention_period, tbl_cloud_file.archive_date_expires "
				+ "FROM tbl_cloud_file JOIN tbl_cloud_folder ON tbl_cloud_folder.cloud_id = tbl_cloud_file.folder_fk "
				+ "LEFT JOIN tbl_cloud_offline_file ON tbl_cloud_offline_file.cloud_id = tbl_cloud_file.cloud_id "
				+ "WHERE tbl_cloud_file.cloud_id IN ( " + placeholders + ") ORDER BY tbl_cloud_file.date_modified DESC";

		net.sqlcipher.Cursor cursor = null;
		XwCloudFile object = null;

		cursor = database.rawQuery(query, cloudIds);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					object = new XwCloudFile();
					object.readFromCursor(cursor, 0);

					result.add(object);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Points every given file at a new folder by writing uuid into folder_fk. The files are
	 * matched by their own uuid.
	 */
	public final void moveFiles(final Context context, final List files, final String uuid) {
		if (files == null || files.isEmpty()) {
			return;
		}

		final SQLiteDatabase database = SessionManager.getWritableDatabase();

		try {
			// All updates share one transaction. If any update throws, setTransactionSuccessful is
			// skipped and endTransaction rolls back every move in the batch. The exception is only
			// printed.
			database.beginTransaction();

			final ContentValues values = new ContentValues();
			values.put("folder_fk", uuid);

			for (int i = 0; i < files.size(); i++) {
				database.update("tbl_cloud_file", values, "cloud_id = ? ", new String[] { ((XwCloudFile) files.get(i)).getUuid() });
			}

			database.setTransactionSuccessful();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Upserts each JSON file entry by its "id". After each row is written it updates attribute
	 * lists, share lists and status tag mappings for that file. A JSONException is thrown to the
	 * caller. Entries processed before the failure stay written unless the caller holds a
	 * transaction.
	 */
	public final void saveFilesFromJson(final Context context, final SQLiteDatabase database, final JSONArray array, final long localRevision,
			final long remoteRevision) throws JSONException {
		if (array == null) {
			return;
		}

		// Content type names are turned into tbl_content_type ids, and the resolver may insert new
		// type rows. The final flag asks for the main type (false) or the subtype (true).
		final ContentTypeResolver contentResolver = new ContentTypeResolver();
		long mappingId = 0;

		ContentValues values = null;
		JSONObject object = null;

		boolean update = false;
		Cursor cursor = null;
		String uuid = "";

		XwCloudAttributeCache attributeTable = null;
		XwCloudSharedCache shareTable = null;
		TagMappingTable tagTable = null;

		for (int x = 0; x < array.length(); x++) {
			object = array.getJSONObject(x);

			// A missing id and an id given as an empty string both become "" and are skipped.
			uuid = object.optString("id", "");

			if (uuid.isEmpty()) {
				// Entries without an identifier are skipped
				continue;
			}

			// Only keys that are present and not null are put. On update, columns absent from the
			// JSON keep their stored values instead of being cleared.
			values = new ContentValues();

			if (!object.isNull("folderId")) {
				values.put("folder_fk", object.getString("folderId"));
			}

			if (!object.isNull("contentType")) {
				values.put("content_type_fk",
						contentResolver.findOrInsertContentType(SessionManager.getReadableDatabase(), database, object.getString("contentType"), false));
			}

			if (!object.isNull("contentSubtype")) {
				values.put("content_subtype_fk",
						contentResolver.findOrInsertContentType(SessionManager.getReadableDatabase(), database, object.getString("contentSubtype"), true));
			}

			if (!object.isNull("size")) {
				values.put("size", object.getLong("size"));
			}

			if (!object.isNull("version")) {
				values.put("version", object.getInt("version"));
			}

			if (!object.isNull("typeId")) {
				values.put("typeId", object.getInt("typeId"));
			}

			if (!object.isNull("name")) {
				// Slashes in the name are replaced, so "a/b.txt" is stored as "a_b.txt".
				values.put("name", object.getString("name").replaceAll("/", "_"));
			}

			if (!object.isNull("created")) {
				values.put("date_created", DateUtils.parseDate(object.getString("created")));
			}

			if (!object.isNull("modified")) {
				values.put("date_modified", DateUtils.parseDate(object.getString("modified")));
			}

			if (!object.isNull("expiryDate")) {
				values.put("archive_date_expires", DateUtils.parseDate(object.getString("expiryDate")));
			}

			if (!object.isNull("isFavorite")) {
				values.put("favorite", object.getBoolean("isFavorite") ? 1 : 0);
			}

			if (!object.isNull("isShared")) {
				values.put("shared", object.getBoolean("isShared") ? 1 : 0);
			}

			if (!object.isNull("isOffline")) {
				values.put("offline", object.getBoolean("isOffline") ? 1 : 0);
			}

			if (!object.isNull("status")) {
				values.put("status", object.getInt("status"));
			}

			if (!object.isNull("checksum")) {
				values.put("checksum", object.getString("checksum"));
			}

			if (!object.isNull("folderRefId")) {
				// Store the reference settings of a file
				values.put("folder_ref_cloud", object.getString("folderRefId"));
			}

			// Reset for each entry, because the lookup below sets it only when a row is found.
			update = false;

			// Look up the existing row to decide between insert and update
			cursor = SessionManager.getReadableDatabase().query("tbl_cloud_file", new String[] { "_id", "cloud_id" }, "cloud_id = ?",
					new String[] { uuid }, null, null, null);

			// On a hit, mappingId becomes the existing row's _id. On a miss, it is set from the
			// insert below, so the tag calls always get the current row's id.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mappingId = cursor.getLong(0);
					update = true;
				}
			}

			if (cursor != null) {
				cursor.close();
			}

			// cloud_id is put only for inserts, since updates already select the row by it.
			if (!update) {
				// This is a new entry to be inserted
				values.put("cloud_id", uuid);
				mappingId = database.insert("tbl_cloud_file", null, values);
			} else {
				// Update the existing entry
				database.update("tbl_cloud_file", values, "cloud_id = ? ", new String[] { uuid });
			}

			// Build local database updates for attributes and shares
			if (!object.isNull("attributeList")) {
				if (attributeTable == null) {
					attributeTable = new XwCloudAttributeCache();
				}

				attributeTable.upsertFromJson(context, database, object.getJSONArray("attributeList"), uuid, XwCloudAttribute.ItemType.FILE);
			}

			if (!object.isNull("shareList")) {
				if (shareTable == null) {
					shareTable = new XwCloudSharedCache();
				}

				shareTable.upsertFromJson(context, database, object.getJSONArray("shareList"), uuid, XwCloudShare.CloudItemKind.FILE);
			}

			// The status value is expanded into flags by flagsToJsonArray and saved as tag
			// mappings at localRevision. deleteOlderThan then runs after the save, with the same
			// revisions, for this file.
			if (!object.isNull("status")) {
				if (tagTable == null) {
					tagTable = new TagMappingTable();
				}

				tagTable.saveMappings(database, XwCloudFile.flagsToJsonArray(object.getInt("status")), localRevision, mappingId, remoteRevision);

				tagTable.deleteOlderThan(database, localRevision, mappingId, remoteRevision);
			}
		}
	}

	/**
	 * Writes several flags and the thumbnail path of an in-memory file back to its row. The write
	 * also sets checksum to the current time, so the stored checksum changes on every call.
	 */
	public final void updateFileFlags(final SQLiteDatabase database, final XwCloudFile object) {
		if (object == null) {
			return;
		}

		final ContentValues values = new ContentValues();
		values.put("offline", object.isPinned() ? 1 : 0);
		values.put("shared", object.isShared() ? 1 : 0);
		values.put("checksum", String.valueOf(System.currentTimeMillis()));

		// contents holds the thumbnail path, which loadFileWithContents reads back from column 25.
		values.put("contents", object.getThumbnailPath());
		values.put("favorite", object.isOffline() ? 1 : 0);

		database.update("tbl_cloud_file", values, "cloud_id = ?", new String[] { object.getUuid() });
	}

	/**
	 * Sets the shared flag of one file and, like updateFileFlags, replaces its checksum with the
	 * current time in milliseconds.
	 */
	public final void updateShared(final SQLiteDatabase database, final String uuid, final boolean state) {
		final ContentValues values = new ContentValues();
		values.put("shared", state ? 1 : 0);
		values.put("checksum", String.valueOf(System.currentTimeMillis()));

		database.update("tbl_cloud_file", values, "cloud_id = ?", new String[] { uuid });
	}

	/**
	 * Applies the shared flag and a new time-based checksum to every file whose folder_fk equals
	 * folderId. Files in subfolders are not touched.
	 */
	public final void updateSharedInFolder(final SQLiteDatabase database, final String folderId, final boolean state) {
		final ContentValues values = new ContentValues();
		values.put("shared", state ? 1 : 0);
		values.put("checksum", String.valueOf(System.currentTimeMillis()));

		database.update("tbl_cloud_file", values, "folder_fk = ?", new String[] { folderId });
	}

}
