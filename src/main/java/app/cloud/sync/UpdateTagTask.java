/*
 * Sends the fields of one tag to the server and reports whether the update was accepted. call()
 * maps the tag to a request model and checks the state in the reply. Any other reply is turned
 * into an exception, so the single catch block posts the error. The local cache is not touched.
 * Both outcomes reach the listener's onTagDeleted with the tag and, on failure, the message.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class UpdateTagTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final XwTag tag;

    public UpdateTagTask(CloudSyncManager activity, XwTag tag) {
        this.activityRef = new WeakReference<>(activity);
        this.tag = tag;
    }

    @Override
    public Void call() {

        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        // A null tag stops the task before any request, just like a missing user or a collected
        // manager.
        if (activity == null || activity.getContext() == null || currentUserId <= 0L || tag == null) {
            return null;
        }

        try {

            JSONObject tagModel = new JSONObject();

            tagModel.put("id", tag.getId());
            tagModel.put("name", tag.getName());
            tagModel.put("color", tag.getSortKey());
            // Visible tags are sent as 0 and hidden ones as 1.
            tagModel.put("menuDisplay", tag.getVisible() ? 0 : 1);
            tagModel.put("crcFlags", "None");

            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .updateTag(tagModel)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            // A reply that is not a JSONObject posts nothing.
            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;

                // Success needs a non-null state equal to SUCCESS in any letter case; "success",
                // for example, also counts.
                if (!json.isNull("state") && "SUCCESS".equalsIgnoreCase(json.getString("state"))) {
                    activity.getMainHandler().post(() -> notifySuccess(activity));
                }
                else if (!json.isNull("error")) {
                    // Thrown inside the try so it reaches the catch below. The code field falls
                    // back to E_UNKNOWN_ERROR. An error value that is not an object also ends up
                    // in the catch, through a JSONException.
                    throw new Exception(json.getJSONObject("error").optString("code", "E_UNKNOWN_ERROR"));
                }
                else {
                    throw new Exception("E_UNKNOWN_ERROR");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.getMainHandler().post(() -> notifyError(activity, e));
        }

        return null;
    }

    public final void notifySuccess(CloudSyncManager activity) {
        activity.getListener().onTagDeleted(tag, null);
    }

    public final void notifyError(CloudSyncManager activity, Exception e) {
        activity.getListener().onTagDeleted(tag, e.getMessage());
    }

}
