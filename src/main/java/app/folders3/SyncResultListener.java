/*
 * Receives each folder list read from the local table, with a flag that is true when the read
 * followed a server save.
 */
package app.folders3;

import java.util.List;

public interface SyncResultListener {

    void onResults(List folders, boolean force);
}
