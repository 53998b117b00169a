/*
 * Loads one folder's listing from the local cache and, when asked, brings that cache up to date
 * with the server. call() posts the cached listing first with refreshed false. It then sends
 * checksums for cached files, up to the page's end index, and applies the new, changed and deleted
 * entries the server returns. Finally it posts a fresh listing with refreshed true.
 * loadFolderFiles builds each listing from two queries, folder rows first and files after, adding
 * entries whose uuid, path and main type are header or section. All callbacks go through the
 * manager's notifyFolderLoaded on its main handler.
 */
package app.cloud.sync;

import api.request.ApiRequest2;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import app.core.Paginator;
import app.db.cloud.OfflineFileIndex;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

public class FolderSyncTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> managerRef;

    /**
     * Cloud id of the folder to list; null posts E_FOLDER_NOT_FOUND without any lookup.
     */
    public final String folderId;
    /**
     * When false, call() stops after the cached listing; only true leads to the hidden-folder
     * purge or the server round trip.
     */
    public final boolean remoteRefresh;
    /**
     * Only getEndIndex is used: it caps the checksum list and becomes the request count.
     */
    public final Paginator pageSettings;

    public FolderSyncTask(CloudSyncManager manager, String parentFolderId, Paginator pagingConfig, boolean filesOnly){
        this.managerRef = new WeakReference(manager);
        this.folderId = parentFolderId;
        this.pageSettings = pagingConfig;
        // The filesOnly argument is what enables the remote step.
        this.remoteRefresh = filesOnly;
    }

    @Override
    public Void call() {
        final XwUser user = SessionManager.getCurrentUser();
        final CloudSyncManager manager = managerRef.get();

        if (manager != null && manager.getContext() != null) {
            if (user != null && folderId != null) {
                final CloudFolderTable folderTable = new CloudFolderTable();
                final XwCloudFolder folder = folderTable.getFolderByCloudId(manager.getContext(), SessionManager.getReadableDatabase(), user.getId(), folderId);

                // Both missing cases post the same result, a null folder, an empty list and
                // E_FOLDER_NOT_FOUND: notifyFolderMissing here and notifyFolderNotFound below.
                if (folder == null) {
                    manager.getMainHandler().post(() -> {
                        notifyFolderMissing(manager);
                    });

                    return null;
                }

                final List<XwCloudFile> cachedFiles = loadFolderFiles(user, folder);

                // The cached listing is posted before any network work, so the listener receives
                // it even if the refresh later fails. With remoteRefresh true, a second callback
                // follows.
                manager.getMainHandler().post(() -> {
                    notifyFolderLoaded(manager, folder, cachedFiles);
                });

                if (remoteRefresh) {
                    final JSONObject requestBody = new JSONObject();
                    final JSONArray idArray;
                    final CloudFileTable fileTable = new CloudFileTable();
                    final List<XwCloudFile> localFiles = fileTable.listFileChecksums(SessionManager.getReadableDatabase(), folder.getIdString(), this.pageSettings.getEndIndex());

                    // A hidden folder is not synced. Its listed files are removed from the file
                    // table and the offline index, and call() returns with no refreshed callback.
                    if (folder.isHidden()) {
                        fileTable.deleteFiles(manager.getContext(), SessionManager.getWritableDatabase(), localFiles, true);
                        new OfflineFileIndex().removeFiles(manager.getContext(), SessionManager.getWritableDatabase(), localFiles, true);

                        return null;
                    }

                    try {
                        requestBody.put("folderId", folder.getIdString());

                        idArray = new JSONArray();

                        for (int i = 0; i < localFiles.size(); i++) {
                            XwCloudFile file = localFiles.get(i);
                            JSONObject fileObject = new JSONObject();
                            fileObject.put("id", file.getUuid());
                            fileObject.put("checksum", file.getEtag());
                            idArray.put(fileObject);
                        }

                        requestBody.put("idList", idArray);
                        // The request always starts at offset 0 with a count equal to the end
                        // index. With an end index of 60 it asks for the first 60 entries, so
                        // earlier pages are checked again.
                        requestBody.put("offset", 0);
                        requestBody.put("count", this.pageSettings.getEndIndex());

                        final JSONObject sortSettings = new JSONObject();
                        final XwUserPreferenceSet preferences = SessionManager.getCurrentUser().getPreferences();

                        // Preference key 515 picks the sort field and defaults to 1: 1 gives
                        // Modified, 2 gives Name, and any other value gives Created.
                        if (preferences.getOrDefault(515, Integer.valueOf(1)).intValue() == 1) {
                            sortSettings.put("field", "Modified");
                        } else if (preferences.getOrDefault(515, Integer.valueOf(1)).intValue() == 2) {
                            sortSettings.put("field", "Name");
                        } else {
                            sortSettings.put("field", "Created");
                        }

                        // Preference key 514 at 0 or below, including its default of 0, gives
                        // DESC; any positive value gives ASC.
                        sortSettings.put("order", preferences.getOrDefault(514, Integer.valueOf(0)).intValue() <= 0 ? "DESC" : "ASC");
                        requestBody.put("sort", sortSettings);

                        Object result = ApiRequest2
                                .newBuilder(manager.getContext())
                                .getFileList(requestBody)
                                .withDefaultToken()
                                .build()
                                .executeSync();

                        if (result instanceof JSONObject) {
                            JSONObject response = (JSONObject) result;
                            // One timestamp is taken for the whole response, so the new and
                            // changed rows saved below share the same time value.
                            long time = System.currentTimeMillis();
                            JSONArray filesArray;
                            SQLiteDatabase database;

                            // New, changed and deleted are each applied in their own transaction;
                            // a failure in one is printed and rolled back without undoing the
                            // others.
                            if (!response.isNull("new")) {
                                database = SessionManager.getWritableDatabase();

                                try {
                                    database.beginTransaction();
                                    filesArray = response.getJSONArray("new");
                                    fileTable.saveFilesFromJson(manager.getContext(), database, filesArray, user.getId(), time);
                                    database.setTransactionSuccessful();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                finally {
                                    database.endTransaction();
                                }
                            }

                            if (!response.isNull("changed")) {
                                database = SessionManager.getWritableDatabase();

                                try {
                                    database.beginTransaction();
                                    filesArray = response.getJSONArray("changed");
                                    fileTable.saveFilesFromJson(manager.getContext(), database, filesArray, user.getId(), time);
                                    database.setTransactionSuccessful();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                finally {
                                    database.endTransaction();
                                }
                            }

                            if (!response.isNull("deleted")) {
                                database = SessionManager.getWritableDatabase();

                                try {
                                    database.beginTransaction();
                                    filesArray = response.getJSONArray("deleted");
                                    fileTable.deleteFilesByCloudIds(manager.getContext(), database, filesArray, true);
                                    database.setTransactionSuccessful();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                finally {
                                    database.endTransaction();
                                }
                            }

                            // The error object is only checked for E_INSUFFICIENT_PERMISSIONS,
                            // which calls CloudFileTable.deleteAll with this user's id. Other
                            // codes are ignored, and the refreshed callback still follows.
                            if (!response.isNull("error")) {
                                String errorCode = response.getJSONObject("error").optString("code", "");

                                if ("E_INSUFFICIENT_PERMISSIONS".equals(errorCode)) {
                                    CloudFileTable.deleteAll(user.getId());
                                }
                            }

                            // The listing is read again from the database, so the callback
                            // reflects what was stored, not the raw response.
                            final List<XwCloudFile> syncedFiles = loadFolderFiles(user, folder);
                            manager.getMainHandler().post(() -> {
                                notifyFolderRefreshed(manager, folder, syncedFiles);
                            });
                        }
                    }
                    catch (JSONException jsonEx) {
                        // A JSONException ends the refresh with no refreshed callback; the cached
                        // listing has already been posted.
                        jsonEx.printStackTrace();
                    }
                }
            } else {
                manager.getMainHandler().post(() -> {
                    notifyFolderNotFound(manager);
                });
            }
        }

        return null;
    }

    public static void notifyFolderLoaded(CloudSyncManager manager, XwCloudFolder folder, List files) {
        manager.notifyFolderLoaded(folder, files, false, null);
    }

    public static void notifyFolderRefreshed(CloudSyncManager manager, XwCloudFolder folder, List files) {
        manager.notifyFolderLoaded(folder, files, true, null);
    }

    public static void notifyFolderNotFound(CloudSyncManager manager) {
        manager.notifyFolderLoaded(null, new ArrayList(), false, "E_FOLDER_NOT_FOUND");
    }

    public static void notifyFolderMissing(CloudSyncManager manager) {
        manager.notifyFolderLoaded(null, new ArrayList(), false, "E_FOLDER_NOT_FOUND");
    }

    /**
     * Both queries take the user id and then the folder id string as bind arguments. Example: two
     * folder rows and three files in a folder of type 10 give header, the two folders, section,
     * then the three files. With no folder rows and type 10, the header alone makes output
     * non-empty, so section follows it directly.
     */
    public final List<XwCloudFile> loadFolderFiles(XwUser user, XwCloudFolder folder) {
        final List output = new ArrayList();
        final XwUserPreferenceSet preferences = user.getPreferences();
        final String[] folderArgs = new String[]{
                Long.toString(user.getId()),
                folder.getIdString()
        };

        // Folder rows are queried only when the folder has an id string; the file query below runs
        // regardless.
        if (folderArgs[1] != null) {
            final String query = CloudFileTable.buildFolderListQuery(preferences);
            final Cursor cursor = SessionManager.getReadableDatabase().rawQuery(query, folderArgs);
            output.addAll(readFileRows(cursor));
        }

        final String fileQuery = CloudFileTable.buildFileListQuery(preferences);
        final Cursor fileCursor = SessionManager.getReadableDatabase().rawQuery(fileQuery, new String[]{
                Long.toString(user.getId()),
                folder.getIdString()
        });

        final List fileItems = readFileBasics(fileCursor);
        XwCloudFile fileItem;

        // The header entry is added only for folders of type 10 that contain files, and always at
        // index 0.
        if (!fileItems.isEmpty() && folder.getType() == 10) {
            fileItem = new XwCloudFile();
            fileItem.setUuid("header");
            fileItem.setPath("header");
            fileItem.setMainType("header");
            output.add(0, fileItem);
        }

        // The section entry separates folder rows from files. It is added only when both sides are
        // non-empty, and a header alone counts as non-empty.
        if (!output.isEmpty() && !fileItems.isEmpty()) {
            fileItem = new XwCloudFile();
            fileItem.setUuid("section");
            fileItem.setPath("section");
            fileItem.setMainType("section");
            output.add(fileItem);
        }

        output.addAll(fileItems);

        return output;
    }

    /**
     * Each row is filled by XwCloudFile.readFromCursor starting at column 0. The cursor is closed
     * before returning, and a null cursor gives an empty list.
     */
    public final List<XwCloudFile> readFileBasics(Cursor cursor) {
        List list = new ArrayList();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    XwCloudFile file = new XwCloudFile();
                    file.readFromCursor(cursor, 0);
                    list.add(file);
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    // Maps folder rows onto file entries that are shown as directories
    public final List<XwCloudFile> readFileRows(Cursor cursor) {
        // Column indexes are fixed and must match the column order of the folder query built in
        // loadFolderFiles; columns 1, 3, 4, 7 and 10 to 12 are not read. Integer flags count as
        // true when above 0, the uuid is empty, and state is always 1.
        List list = new ArrayList();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    XwCloudFile file = new XwCloudFile();
                    file.setId(cursor.getInt(0));
                    file.setUuid("");
                    file.setPath(cursor.getString(2));
                    file.setAccessedAt(cursor.getLong(5));
                    file.setCreatedAt(cursor.getLong(6));
                    file.setState(1);
                    file.setType(cursor.getInt(8));
                    file.setName(cursor.getString(9));
                    file.setLastModified(cursor.getLong(13));
                    file.setVersion(cursor.getLong(14));
                    file.setSortIndex(cursor.getInt(15));
                    file.setOffline(cursor.getInt(16) > 0);
                    file.setShared(cursor.getInt(17) > 0);
                    file.setPinned(cursor.getInt(18) > 0);
                    file.setHidden(cursor.getInt(19) > 0);
                    file.setPermissions(cursor.getInt(20));
                    file.setSize(cursor.getLong(21));
                    file.setEtag("");
                    file.setComment("");
                    file.setSubType("");
                    file.setMainType("directory");
                    list.add(file);
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }
}
