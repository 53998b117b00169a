/*
 * Turns upload, download, offline-sync and media-scan broadcasts into calls on the
 * ActivityCallback delegates added to it. register attaches the receiver under two filters: the
 * action list from createFilter and a media scan filter with the file scheme. It also sets the
 * inherited registered flag, so repeated calls do nothing. Each broadcast enters through
 * BaseReceiver.onReceive, which calls handle. handle matches the action case-insensitively, reads
 * the extras for that action and forwards them to every delegate. Delegates must be added with
 * addDelegate before events reach anyone; until then the map is null and every event is dropped.
 */
package app.receivers

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import app.adapter.BroadcastActions
import app.core.AppLog
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile
import de.almelor.project.android.xworks.components.cloud.services.XwFileDownloadWorker
import de.almelor.project.android.xworks.components.cloud.services.XwFileOfflineWorker
import de.almelor.project.android.xworks.components.cloud.services.XwFileUploadWorker

class CloudTransferReceiver(context: Context) : BaseReceiver(context) {

    /**
     * Keyed by the delegate's simple class name, so adding a second delegate of the same class
     * replaces the first. The map stays null until the first addDelegate call.
     * BaseReceiver.unregister does not clear it, so delegates keep their place across unregister
     * and a later register.
     */
    private var delegates: MutableMap<String, ActivityCallback>? = null

    override fun handle(context: Context?, intent: Intent?) {
        val action = intent?.action

        // Start and cancel actions, for uploads and downloads alike, are only logged; no delegate
        // hears of them.
        if (action != null && action.equals(BroadcastActions.ACTION_UPLOAD_START, ignoreCase = true)) {
            AppLog.logDebug(CloudTransferReceiver::class.java, "Start upload...")
        } else if (action != null && action.equals(BroadcastActions.ACTION_UPLOAD_FAILURE, ignoreCase = true)) {
            // Upload results read their extras with XwFileUploadWorker keys; a missing string
            // extra passes null and a missing silent flag passes false.
            val remoteFolderUuid = intent!!.getStringExtra(XwFileUploadWorker.FOLDER_UUID_KEY)
            val localFileUri = intent.getStringExtra(XwFileUploadWorker.FILE_NAME_KEY)
            val silent = intent.getBooleanExtra(XwFileUploadWorker.IS_SILENT_KEY, false)

            delegates?.values?.forEach {
                it.onActionFailed(remoteFolderUuid, localFileUri, silent)
            }
        } else if (action != null && action.equals(BroadcastActions.ACTION_UPLOAD_CANCEL, ignoreCase = true)) {
            AppLog.logDebug(CloudTransferReceiver::class.java, "Cancel upload...")
        } else if (action != null && action.equals(BroadcastActions.ACTION_UPLOAD_SUCCESS, ignoreCase = true)) {
            val remoteFolderUuid = intent!!.getStringExtra(XwFileUploadWorker.FOLDER_UUID_KEY)
            val localFileUri = intent.getStringExtra(XwFileUploadWorker.FILE_NAME_KEY)
            val remoteFileUuid = intent.getStringExtra(XwFileUploadWorker.TARGET_FILE_ID_KEY)
            val silent = intent.getBooleanExtra(XwFileUploadWorker.IS_SILENT_KEY, false)

            delegates?.values?.forEach {
                it.onTransferDone(remoteFolderUuid, localFileUri, remoteFileUuid, silent)
            }
        } else if (action != null && action.equals(BroadcastActions.ACTION_DOWNLOAD_STARTED, ignoreCase = true)) {
            AppLog.logDebug(CloudTransferReceiver::class.java, "Start download...")
        } else if (action != null && action.equals(BroadcastActions.ACTION_DOWNLOAD_FAILED, ignoreCase = true)) {
            // Download results use XwFileDownloadWorker keys; a missing action id arrives as 0,
            // the same value the offline-sync branches pass.
            val fileUuid = intent!!.getStringExtra(XwFileDownloadWorker.fileUuidKey)
            val actionId = intent.getIntExtra(XwFileDownloadWorker.actionIdKey, 0)
            val isSilent = intent.getBooleanExtra(XwFileDownloadWorker.silentKey, false)

            delegates?.values?.forEach {
                it.onDownloadFailed(fileUuid, actionId, isSilent)
            }
        } else if (action != null && action.equals(BroadcastActions.ACTION_DOWNLOAD_STOPPED, ignoreCase = true)) {
            AppLog.logDebug(CloudTransferReceiver::class.java, "Cancel download...")
        } else if (action != null && action.equals(BroadcastActions.ACTION_DOWNLOAD_FINISHED, ignoreCase = true)) {
            // A finished download goes to onDialogResult rather than onTransferDone, which only
            // successful uploads reach.
            val fileUuid = intent!!.getStringExtra(XwFileDownloadWorker.fileUuidKey)
            val actionId = intent.getIntExtra(XwFileDownloadWorker.actionIdKey, 0)
            val isSilent = intent.getBooleanExtra(XwFileDownloadWorker.silentKey, false)

            delegates?.values?.forEach {
                it.onDialogResult(fileUuid, actionId, isSilent)
            }
        } else if (action != null && action.equals(BroadcastActions.offlineSyncCompleted, ignoreCase = true)) {
            // A completed offline file is reported as a finished download with action id 0 and not
            // silent. A missing file extra passes a null uuid.
            val file = intent!!.getParcelableExtra<XwCloudFile?>(XwFileOfflineWorker.resultFileKey)

            delegates?.values?.forEach {
                it.onDialogResult(file?.uuid, 0, false)
            }
        } else if (action != null && action.equals(BroadcastActions.offlineSyncFailed, ignoreCase = true)) {
            // A failed offline sync is reported through onDownloadFailed, not onDialogResult,
            // with action id 0 and not silent.
            val file = intent!!.getParcelableExtra<XwCloudFile?>(XwFileOfflineWorker.resultFileKey)

            delegates?.values?.forEach {
                it.onDownloadFailed(file?.uuid, 0, false)
            }
        } else if (action != null && action.equals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", ignoreCase = true)) {
            // Any media scan broadcast makes every delegate refresh, whatever file it names; the
            // intent's URI is not read.
            delegates?.values?.forEach {
                it.onRefresh()
            }
        }
    }

    fun addDelegate(delegate: ActivityCallback) {
        if (delegates == null) {
            delegates = HashMap()
        }
        delegates!!.put(delegate.javaClass.simpleName, delegate)
    }

    fun register(context: Context) {
        // Returns early once both registrations have succeeded, so calling register again adds no
        // duplicate registrations.
        if (registered) {
            return
        }
        try {
            // Both registrations are not exported, so other apps cannot send to them; an exception
            // in either is printed and leaves registered false.
            ContextCompat.registerReceiver(
                context,
                this,
                createFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // A media scan broadcast carries a file URI, which only a filter with that scheme matches.
            ContextCompat.registerReceiver(
                context,
                this,
                IntentFilter("android.intent.action.MEDIA_SCANNER_SCAN_FILE").apply { addDataScheme("file") },
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        private val TAG = CloudTransferReceiver::class.java.name

        /**
         * Returns a new filter on each call, listing every action handle branches on plus the ones
         * it ignores.
         */
        fun createFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction(BroadcastActions.ACTION_UPLOAD_START)
                addAction(BroadcastActions.ACTION_UPLOAD_SUCCESS)
                addAction(BroadcastActions.ACTION_UPLOAD_FAILURE)

                addAction(BroadcastActions.ACTION_UPLOAD_CANCEL)


                addAction(BroadcastActions.ACTION_DOWNLOAD_STARTED)
                addAction(BroadcastActions.ACTION_DOWNLOAD_FINISHED)
                addAction(BroadcastActions.ACTION_DOWNLOAD_FAILED)

                addAction(BroadcastActions.ACTION_DOWNLOAD_STOPPED)


                // offlineFilePending and offlineSyncStopped are in the filter, but handle has no branch for
                // them, so they arrive and are ignored.
                addAction(BroadcastActions.offlineFilePending)
                addAction(BroadcastActions.offlineSyncCompleted)
                addAction(BroadcastActions.offlineSyncFailed)
                addAction(BroadcastActions.offlineSyncStopped)


                // This entry has no data scheme, so it matches only media scan intents without
                // data; file URIs are caught by the second filter that register adds.
                addAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
            }
        }
    }
}
