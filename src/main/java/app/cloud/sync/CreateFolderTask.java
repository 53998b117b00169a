/*
 * Creates a cloud folder by sending name, parent id and category to the server in one synchronous
 * request, then reports the outcome to the sync manager's listener. call() returns without
 * notifying anyone if the manager has been collected, has no context or no user is signed in.
 * Otherwise it builds the JSON query, executes it and posts one of the two static notifiers to the
 * manager's main handler. No local cache is written in this task.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import app.auth2.SessionManager;
import api.request.ApiRequest2;

public class CreateFolderTask implements Callable<Void>
{
    /**
     * Held weakly so a queued task does not keep the manager alive; call() reads it once and stops
     * if it is gone.
     */
    public final WeakReference<CloudSyncManager> activityRef;
    public final String parentId;
    public final String name;
    public final int category;

    public CreateFolderTask(CloudSyncManager activity, String parentId, String name, int category)
    {
        this.activityRef = new WeakReference<>(activity);
        this.parentId = parentId;
        this.name = name;
        this.category = category;
    }

    public static void notifyCreateSucceeded(CloudSyncManager activity)
    {
        activity.getListener().onFolderFailed(
            null, null
        );
    }

    public static void notifyCreateFailed(CloudSyncManager activity, Exception e)
    {
        activity.getListener().onFolderFailed(
            null, e.getMessage()
        );
    }

    @Override
    public Void call()
    {
        // A missing session yields 0, which the check below treats like any non-positive id and
        // ends the task silently.
        long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager activity = this.activityRef.get();

        if (activity == null || activity.getContext() == null) {
            return null;
        }

        if (userId <= 0) {
            return null;
        }

        CloudFolderTable cloudFolderTable = new CloudFolderTable();

        try {
            JSONObject jsQuery = new JSONObject();
            jsQuery.put("name", this.name);
            jsQuery.put("parentId", this.parentId);
            jsQuery.put("category", this.category);

            ApiRequest2 request = ApiRequest2.newBuilder(activity.getContext())
                .createFolder(jsQuery)
                .withDefaultToken()
                .build();

            // Only a JSONObject result leads to a notice; any other return value ends the task
            // with no listener call.
            Object object = request.executeSync();

            if (object instanceof JSONObject) {
                // The returned id is not evaluated; any JSON result counts as success
                JSONObject jsResult = (JSONObject)object;

                jsResult.isNull("id");

                activity.getMainHandler().post(() -> this.notifyCreateSucceeded(activity));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Errors from building the query or from the request both land here, and the
            // exception's message is what the listener receives.
            activity.getMainHandler().post(() -> this.notifyCreateFailed(activity, e));
        }

        return null;
    }
}
