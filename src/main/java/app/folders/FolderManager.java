/*
 * Runs folder operations against a remote API and reports back to one FolderCallback. Create,
 * rename, move and delete send asynchronous requests whose replies come back to this object
 * through onResult and onResponse. syncFolders runs a FolderSyncTask on the inherited executor
 * and, once it finishes, queues a local reload of the folder list on the main thread through
 * refreshMessages. MessageSyncTask delivers lists through notifyListLoaded, which it posts via the
 * handler returned by getMainHandler.
 */
package app.folders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class FolderManager extends ApiOperation {
    /**
     * Bound to the main looper, so anything posted here, including the list updates from the sync
     * tasks, runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May be null; every call site checks it first, so events arriving with no listener set are
     * dropped.
     */
    public FolderCallback listener;
    public FolderManager(Context ctx) {
        super(ctx);
    }

    /**
     * Blocks the calling thread until the task ends; a failure inside the task or an interruption
     * is only printed, never passed on.
     */
    public static void awaitFuture(Future<?> future) {
        try {
            future.get(); // Wait for completion
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(int id, String tag, ApiCallback callback) {
        // Only ids 84 to 87 are handled; any other id is ignored.
        switch(id) {
            case 84:
            case 85:
            case 86:
            case 87:
                if(listener != null)
                    listener.onError(callback.getErrorCode());
                break;
        }
    }

    @Override
    public void onResponse(final int id, String tag, final JSONObject json) {
        // A JSON reply for the same ids also goes to onError, with null in place of an error code.
        switch(id) {
            case 84:
            case 85:
            case 86:
            case 87:
                if(listener != null)
                    listener.onError(null);
                break;
        }
    }

    @Override
    public Handler getMainHandler() {
        return handler;
    }

    public void createFolder(String parentId, String folderName) {
        JSONObject post = new JSONObject();
        try {
            // parseLong throws on a non-numeric id; the catch below then prints it, and no request
            // is sent or reported to the listener.
            post.put("parentId", Long.parseLong(parentId));
            post.put("folderName", folderName);
            // Registering this object for both result and JSON replies routes the outcome to
            // onResult or onResponse above.
            ApiRequest2.newBuilder(context)
                    .createMessageFolder(post)
                    .withResultListener(this)
                    .withJsonListener(this)
                    .enableLogging()
                    .withDefaultToken()
                    .build()
                    .executeAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFolder(String folderId) {
        // The id is handed to the request as given, with no numeric parsing and no surrounding
        // catch.
        ApiRequest2.newBuilder(context)
                .deleteMessageFolder(folderId)
                .withResultListener(this)
                .withJsonListener(this)
                .enableLogging()
                .withDefaultToken()
                .build()
                .executeAsync();
    }

    public void renameFolder(String folderId, String folderName) {
        JSONObject post = new JSONObject();
        try {
            post.put("folderId", Long.parseLong(folderId));
            post.put("folderName", folderName);
            ApiRequest2.newBuilder(context)
                    .renameMessageFolder(post)
                    .withResultListener(this)
                    .withJsonListener(this)
                    .enableLogging()
                    .withDefaultToken()
                    .build()
                    .executeAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sync runs on the executor while a separate plain thread waits for it, so the caller is
     * not blocked; only a completed wait leads to a list reload.
     */
    public void syncFolders(final JSONObject folderRequest) {
        FolderSyncTask syncTask = new FolderSyncTask(this, folderRequest);
        Future<?> future = getExecutor().submit(syncTask);

        Runnable callbackRunner = () -> awaitAndRefresh(future);

        new Thread(callbackRunner).start();
    }

    /**
     * notify becomes the task's fullSync flag: false only reloads the stored list, true also
     * fetches folders from the server and stores them before a second reload.
     */
    public void syncMessages(final boolean notify) {
        MessageSyncTask oldSyncTask = new MessageSyncTask(this, notify);
        Future<?> messageFuture = getExecutor().submit(oldSyncTask);

        Runnable callbackRunner = () -> awaitFuture(messageFuture);

        new Thread(callbackRunner).start();
    }

    /**
     * Both sync tasks pass this value to the folder table calls that take a source id.
     */
    public long getSourceId() {
        return 1;
    }

    public final void refreshMessages() {
        syncMessages(false);
    }

    /**
     * Runs on the waiting thread; if get throws, the exception is printed and no reload is posted,
     * otherwise refreshMessages runs on the main thread and starts a non-full MessageSyncTask.
     */
    public final void awaitAndRefresh(Future<?> future) {
        try {
            future.get(); // Wait for completion
            handler.post(this::refreshMessages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void moveFolder(String folderId, String destFolderId) {
        JSONObject json = new JSONObject();
        try {
            json.put("folderId", Long.parseLong(folderId));
            json.put("parentId", Long.parseLong(destFolderId));
            ApiRequest2.newBuilder(context)
                    .moveMessageFolder(json)
                    .withResultListener(this)
                    .withJsonListener(this)
                    .enableLogging()
                    .withDefaultToken()
                    .build()
                    .executeAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the main thread from the task's posted runnables; animate is false for the stored
     * list and true for the list read after a server sync.
     */
    public void notifyListLoaded(List messages, boolean animate) {
        if(listener != null)
            listener.onResults(messages, animate);
    }
    public void setListener(FolderCallback listener) {
        this.listener = listener;
    }
}
