/*
 * Runs off the main thread to report the user's storage quota twice: first from a cached module
 * record whose label holds a JSON object, then, when refresh is set and that record exists, after
 * fetching account info from the server and writing it back into the record. Each report is built
 * by StorageQuota.fromJson and posted to the manager's main handler. The second argument of
 * notifyStorageQuota separates cached (false) from network (true) results. The manager is held
 * weakly, and the task quits early once it is gone or no user is signed in.
 */
package app.cloud.sync;

import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import api.request.ApiRequest2;

/**
 * Loads the account's storage info from the module cache and, if {@code refresh}
 * was requested, fetches the account info from the server, stores it in the cache
 * and notifies the listener again.
 */
public class AccountInfoTask implements Callable<Void> {
    /**
     * Weak, so a queued task does not keep the manager alive; read once at the start of call.
     */
    public final WeakReference<CloudSyncManager> contextRef;
    /**
     * When false, call returns right after the cached delivery.
     */
    public final boolean refresh;

    public AccountInfoTask(CloudSyncManager manager, boolean refresh) {
        this.contextRef = new WeakReference<>(manager);
        this.refresh = refresh;
    }

    public static void deliverCached(CloudSyncManager manager, CloudSyncManager.StorageQuota cachedQuota) {
        manager.notifyStorageQuota(cachedQuota, false);
    }

    /**
     * Failure still notifies, with an empty quota built from the manager's context, so the cached
     * phase ends in a callback whether parsing works or not.
     */
    public static void deliverCachedFailure(CloudSyncManager manager) {
        manager.notifyStorageQuota(CloudSyncManager.StorageQuota.createEmpty(manager.getContext()), false);
    }

    public static void deliverRemote(CloudSyncManager manager, CloudSyncManager.StorageQuota remoteQuota) {
        manager.notifyStorageQuota(remoteQuota, true);
    }

    public static void deliverRemoteFailure(CloudSyncManager manager) {
        manager.notifyStorageQuota(CloudSyncManager.StorageQuota.createEmpty(manager.getContext()), true);
    }

    @Override
    public Void call() {
        CloudSyncManager manager = contextRef.get();
        final XwUser user = SessionManager.getCurrentUser();
        // All three are needed: the context for StorageQuota and the request, and the user id for
        // the module lookup.
        if (manager == null || manager.getContext() == null || user == null) return null;

        // Captured before the request, so the stored updatedAt marks when the fetch began rather
        // than when it ended.
        final long startTime = System.currentTimeMillis();

        final ModuleTable moduleTable = new ModuleTable();
        final XwModule module = moduleTable.findModule(SessionManager.getReadableDatabase(), String.valueOf(6), user.getId());
        try {
            // toJson turns a null or unparsable module into an empty object, so an exception here
            // can only come from fromJson.
            final CloudSyncManager.StorageQuota cachedQuota = CloudSyncManager.StorageQuota.fromJson(manager.getContext(), toJson(module));
            manager.getMainHandler().post(() -> deliverCached(manager, cachedQuota));
        } catch (Exception ignored) {
            manager.getMainHandler().post(() -> deliverCachedFailure(manager));
        }

        if (!refresh) return null;
        // With no cached record there is nothing to merge server data into, so no remote phase
        // runs and no second callback is posted.
        if (module == null) return null;

        try {
            Object response = ApiRequest2.newBuilder(manager.getContext())
                .getCloudAccountInfo().withDefaultToken()
                .build().executeSync();
            if (response instanceof JSONObject) {
                final JSONObject legacyData = toJson(module);
                JSONObject responseObj = (JSONObject) response;
                if (!responseObj.isNull("accountInfo")) {
                    final SQLiteDatabase database = SessionManager.getWritableDatabase();
                    // Begun before the try so that endTransaction in finally always pairs with it;
                    // setTransactionSuccessful is reached only if saveData returns, otherwise the
                    // write rolls back.
                    database.beginTransaction();
                    try {
                        JSONObject data = responseObj.getJSONObject("accountInfo");
                        // Keep the quota values of the cached entry
                        data.put("isShared", legacyData.optBoolean("isShared", false));
                        // Missing cached values default to false and 0; e.g. a cached label
                        // {"diskSpace":100} yields diskSpace 100, usedDisKSpace 0, isShared false.
                        data.put("diskSpace", legacyData.optLong("diskSpace", 0));
                        data.put("usedDisKSpace", legacyData.optLong("usedDisKSpace", 0));
                        // The merged object replaces the whole label, which is where toJson reads
                        // it back.
                        module.setLabel(data.toString());
                        module.setUpdatedAt(startTime);
                        moduleTable.saveData(database, module);
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Re-read after the write so the remote callback shows what was stored; if nothing was
        // saved, this is still the cached data, delivered as a network result.
        final XwModule finalModule = moduleTable.findModule(SessionManager.getReadableDatabase(), String.valueOf(6), user.getId());
        try {
            final CloudSyncManager.StorageQuota remoteQuota = CloudSyncManager.StorageQuota.fromJson(manager.getContext(), toJson(finalModule));
            manager.getMainHandler().post(() -> deliverRemote(manager, remoteQuota));
        } catch (Exception ignored) {
            manager.getMainHandler().post(() -> deliverRemoteFailure(manager));
        }
        return null;
    }

    /**
     * Returns an empty object for a null module, a null or empty label, or a label that is not
     * valid JSON, so callers never receive null.
     */
    public final JSONObject toJson(XwModule module) {
        try {
            return module == null || module.getLabel() == null || module.getLabel().isEmpty()
                ? new JSONObject()
                : new JSONObject(module.getLabel());
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
