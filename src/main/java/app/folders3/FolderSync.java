/*
 * Coordinates a folder sync. refresh stores a timestamp, starts a background read of cached
 * folders from the local table and, when asked, requests directory folders from the server. A
 * server reply with call id 17 goes to SaveFoldersTask, which writes it to the database and then
 * starts a second local read with force set to true. Both tasks read timestamp2 from this object,
 * so it must be set before they run. Results of each read reach the single SyncResultListener
 * through notifyResults.
 */
package app.folders3;

import android.content.Context;
import android.os.AsyncTask;

import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;

import java.util.List;

import org.json.JSONObject;

public class FolderSync extends ApiOperation {

    /**
     * Timestamp of the latest refresh call. Both tasks pass it to the folder table, and the save
     * task also uses it when removing stale rows.
     */
    public long timestamp2;
    public SyncResultListener resultListener;

    public FolderSync(Context context) {
        super(context);
    }

    @Override
    public void onResult(int callId, String callTag, ApiCallback callback) {

    }

    @Override
    public void onResponse(int callId, String callTag, JSONObject response) {
        // Only call id 17 is handled, and any other id is ignored. The response goes in a
        // one-element array because the save task reads responses[0].
        switch (callId) {
            case 17:
                new SaveFoldersTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{response});
                break;
        }
    }

    public void startSync(boolean includeSubFolders) {
        new LoadFoldersTask(this, includeSubFolders).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void refresh(boolean includeSubFolders, long timestamp) {
        // Assigned before startSync so the load task, which reads it in the background, sees the
        // new value.
        this.timestamp2 = timestamp;
        // The local read always starts first with force false, so cached folders can be shown
        // before any server reply is saved.
        startSync(false);

        if (includeSubFolders) {
            final ApiRequest2 folderRequest = ApiRequest2.newBuilder(context)
                    .getDirectoryFolders(timestamp, -1L)
                    .withResultListener(this)
                    .withJsonListener(this)
                    .withDefaultToken()
                    .build();
            // Runs asynchronously. Its JSON reply comes back through onResponse because this
            // object is registered as the JSON listener.
            folderRequest.executeAsync();
        }
    }

    public long getTimestamp2() {
        return timestamp2;
    }

    /**
     * Called from the tasks' post-execute steps. Results are dropped while no listener is set.
     */
    public void notifyResults(List folders, boolean force) {
        if (resultListener != null) {
            resultListener.onResults(folders, force);
        }
    }

    public void setResultListener(SyncResultListener resultListener) {
        this.resultListener = resultListener;
    }
}
