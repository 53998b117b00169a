/*
 * Deletes one tag for a CloudSyncManager on a background thread. The server request goes first,
 * and only a JSON reply without an error object removes the row from the local tag table. The
 * outcome is posted through the manager's main handler to its listener. Nothing runs when the
 * manager, its context, the user or the tag is missing.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.db.cloud.TagTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Deletes a tag on the server and, once the server confirms, from the cache. The listener's
 * onTagUpdated gets the tag and null, or the error code.
 */
public class TagSaveTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> managerRef;
    public final XwTag tag;

    public TagSaveTask(CloudSyncManager manager, XwTag tag) {
        this.managerRef = new WeakReference<>(manager);
        this.tag = tag;
    }

    @Override
    public Void call() {
        long userId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = managerRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0L || tag == null) {
            return null;
        }

        try {
            // A reply that is not a JSONObject posts nothing at all, neither success nor error.
            Object response = ApiRequest2.newBuilder(manager.getContext())
                    .deleteTag(tag.getId())
                    .withDefaultToken()
                    .build()
                    .executeSync();

            if (response instanceof JSONObject) {
                JSONObject json = (JSONObject) response;
                // A server error becomes an exception whose message is its code, or
                // E_UNKNOWN_ERROR without one. The local delete is skipped, and the code reaches
                // the listener through the catch block.
                if (!json.isNull("error")) {
                    throw new Exception(json.getJSONObject("error").optString("code", "E_UNKNOWN_ERROR"));
                }
                new TagTable().deleteTag(SessionManager.getWritableDatabase(), userId, tag.getId());
                manager.getMainHandler().post(() -> notifyResult(manager, tag, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            manager.getMainHandler().post(() -> notifyResult(manager, tag, e.getMessage()));
        }
        return null;
    }

    public static void notifyResult(CloudSyncManager manager, XwTag tag, String error) {
        CloudListener listener = manager.getListener();
        if (listener != null) {
            listener.onTagUpdated(tag, error);
        }
    }
}
