/*
 * Sends a tag's name, color and menu visibility to the server through the createTag request and
 * reports the result on the main handler. On success it stores the id returned by the server on
 * the tag. Both outcomes reach the listener through onTagDeleted, with a null message on success
 * and the error code otherwise.
 */
package app.cloud.sync;

import api.request.ApiRequest2;

import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import app.auth2.SessionManager;

public class TagUpdateTask implements Callable<Void> {

    /**
     * Weak reference. call() does nothing once the manager is gone, when no user is signed in, or
     * when tag is null.
     */
    public final WeakReference<CloudSyncManager> managerRef;
    public final XwTag tag;

    public TagUpdateTask(CloudSyncManager manager, XwTag tag) {
        this.managerRef = new WeakReference(manager);
        this.tag = tag;
    }

    public final void onTagSuccess(CloudSyncManager manager) {
        // Success and failure share onTagDeleted; a null second argument marks success.
        manager.getListener().onTagDeleted(tag, null);
    }

    public final void onTagError(CloudSyncManager manager, Exception ex) {
        manager.getListener().onTagDeleted(tag, ex.getMessage());
    }

    @Override
    public Void call() {
        long loginId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = managerRef.get();

        if (manager != null && manager.getContext() != null && loginId > 0L && tag != null) {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("name", tag.getName());
                // The color value is taken from getSortKey, and menuDisplay is 1 when the tag is
                // not visible and 0 when it is.
                requestBody.put("color", tag.getSortKey());
                requestBody.put("menuDisplay", !tag.getVisible() ? 1 : 0);
                requestBody.put("crcFlags", "None");

                Object result = ApiRequest2
                        .newBuilder(manager.getContext())
                        .createTag(requestBody)
                        .withDefaultToken()
                        .build()
                        .executeSync();

                // A result that is not a JSONObject posts neither callback.
                if (result instanceof JSONObject) {
                    JSONObject response = (JSONObject) result;

                    // A missing state field counts as failure. The server's error code becomes the
                    // exception message that onTagDeleted receives.
                    if (response.isNull("state") || !"SUCCESS".equalsIgnoreCase(response.getString("state"))) {
                        if (!response.isNull("error")) {
                            JSONObject errorObject = response.getJSONObject("error");
                            throw new Exception(errorObject.optString("code", "E_UNKNOWN_ERROR"));
                        } else {
                            throw new Exception("E_UNKNOWN_ERROR");
                        }
                    }

                    // Runs on the worker thread before the post, so the callback sees the new id;
                    // a response without an id sets 0.
                    tag.setTagId(response.optLong("id", 0L));
                    manager.getMainHandler().post(() -> {
                        onTagSuccess(manager);
                    });
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                manager.getMainHandler().post(() -> {
                    onTagError(manager, ex);
                });
            }
        }

        return null;
    }
}
