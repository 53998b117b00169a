/*
 * Loads the signed-in user's wiki info list on a worker thread for CacheManager. It first posts
 * the rows already stored in the local database. If refresh is set, it then fetches the list from
 * the server, saves it and removes stale rows in one transaction, and posts the re-read list with
 * refreshed set. Both posts go through the manager's main handler to notifyInfoList.
 */
package app.cache.loader;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.eula.WikiItemTable;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class InfoListLoader implements Callable<Void> {
    public final boolean refresh;
    public final WeakReference<CacheManager> viewRef;

    public InfoListLoader(CacheManager cacheManager, boolean refresh) {
        this.viewRef = new WeakReference<>(cacheManager);
        this.refresh = refresh;
    }

    public static void postList(CacheManager cacheManager, List infoList) {
        cacheManager.notifyInfoList(infoList, false);
    }

    public static void postRefreshedList(CacheManager cacheManager, List infoList) {
        cacheManager.notifyInfoList(infoList, true);
    }

    @Override
    public Void call() {
        XwUser xwUser = SessionManager.getCurrentUser();
        CacheManager cacheManager = this.viewRef.get();
        // Without a live manager, its context or a user, the loader returns before any callback.
        if (cacheManager == null || cacheManager.getContext() == null || xwUser == null)
            return null;
        long userId = xwUser.getId();
        // Taken before the request so saving and stale deletion receive the same stamp.
        long now = System.currentTimeMillis();
        WikiItemTable wikiItemTable = new WikiItemTable();
        List list = wikiItemTable.getItemsByUser(cacheManager.getContext(), SessionManager.getReadableDatabase(), userId);
        cacheManager.getMainHandler().post(() -> postList(cacheManager, list));
        if (this.refresh) {
            // executeSync blocks this worker thread until the reply arrives.
            Object result = ApiRequest2.newBuilder(cacheManager.getContext()).getWikiInfoList().withDefaultToken().enableLogging().build().executeSync();
            if (result instanceof JSONObject) {
                JSONObject response = (JSONObject)result;
                if (!response.isNull("infoList")) {
                    SQLiteDatabase database = SessionManager.getWritableDatabase();
                    try {
                        // Save and delete share one transaction: if either throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls both back,
                        // leaving the previous rows.
                        database.beginTransaction();
                        wikiItemTable.saveItemsFromJson(cacheManager.getContext(), now, database, response.getJSONArray("infoList"), userId);
                        wikiItemTable.deleteStaleItems(database, now, userId);
                        database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                }
            }
            // Re-read and posted even when the result is not a JSONObject, has no infoList or the
            // transaction rolled back, so in those cases the listener still gets a refreshed
            // callback, possibly with the unchanged list.
            List list1 = wikiItemTable.getItemsByUser(cacheManager.getContext(), SessionManager.getReadableDatabase(), userId);
            cacheManager.getMainHandler().post(() -> postRefreshedList(cacheManager, list1));
        }
        return null;
    }
}
