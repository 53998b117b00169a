/*
 * Sends the added and removed attributes of one cloud item in a single changeFileAttributes
 * request and caches the file the server returns. call() turns attributes into name and value
 * pairs and removedAttributes into names, and adds the item id, a trigger flag and crcFlags. It
 * then saves a returned file object into CloudFileTable inside a transaction. Success and failure
 * are both reported through onTagsListed with the attributes that were requested, not those in the
 * server's reply.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudAttribute;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAttributesTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final String cloudId;
    /**
     * Either array may be null: null is sent as an empty add or remove list, and a null attributes
     * array is reported as an empty list.
     */
    public final XwCloudAttribute[] attributes;
    public final XwCloudAttribute[] removedAttributes;

    public UpdateAttributesTask(CloudSyncManager activity, String cloudId, XwCloudAttribute[] attributes, XwCloudAttribute[] removedAttributes) {
        this.activityRef = new WeakReference<>(activity);
        this.cloudId = cloudId;
        this.attributes = attributes;
        this.removedAttributes = removedAttributes;
    }

    @Override
    public Void call() {

        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        if (activity == null || activity.getContext() == null || currentUserId <= 0L) {
            return null;
        }

        CloudFileTable table = new CloudFileTable();

        try {

            JSONObject attributeModel = new JSONObject();
            JSONArray attributeAdd = new JSONArray();
            if (attributes != null) {
                for (XwCloudAttribute attribute : attributes) {
                    JSONObject obj = new JSONObject();
                    obj.put("name", attribute.getName());
                    obj.put("value", attribute.getValue());

                    attributeAdd.put(obj);
                }
            }
            attributeModel.put("add", attributeAdd);

            JSONArray attributeRemove = new JSONArray();
            if (removedAttributes != null) {
                for (XwCloudAttribute attribute : removedAttributes) {
                    // Removals are sent by name only, so their values are ignored.
                    attributeRemove.put(attribute.getName());
                }
            }
            attributeModel.put("remove", attributeRemove);

            attributeModel.put("id", cloudId);
            attributeModel.put("trigger", true);
            // With org.json and Android's JSONObject, putting a null value removes the key, so
            // crcFlags is absent from the request body.
            attributeModel.put("crcFlags", null);

            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .changeFileAttributes(attributeModel)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            // A reply that is not a JSONObject posts neither success nor error.
            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;

                long cacheTimeStamp = System.currentTimeMillis();

                // Without a file object nothing is cached, but success is still posted.
                if (!json.isNull("file")) {

                    SQLiteDatabase db = SessionManager.getWritableDatabase();
                    // Opened outside the try, so the finally block only ends a transaction that
                    // actually began.
                    db.beginTransaction();
                    try {

                        JSONObject file = json.getJSONObject("file");
                        JSONArray list = new JSONArray();
                        list.put(file);

                        // saveFilesFromJson takes an array, so the reply's single file is wrapped
                        // in a one-element list first.
                        table.saveFilesFromJson(activity.getContext(), db, list, currentUserId, cacheTimeStamp);

                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }

                // Notify UI that the attribute has been updated ...

                activity.getMainHandler().post(() -> notifySuccess(activity));

            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.getMainHandler().post(() -> notifyError(activity, e));
        }

        return null;
    }

    public final void notifySuccess(CloudSyncManager activity) {
        // Arrays.asList returns a fixed-size view backed by the attributes array, so later writes
        // to the array show through.
        activity.getListener().onTagsListed(attributes == null ? new ArrayList<>() : Arrays.asList(attributes), null);
    }

    public final void notifyError(CloudSyncManager activity, Exception e) {
        activity.getListener().onTagsListed(attributes == null ? new ArrayList<>() : Arrays.asList(attributes), e.getMessage());
    }

}
