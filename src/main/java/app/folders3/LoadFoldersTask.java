/*
 * Reads the current user's folders from the local folder table off the main thread and hands them
 * to FolderSync. The parent is held through a weak reference so a pending task does not keep it
 * alive. If the parent or the user is gone, the read yields null, and the delivery step turns that
 * into an empty list before notifying.
 */
package app.folders3;

import android.os.AsyncTask;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import app.auth2.SessionManager;
import app.folder.FolderTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadFoldersTask extends AsyncTask {

    /**
     * Passed unchanged to the listener as its force flag. SaveFoldersTask starts this task with
     * true, and FolderSync.refresh starts it with false.
     */
    public final boolean forceRefresh;
    public final WeakReference parentRef;


    public LoadFoldersTask(FolderSync parent, boolean forceRefresh) {
        this.parentRef = new WeakReference<>(parent);
        this.forceRefresh = forceRefresh;
    }

    public List loadFolders(Void... voids) {
        final XwUser currentUser = SessionManager.getCurrentUser();
        final FolderTable folderTable = new FolderTable();
        final FolderSync parent = (FolderSync) parentRef.get();

        // With no session user, or with the parent already collected, nothing is read.
        if (parent == null || currentUser == null) {
            return null;
        }
        // The timestamp is read at run time, not at construction, so a refresh made before the
        // task runs is picked up.
        final long timestamp = parent.getTimestamp2();
        return folderTable.getAllFolders(parent.getContext(), SessionManager.getWritableDatabase(), currentUser.getId(), timestamp);
    }

    public void deliverResult(List folders) {
        super.onPostExecute(folders);
        final FolderSync parent = (FolderSync) parentRef.get();
        if (parent != null) {
            // A null result becomes an empty list, so the listener never receives null.
            parent.notifyResults(folders != null ? folders : new ArrayList<>(), forceRefresh);
        }
    }

    @Override
    public Object doInBackground(Object[] voids) {
        return loadFolders((Void[]) voids);
    }

    @Override
    public void onPostExecute(Object folders) {
        deliverResult((List) folders);
    }
}
