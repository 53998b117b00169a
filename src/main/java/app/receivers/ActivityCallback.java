package app.receivers;

/**
 * Receives the results of the cloud transfers that CloudTransferReceiver picks up: finished and
 * failed downloads (with the file action to run next), failed and finished uploads, and a media
 * scan. silent is the transfer's flag for running without notifications; the main screen passes
 * false on to the fragment it shows.
 */
public interface ActivityCallback {

    /** A download finished; actionId is the file action to run on the downloaded file. */
    public void onDialogResult(
            String fileUuid, int actionId, boolean silent);

    public void onDownloadFailed(
            String fileUuid, int actionId, boolean silent);

    public void onActionFailed(
            String folderUuid, String fileName, boolean silent);

    public void onTransferDone(
            String folderUuid, String fileName, String fileUuid, boolean silent);

    /** The media store was rescanned. */
    public void onRefresh();

}
