package app.loaders;

import app.auth2.SessionManager;
import app.db.message.MessageBase;
import app.messages.sync.MessageCacheManager;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import api.request.ApiRequest2;

/**
 * Loads the mailbox storage stats from the mail module's cached label and, if {@code refresh}
 * was requested, fetches the account info from the server, stores it as the new label and
 * notifies the listener again.
 */
public class GetIDataCallback implements Callable<Void> {
    /**
     * Held weakly so a queued task does not keep the manager alive; the task exits if it has been
     * collected.
     */
    public final WeakReference<MessageCacheManager> managerRef;
    public final boolean refresh;

    public GetIDataCallback(MessageCacheManager manager, boolean refresh) {
        this.managerRef = new WeakReference<>(manager);
        this.refresh = refresh;
    }

    /**
     * The stats go out through the manager's handler, so listeners never run on the worker
     * thread; the second argument tells whether they came from the server.
     */
    @Override
    public Void call() {
        MessageCacheManager manager = managerRef.get();
        final XwUser user = SessionManager.getCurrentUser();
        // With no manager, context or signed-in user, nothing is posted at all.
        if (manager == null || manager.getContext() == null || user == null) return null;

        // Taken before the request, so updatedAt records when the fetch began, not when the row
        // was stored.
        final long startTime = System.currentTimeMillis();

        final ModuleTable moduleTable = new ModuleTable();
        final String moduleUid = String.valueOf(MessageBase.MODULE_MAIL_ID);
        final XwModule module = moduleTable.findModule(SessionManager.getReadableDatabase(), moduleUid, user.getId());
        // The cached stats are posted even without a module row; toJson then gives an empty
        // object.
        final MessageCacheManager.StorageStats cachedStats = MessageCacheManager.StorageStats.fromJson(manager.getContext(), toJson(module));
        manager.getMainHandler().post(() -> manager.notifyStorageStats(cachedStats, false));

        // Without refresh, only the cached stats go out.
        if (!refresh) return null;
        // Without a cached row there is nothing to write the server data into.
        if (module == null) return null;

        try {
            Object response = ApiRequest2.newBuilder(manager.getContext())
                .getMessageAccountInfo().withDefaultToken()
                .build().executeSync();
            if (response instanceof JSONObject && !((JSONObject) response).isNull("accountInfo")) {
                final SQLiteDatabase database = SessionManager.getWritableDatabase();
                // Label and timestamp change in one transaction, so the row never pairs a new
                // label with an old time.
                database.beginTransaction();
                try {
                    module.setLabel(((JSONObject) response).getJSONObject("accountInfo").toString());
                    module.setUpdatedAt(startTime);
                    moduleTable.saveData(database, module);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception e) {
            // A failure is only logged; the row is still read again and the listener still gets
            // its second call.
            e.printStackTrace();
        }

        // Read back from the database, not the response, so a failed fetch reports the cached
        // label again, flagged as from the server.
        final XwModule finalModule = moduleTable.findModule(SessionManager.getReadableDatabase(), moduleUid, user.getId());
        final MessageCacheManager.StorageStats remoteStats = MessageCacheManager.StorageStats.fromJson(manager.getContext(), toJson(finalModule));
        manager.getMainHandler().post(() -> manager.notifyStorageStats(remoteStats, true));
        return null;
    }

    /**
     * Returns an empty object for a null module, a null or empty label, or a label that is not
     * valid JSON, so the stats fall back to zero.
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
