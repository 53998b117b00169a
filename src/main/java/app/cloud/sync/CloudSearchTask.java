/*
 * Runs one cloud file search on a worker thread and hands the result list to the owning
 * CloudSyncManager's listener through its main handler. call picks the path. With a connection and
 * useServerSearch set, it posts a JSON search request, caches the returned files in the local
 * database inside a transaction, then reads those ids back locally. Otherwise it runs a LIKE query
 * against the local file table. Helper methods turn the two filter arrays into content type, date
 * range, tag and folder options for either path, and pendingRequest holds the in-flight server
 * call so cancelRequest can cancel it.
 */
package app.cloud.sync;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudContentTypeFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudDateFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudFolderFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudRecursiveFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwTagFilter;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter;

import api.request.ApiRequest2;
import app.core.CollectionsKt;
import app.core.NetworkChecker;
import app.core.Paginator;
import app.auth2.SessionManager;
import app.util2.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Callable<Void> so it can be submitted to an executor; call returns null on every
 * path, and output goes only through the listener callbacks.
 */
public class CloudSearchTask implements Callable<Void> {
    public final String folderId;
    public final String searchText;
    public final Paginator paging;
    public final IXwSearchFilter[] filters;
    public final IXwSearchFilter[] folderFilters;
    /**
     * Held weakly so a queued or running search does not keep the manager alive; call gives up
     * without any callback once it has been collected.
     */
    public final WeakReference<CloudSyncManager> ownerRef;
    public final boolean useServerSearch;
    /**
     * Set only while searchServer waits for the server response and cleared afterwards;
     * cancelRequest reads it to cancel that wait.
     */
    public Future pendingRequest;

    public CloudSearchTask(CloudSyncManager cloudSyncManager, String folderId, String searchText, Paginator paging, boolean useServerSearch, IXwSearchFilter[] folderFilters, IXwSearchFilter[] filters) {
        this.ownerRef = new WeakReference<>(cloudSyncManager);
        this.folderId = folderId;
        this.searchText = searchText;
        this.paging = paging;
        this.useServerSearch = useServerSearch;
        this.folderFilters = folderFilters;
        this.filters = filters;
    }

    /**
     * Returns false as soon as one folder filter is a non-excluded XwCloudFolderFilter, and true
     * when there are no folder filters or none matches. queryLocalFiles builds its query without a
     * folder id argument when this is true.
     */
    public final boolean passesFolderFilters() {
        IXwSearchFilter[] folderFilters = this.folderFilters;
        if (folderFilters == null) {
            return true;
        }
        for (IXwSearchFilter filter : folderFilters) {
            if (filter instanceof XwCloudFolderFilter && !filter.isExcluded()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Void call() {
        List<XwCloudFile> results;
        XwUser currentUser = SessionManager.getCurrentUser();
        CloudSyncManager manager = this.ownerRef.get();
        // Every path needs both the session user and the manager, so if either is missing the
        // search ends without notifying the listener.
        if (manager == null || currentUser == null) {
            return null;
        }
        // A null searchText skips straight to the empty result callback, even when filters are
        // set.
        if (this.searchText != null) {
            // An empty search text still searches when any filter is set
            if (!this.searchText.isEmpty()
                    || (this.folderFilters != null && this.folderFilters.length != 0)
                    || (this.filters != null && this.filters.length != 0)) {
                // Splits on runs of whitespace: "red car" gives two tokens, while an empty text
                // gives one empty token, which both search paths skip.
                String[] tokens = this.searchText.split("\\s+");
                // The network check runs first, so an offline device falls back to the local query
                // even when server search was requested.
                if (new NetworkChecker(manager.getContext()).isConnected() && this.useServerSearch) {
                    List<XwCloudFile> serverResult = searchServer(manager.getContext(), currentUser, this.folderId, this.paging, tokens);
                    if (Build.VERSION.SDK_INT >= 24) {
                        // The server list supplies only ids; the files are read back from the
                        // local table that searchServer has just filled, together with the
                        // thumbnail column.
                        results = queryFilesByIds(currentUser, serverResult.stream().map(XwCloudFile::getUuid).collect(Collectors.toList()), this.paging);
                    } else {
                        // java.util.stream needs API level 24, so older devices do the same id
                        // mapping with CollectionsKt.map.
                        results = queryFilesByIds(currentUser, (List) CollectionsKt.map(serverResult, file -> file.getUuid()), this.paging);
                    }
                    // Posting to the main handler runs the listener call on the handler's thread
                    // instead of this worker thread.
                    manager.getMainHandler().post(() -> CloudSearchTask.deliverServerResults(manager, results));
                } else {
                    List<XwCloudFile> results2 = queryLocalFiles(currentUser, this.folderId, this.paging, tokens);
                    manager.getMainHandler().post(() -> CloudSearchTask.deliverResults(manager, results2));
                }
                return null;
            }
        }
        // Also reached when the text is empty and both filter arrays are null or empty.
        manager.getMainHandler().post(() -> CloudSearchTask.deliverEmptyResults(manager));
        return null;
    }

    /**
     * Builds the request, blocks until the server answers, caches the returned files and turns
     * each entry into an XwCloudFile whose uuid is the server id. A failure before the response is
     * parsed returns an empty list; a failure inside the parse loop returns the files built so
     * far.
     */
    public final List<XwCloudFile> searchServer(Context context, XwUser user, String folderId, Paginator paging, String[] tokens) {
        JSONObject request;
        Object object;
        List<XwCloudFile> results = new ArrayList<>();
        try {
            request = new JSONObject();
            JSONArray tabCon = new JSONArray();
            // Each non-empty token becomes one rule on the search field; tokens ["red", "car"]
            // give two rules, and an empty text gives an empty rules array.
            for (int i = 0; i < tokens.length; i++) {
                if (!tokens[i].isEmpty()) {
                    JSONObject queryRule = new JSONObject();
                    queryRule.put("field", "search");
                    queryRule.put("data", tokens[i]);
                    queryRule.put("comparator", 0);
                    tabCon.put(queryRule);
                }
            }
            JSONObject query = new JSONObject();
            query.put("rules", tabCon);
            query.put("groupOp", 0);
            JSONObject searchFilter = new JSONObject();
            searchFilter.put("pattern", query);
            List<String> contentTypes = getContentTypes();
            // Only the first active content type is sent; with none, type is the number 0 rather
            // than a name.
            if (contentTypes == null || contentTypes.size() <= 0) {
                searchFilter.put("type", 0);
            } else {
                String contentType = contentTypes.get(0);
                // 65535 is a char value that no case assigns, so an unmatched content type falls
                // to the default branch.
                char c = 65535;
                // The hashCode switch only narrows the candidate and equals confirms it, so a
                // different string with a colliding hash still ends up in the default branch.
                switch (contentType.hashCode()) {
                    case 93166550:
                        if (contentType.equals("audio")) {
                            c = 1;
                            break;
                        }
                        break;
                    case 100313435:
                        if (contentType.equals("image")) {
                            c = 2;
                            break;
                        }
                        break;
                    case 112202875:
                        if (contentType.equals("video")) {
                            c = 3;
                            break;
                        }
                        break;
                    case 1554253136:
                        if (contentType.equals("application")) {
                            c = 0;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                        // "application" is sent as Text; the other three names are sent
                        // capitalised.
                        searchFilter.put("type", "Text");
                        break;
                    case 1:
                        searchFilter.put("type", "Audio");
                        break;
                    case 2:
                        searchFilter.put("type", "Image");
                        break;
                    case 3:
                        searchFilter.put("type", "Video");
                        break;
                    default:
                        searchFilter.put("type", 0);
                        break;
                }
            }
            // Null when there is no active date filter or when its item is neither of the two
            // ranges that getDateRange handles.
            Pair<Date, Date> dateRange = getDateRange();
            if (dateRange != null) {
                searchFilter.put("dateFrom", DateUtils.formatTimestamp(dateRange.first.getTime()));
                searchFilter.put("dateTo", DateUtils.formatTimestamp(dateRange.second.getTime()));
            }
            // Tags from getExcludedTags go under the tags key and tags from getIncludedTags under
            // excludedTags; each array carries the tag ids in filter order.
            XwTag[] excludedTags = getExcludedTags();
            if (excludedTags != null && excludedTags.length > 0) {
                JSONArray tagIds = new JSONArray();
                for (XwTag tag : excludedTags) {
                    tagIds.put(tag.getId());
                }
                searchFilter.put("tags", tagIds);
            }
            XwTag[] includedTags = getIncludedTags();
            if (includedTags != null && includedTags.length > 0) {
                JSONArray excludedTagIds = new JSONArray();
                for (XwTag xwTag : includedTags) {
                    excludedTagIds.put(xwTag.getId());
                }
                searchFilter.put("excludedTags", excludedTagIds);
            }
            request.put("searchFilter", searchFilter);
            // With a folder id, the recursive folder filter decides whether subfolders count;
            // without one, the request always includes subfolders.
            if (folderId != null) {
                request.put("folderId", folderId);
                request.put("includeSubfolders", isRecursive());
            } else {
                request.put("includeSubfolders", true);
            }
            JSONObject sort = new JSONObject();
            sort.put("field", "modified");
            sort.put("order", "DESC");
            request.put("sort", sort);
            // count and offset come from the paginator, so page size 20 at offset 40 asks for up
            // to 20 files starting at offset 40, sorted by modified time with the newest first.
            request.put("count", paging.getPageSize());
            request.put("offset", paging.getOffset());
            // submit may return null, in which case no response is processed and the list stays
            // empty.
            Future future = ApiRequest2.newBuilder(context).searchFiles(request, 10000).withDefaultToken().build().submit();
            this.pendingRequest = future;
            if (future != null) {
                // get blocks this worker thread. If cancelRequest cancels the future, get throws,
                // the outer catch logs it and an empty list comes back.
                object = future.get();
            } else {
                object = null;
            }
            this.pendingRequest = null;
            if (object instanceof JSONObject) {
                JSONObject response = (JSONObject) object;
                CloudFileTable cloudFileTable = new CloudFileTable();
                // A response without fileList, or any response that is not a JSONObject, returns
                // the empty list.
                if (!response.isNull("fileList")) {
                    SQLiteDatabase dbhelper = SessionManager.getWritableDatabase();
                    // One timestamp is shared by every row saved in this batch.
                    long cachedTime = System.currentTimeMillis();
                    dbhelper.beginTransaction();
                    try {
                        JSONArray fileList = response.getJSONArray("fileList");
                        // The transaction is marked successful before the list is parsed, so a
                        // parse failure later in the loop still commits the save.
                        cloudFileTable.saveFilesFromJson(context, dbhelper, fileList, user.getId(), cachedTime);
                        dbhelper.setTransactionSuccessful();
                        for (int i2 = 0; i2 < fileList.length(); i2++) {
                            JSONObject file = fileList.getJSONObject(i2);
                            String fileId = file.optString("id", "");
                            // Entries whose id is missing or empty are left out of the result
                            // list.
                            if (!fileId.isEmpty()) {
                                XwCloudFile f = new XwCloudFile();
                                f.setUuid(fileId);
                                // The numeric id is the id string's hashCode, so the same server
                                // id always maps to the same int.
                                f.setId(fileId.hashCode());
                                // Each key is copied only when present and non-null, otherwise the
                                // XwCloudFile keeps its default. A value of the wrong type throws,
                                // which ends the loop with the files built so far.
                                if (!file.isNull("folderId")) {
                                    f.setPath(file.getString("folderId"));
                                }
                                if (!file.isNull("contentType")) {
                                    f.setMainType(file.getString("contentType"));
                                }
                                if (!file.isNull("contentSubtype")) {
                                    f.setSubType(file.getString("contentSubtype"));
                                }
                                if (!file.isNull("size")) {
                                    f.setSize(file.getLong("size"));
                                }
                                if (!file.isNull("version")) {
                                    f.setState(file.getInt("version"));
                                }
                                if (!file.isNull("typeId")) {
                                    f.setType(file.getInt("typeId"));
                                }
                                if (!file.isNull("name")) {
                                    f.setName(file.getString("name"));
                                }
                                if (!file.isNull("created")) {
                                    f.setLastModified(DateUtils.parseDate(file.getString("created")));
                                }
                                if (!file.isNull("modified")) {
                                    f.setVersion(DateUtils.parseDate(file.getString("modified")));
                                }
                                if (!file.isNull("expiryDate")) {
                                    f.setCachedAt(DateUtils.parseDate(file.getString("expiryDate")));
                                }
                                if (!file.isNull("isFavorite")) {
                                    f.setOffline(file.getBoolean("isFavorite"));
                                }
                                if (!file.isNull("isShared")) {
                                    f.setShared(file.getBoolean("isShared"));
                                }
                                if (!file.isNull("isOffline")) {
                                    f.setPinned(file.getBoolean("isOffline"));
                                }
                                if (!file.isNull("status")) {
                                    f.setPermissions(file.getInt("status"));
                                }
                                if (!file.isNull("checksum")) {
                                    f.setEtag(file.getString("checksum"));
                                }
                                if (!file.isNull("folderRefId")) {
                                    f.setComment(file.getString("folderRefId"));
                                }
                                results.add(f);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // endTransaction runs on every path and commits only if
                        // setTransactionSuccessful was reached.
                        dbhelper.endTransaction();
                    }
                    return results;
                }
            }
            return results;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return results;
    }

    /**
     * Returns null when there are no filters and an empty list when none is an active content type
     * filter; searchServer treats both cases the same way.
     */
    public final List getContentTypes() {
        if (this.filters == null) {
            return null;
        }
        List<String> contents = new ArrayList<>();
        for (IXwSearchFilter filter : this.filters) {
            if (filter instanceof XwCloudContentTypeFilter && !filter.isExcluded()) {
                contents.add(((XwCloudContentTypeFilter) filter).getItem());
            }
        }
        return contents;
    }

    /**
     * Only the first active date filter counts; its item selects one of two ranges that both end
     * at the current moment.
     */
    public final Pair<Date, Date> getDateRange() {
        if (this.filters == null) {
            return null;
        }
        XwCloudDateFilter[] dateFilters = null;
        if (Build.VERSION.SDK_INT >= 24) {
            dateFilters = Arrays.stream(this.filters).filter(filter -> isActiveDateFilter(filter)).toArray(size -> newDateFilterArray(size));
        } else {
            dateFilters = CollectionsKt.filter(Arrays.asList(this.filters), filter -> isActiveDateFilterValue(filter)).toArray(new XwCloudDateFilter[0]);
        }
        if (dateFilters.length > 0) {
            // The current time in the default time zone, cloned for each end of the range so the
            // ends do not share one mutable Calendar.
            Calendar current = Calendar.getInstance(Locale.getDefault());
            switch (dateFilters[0].getItem()) {
                case LAST_7_DAYS:
                    Calendar end = (Calendar) current.clone();
                    Calendar start = (Calendar) end.clone();
                    // start of the day
                    start.set(14, 0);
                    start.set(13, 0);
                    start.set(12, 0);
                    start.set(11, 0);
                    // Calendar field 5 is DATE, so the two adds move the start back eight days in
                    // total: called at 15:30 on the 10th, the range runs from 00:00 on the 2nd to
                    // 15:30 on the 10th.
                    start.add(5, -1);
                    start.add(5, -7);
                    return new Pair<>(start.getTime(), end.getTime());
                case YESTERDAY:
                    Calendar today = (Calendar) current.clone();
                    Calendar now = (Calendar) today.clone();
                    // start of the day
                    now.set(14, 0);
                    now.set(13, 0);
                    now.set(12, 0);
                    now.set(11, 0);
                    // Called at 09:00 on the 10th, the range runs from 00:00 on the 9th to 09:00
                    // on the 10th.
                    now.add(5, -1);
                    return new Pair<>(now.getTime(), today.getTime());
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * True as soon as any folder filter is a non-excluded XwCloudRecursiveFilter; searchServer
     * consults it only when it sends a folder id.
     */
    public final boolean isRecursive() {
        IXwSearchFilter[] folderFilters = this.folderFilters;
        if (folderFilters == null) {
            return false;
        }
        for (IXwSearchFilter filter : folderFilters) {
            if (filter instanceof XwCloudRecursiveFilter && !filter.isExcluded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the items of tag filters whose isExcluded is true, keeping filter order; returns
     * null when there are no filters and an empty array when none match.
     */
    public final XwTag[] getIncludedTags() {
        if (this.filters == null) {
            return null;
        }
        XwTagFilter[] tagFilters = null;
        if (Build.VERSION.SDK_INT >= 24) {
            tagFilters = Arrays.stream(this.filters).filter(filter -> isIncludedTagFilter(filter)).toArray(size -> newIncludedTagFilterArray(size));
        } else {
            tagFilters = CollectionsKt.filter(Arrays.asList(this.filters), filter -> isIncludedTagFilterValue(filter)).toArray(new XwTagFilter[0]);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            return Arrays.stream(tagFilters).map(tagFilter -> tagFilter.getItem()).toArray(size -> newTagArray(size));
        }
        // Below API level 24, CollectionsKt does the same filter-to-tag mapping.
        return CollectionsKt.map(Arrays.asList(tagFilters), tagFilter -> tagFilter.getItem()).toArray(new XwTag[0]);
    }

    /**
     * Mirror of getIncludedTags for tag filters whose isExcluded is false; queryLocalFiles also
     * uses this set to filter rows.
     */
    public final XwTag[] getExcludedTags() {
        if (this.filters == null) {
            return null;
        }
        XwTagFilter[] tagFilters = null;
        if (Build.VERSION.SDK_INT >= 24) {
            tagFilters = Arrays.stream(this.filters).filter(filter -> isExcludedTagFilter(filter)).toArray(size -> newExcludedTagFilterArray(size));
        } else {
            tagFilters = CollectionsKt.filter(Arrays.asList(this.filters), filter -> isExcludedTagFilterValue(filter)).toArray(new XwTagFilter[0]);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            return Arrays.stream(tagFilters).map(tagFilter -> tagFilter.getItem()).toArray(size -> newTagArrayFromFilters(size));
        }
        return CollectionsKt.map(Arrays.asList(tagFilters), tagFilter -> tagFilter.getItem()).toArray(new XwTag[0]);
    }

    public final List<XwCloudFile> queryLocalFiles(XwUser user, String folderId, Paginator paging, String[] tokens) {
        String[] args;
        String query;
        // A blank search splits into one empty token, which counts as zero tokens, so no LIKE
        // arguments are bound.
        int queryLen = tokens.length == 1 && tokens[0].isEmpty() ? 0 : tokens.length;
        boolean applyFolder = passesFolderFilters();
        // Each token is bound twice as a LIKE pattern, the row limit goes last
        if (applyFolder) {
            // Tokens ["red", "car"] give args [userId, %red%, %red%, %car%, %car%, limit], six
            // values for this query shape.
            query = CloudFileTable.buildSearchQuery(user.getPreferences(), queryLen, true);
            args = new String[2 + (queryLen * 2)];
            args[0] = Long.toString(user.getId());
            // The limit is the paginator's end index for a text search and 1024 when only filters
            // drive the search.
            args[args.length - 1] = Integer.toString(queryLen != 0 ? paging.getEndIndex() : 1024);
            for (int i = 0; i < queryLen; i++) {
                for (int e = 0; e < 2; e++) {
                    args[(i * 2) + e + 1] = "%" + tokens[i] + "%";
                }
            }
        } else {
            query = CloudFileTable.buildSearchQuery(user.getPreferences(), queryLen, false);
            // Same layout with the folder id in slot 1, so the token pairs start at slot 2:
            // [userId, folderId, %red%, %red%, %car%, %car%, limit].
            args = new String[3 + (queryLen * 2)];
            args[0] = Long.toString(user.getId());
            args[1] = folderId;
            args[args.length - 1] = Integer.toString(queryLen != 0 ? paging.getEndIndex() : 1024);
            for (int i = 0; i < queryLen; i++) {
                for (int e = 0; e < 2; e++) {
                    args[(i * 2) + e + 2] = "%" + tokens[i] + "%";
                }
            }
        }
        XwTag[] excludedTags = getExcludedTags();
        // When tags are set, a row is kept only if hasAllTags reports that it carries every one of
        // them; without tags, every readable row is kept.
        boolean applyTags = excludedTags != null && excludedTags.length > 0;
        List<XwCloudFile> results = new ArrayList<>();
        Cursor c = SessionManager.getReadableDatabase().rawQuery(query, args);
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    XwCloudFile in = new XwCloudFile();
                    in.readFromCursor(c, 0);
                    // Column 25 is read on its own into the thumbnail path, after readFromCursor
                    // fills the rest from offset 0.
                    in.setThumbnailPath(c.getString(25));
                    if (applyTags && in.hasAllTags(excludedTags)) {
                        results.add(in);
                    } else if (!applyTags) {
                        results.add(in);
                    }
                } catch (Exception e) {
                    // A row that fails to read is logged and skipped, and the loop continues with
                    // the next row.
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return results;
    }

    /**
     * Reads the locally cached files for the given ids. The ids are passed to
     * buildFilesByIdsQuery, and only the user id and the paginator's end index are bound as
     * arguments.
     */
    public final List<XwCloudFile> queryFilesByIds(XwUser user, List<String> ids, Paginator paging) {
        String query = CloudFileTable.buildFilesByIdsQuery(user.getPreferences(), ids, true);
        List<XwCloudFile> res = new ArrayList<>();
        Cursor c = SessionManager.getReadableDatabase().rawQuery(query, new String[]{Long.toString(user.getId()), Integer.toString(paging.getEndIndex())});
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    XwCloudFile in = new XwCloudFile();
                    in.readFromCursor(c, 0);
                    // Uses the same thumbnail column as queryLocalFiles, so both paths hand the
                    // listener files read the same way.
                    in.setThumbnailPath(c.getString(25));
                    res.add(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return res;
    }

    /**
     * Each predicate comes in two forms, boolean for the stream path and Boolean for the
     * CollectionsKt path. This one matches non-excluded filters whose item is an XwTag, the set
     * that getExcludedTags collects.
     */
    public static Boolean isExcludedTagFilterValue(IXwSearchFilter f) {
        return Boolean.valueOf((f.getItem() instanceof XwTag) && !f.isExcluded());
    }

    /**
     * Array factories like this one give the stream toArray a correctly typed array of the
     * requested size.
     */
    public static XwTagFilter[] newExcludedTagFilterArray(int size) {
        return new XwTagFilter[size];
    }

    public static boolean isExcludedTagFilter(IXwSearchFilter f) {
        return (f.getItem() instanceof XwTag) && !f.isExcluded();
    }

    public static XwTag[] newTagArrayFromFilters(int size) {
        return new XwTag[size];
    }

    public static XwTag[] newTagArray(int size) {
        return new XwTag[size];
    }

    /**
     * Matches tag filters flagged as excluded; getIncludedTags uses it on the CollectionsKt path.
     */
    public static Boolean isIncludedTagFilterValue(IXwSearchFilter f) {
        return Boolean.valueOf((f.getItem() instanceof XwTag) && f.isExcluded());
    }

    public static XwTagFilter[] newIncludedTagFilterArray(int size) {
        return new XwTagFilter[size];
    }

    public static boolean isIncludedTagFilter(IXwSearchFilter f) {
        return (f.getItem() instanceof XwTag) && f.isExcluded();
    }

    public static XwCloudDateFilter[] newDateFilterArray(int size) {
        return new XwCloudDateFilter[size];
    }

    /**
     * Active date filter test for the CollectionsKt path; the stream path uses isActiveDateFilter.
     */
    public static Boolean isActiveDateFilterValue(IXwSearchFilter f) {
        return Boolean.valueOf((f instanceof XwCloudDateFilter) && !f.isExcluded());
    }

    public static boolean isActiveDateFilter(IXwSearchFilter f) {
        return (f instanceof XwCloudDateFilter) && !f.isExcluded();
    }

    /**
     * Passes a new empty list rather than null, with the server flag false.
     */
    public static void deliverEmptyResults(CloudSyncManager manager) {
        manager.getListener().onFolderListed(null, new ArrayList<>(), false, null);
    }

    public static void deliverResults(CloudSyncManager manager, List results) {
        manager.getListener().onFolderListed(null, results, false, null);
    }

    /**
     * The only callback that passes true as the third argument, marking results that came through
     * the server search.
     */
    public static void deliverServerResults(CloudSyncManager manager, List results) {
        manager.getListener().onFolderListed(null, results, true, null);
    }

    /**
     * May run on another thread while searchServer waits. If the request is still running, the
     * blocked get throws and that search ends with an empty list; pendingRequest is cleared either
     * way.
     */
    public void cancelRequest() {
        Future request = this.pendingRequest;
        if (request != null) {
            request.cancel(true);
        }
        this.pendingRequest = null;
    }
}
