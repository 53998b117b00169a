/*
 * Loads the current user's stored message folders and delivers them to the FolderManager on the
 * main thread, optionally followed by a server sync. With fullSync set, it fetches the folder
 * list, then saves it and prunes rows through the folder table inside one transaction. It then
 * reads the table again and delivers that list as the final, animated update. Like FolderSyncTask,
 * it holds the manager weakly and stops early without a manager, context or user.
 */
package app.folders;

import api.request.ApiRequest2;

import app.auth2.SessionManager;
import app.mail.types.MessageFolderTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageSyncTask implements Callable<Void> {
    public final WeakReference<FolderManager> ownerRef;
    /**
     * False stops after the first delivery; true adds the server round trip and a second delivery.
     */
    public final boolean fullSync;

    public MessageSyncTask(FolderManager ctx, boolean fullSync) {
        this.ownerRef = new WeakReference<>(ctx);
        this.fullSync = fullSync;
    }

    /**
     * The two helpers differ only in the animate flag passed on to the listener.
     */
    public static void postListUpdate(FolderManager ctx, List messages) {
        ctx.notifyListLoaded(messages, false);
    }

    public static void postFinalListUpdate(FolderManager ctx, List messages) {
        ctx.notifyListLoaded(messages, true);
    }

    @Override
    public Void call() {
        XwUser currentUser = SessionManager.getCurrentUser();
        FolderManager callback = ownerRef.get();
        // Returns before any delivery when the manager was collected, has no context, or no user
        // is signed in.
        if (callback == null || callback.getContext() == null || currentUser == null) return null;

        long userId = currentUser.getId();
        long sourceId = callback.getSourceId();
        // Taken before the request and passed to both saveFolders and deleteObsolete, so both
        // calls in the transaction get the same time value.
        long now = System.currentTimeMillis();
        MessageFolderTable table = new MessageFolderTable();

        List messages = table.getFolders(callback.getContext(), SessionManager.getReadableDatabase(), currentUser.getId(), sourceId);

        // The stored list is posted before the server request below starts, so the listener gets
        // data without waiting for the network.
        callback.getMainHandler().post(() -> postListUpdate(callback, messages));

        if(!fullSync)
            return null;

        Object response = ApiRequest2.newBuilder(callback.getContext())
                .getMessageFolders(null)
                .enableLogging()
                .withDefaultToken()
                .build()
                .executeSync();


        if (response instanceof JSONObject) {
            JSONObject results = (JSONObject) response;
            // A missing or JSON-null messageFolder key skips the write but still reaches the final
            // reload below.
            if (!results.isNull("messageFolder")) {
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                try {
                    db.beginTransaction();
                    JSONArray folders = results.getJSONArray("messageFolder");
                    // Saving and pruning commit together; if either throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls both back.
                    table.saveFolders(callback.getContext(), db, now, folders, userId);
                    table.deleteObsolete(db, now, userId, sourceId);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
        // This second read runs even when the response was unusable or the write was rolled back,
        // so the final delivery still happens in full mode.
        List finalMessages = table.getFolders(callback.getContext(), SessionManager.getReadableDatabase(), currentUser.getId(), sourceId);

        callback.getMainHandler().post(() -> postFinalListUpdate(callback, finalMessages));

        return null;
    }
}
