/*
 * Loads one wiki entry, chosen by CacheManager's current key, on a worker thread. It posts the
 * stored entry first; when refresh is set it fetches the entry's html, stores it in a transaction
 * and posts the re-read entry with refreshed set. A reply that is not a JSONObject, or any
 * exception in that path, is reported through postError as a null item flagged refreshed.
 */
package app.cache.loader;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;
import app.eula.WikiItemTable;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class WikiItemLoader implements Callable<Void> {
    public final boolean refresh;
    public final WeakReference<CacheManager> viewRef;

    public WikiItemLoader(CacheManager cacheManager, boolean refresh) {
        this.viewRef = new WeakReference<>(cacheManager);
        this.refresh = refresh;
    }

    public static void postItem(CacheManager cacheManager, XwWikiItem item) {
        cacheManager.notifyWikiItem(item, false);
    }

    public static void postRefreshedItem(CacheManager cacheManager, XwWikiItem item) {
        cacheManager.notifyWikiItem(item, true);
    }

    /**
     * A null item with refreshed true is how a failed refresh reaches the listener, which must
     * handle the null.
     */
    public static void postError(CacheManager cacheManager) {
        cacheManager.notifyWikiItem(null, true);
    }

    @Override
    public Void call() {
        XwUser xwUser = SessionManager.getCurrentUser();
        CacheManager cacheManager = this.viewRef.get();
        if (cacheManager == null || cacheManager.getContext() == null || xwUser == null)
            return null;
        long userId = xwUser.getId();
        // Read when the task runs, so it reflects the most recent loadWikiItem call.
        String key = cacheManager.getCurrentKey();
        long now = System.currentTimeMillis();
        WikiItemTable wikiItemTable = new WikiItemTable();
        XwWikiItem xwWikiItem = wikiItemTable.getItemByUrl(cacheManager.getContext(), SessionManager.getReadableDatabase(), userId, key);
        // The stored entry is posted before any network work; with refresh off it is the only
        // callback.
        cacheManager.getMainHandler().post(() -> postItem(cacheManager, xwWikiItem));
        try {
            if (this.refresh) {
                Object result = ApiRequest2.newBuilder(cacheManager.getContext()).getWikiEntry(key).withDefaultToken().build().executeSync();
                if (result instanceof JSONObject) {
                    JSONObject response = (JSONObject)result;
                    // A JSON reply without html skips the write, but the stored entry is still
                    // re-read and posted as refreshed.
                    if (!response.isNull("html")) {
                        SQLiteDatabase database = SessionManager.getWritableDatabase();
                        try {
                            // A failed write rolls back and is only printed; the entry re-read
                            // below is then the old one, posted as refreshed rather than as an
                            // error.
                            database.beginTransaction();
                            wikiItemTable.updateContent(cacheManager.getContext(), now, database, response.getString("html"), userId, key);
                            database.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            database.endTransaction();
                        }
                    }
                } else {
                    // Jumps to the outer catch, so neither the write nor the refreshed post
                    // happens.
                    throw new Exception("E_UKNOWN_ERROR");
                }
                XwWikiItem refreshedItem = wikiItemTable.getItemByUrl(cacheManager.getContext(), SessionManager.getReadableDatabase(), userId, key);
                cacheManager.getMainHandler().post(() -> postRefreshedItem(cacheManager, refreshedItem));
            }
        } catch (Exception ex) {
            // Any exception from the request or the re-read ends here and gives the listener a
            // null item in place of a refreshed one.
            cacheManager.getMainHandler().post(() -> postError(cacheManager));
        }
        return null;
    }
}
