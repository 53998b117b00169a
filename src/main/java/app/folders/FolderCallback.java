/*
 * Receives folder list results with an animate flag, and folder operation errors.
 */
package app.folders;

import app.folders3.SyncResultListener;

import java.util.List;

public interface FolderCallback extends SyncResultListener {
    @Override
    void onResults(List results, boolean animate);

    void onError(String message);
}
