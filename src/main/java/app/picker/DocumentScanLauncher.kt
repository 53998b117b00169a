/*
 * Scans documents with the ML Kit document scanner and reports the resulting PDF as a
 * `ScanResult`. `launch` builds the scanner client and asks it asynchronously for a start
 * IntentSender. On success it launches that sender through `intentSenderLauncher`, whose handler
 * resolves the PDF Uri to a file path. A second, activity-based launcher handles a result that
 * carries a file path directly. Both handlers report through the stored `callback` and stay silent
 * on cancel.
 */
package app.picker

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import app.auth2.MainActivityBase
import app.files.FileShareHelper
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.melrolix.xworks.docscanner.XwScannerActivity
import java.io.File

class DocumentScanLauncher(activity: ComponentActivity) : LauncherBase(activity) {

    companion object {

        private fun handleDocumentResult(
            launcher: DocumentScanLauncher,
            activity: ComponentActivity,
            result: ActivityResult
        ) {
            var scanResult: ScanResult? = null
            if (result.resultCode == Activity.RESULT_OK) {
                // `pdf` is null when the result intent has no scan data, which leaves `scanResult`
                // null.
                val pdf = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pdf
                if (pdf != null) {
                    // The page count comes from the scanner, for example 3 for a three-page scan.
                    val pageCount = pdf.pageCount
                    // If the Uri cannot be resolved to a non-empty path, the payload stays null
                    // rather than failing.
                    val path: String? = FileShareHelper(activity).getPathFromUri(pdf.uri, null)
                    if (!path.isNullOrEmpty()) {
                        scanResult = ScanResult(File(path), pageCount)
                    }
                }
            }
            // Non-OK, non-cancel codes still call the handler, with a null payload.
            if (result.resultCode != Activity.RESULT_CANCELED) {
                launcher.callback.onResult(launcher, result, LauncherResult(scanResult, null))
            }
        }

        // the scanner activity returns the path of the scanned file
        private fun handleImageResult(
            launcher: DocumentScanLauncher,
            result: ActivityResult
        ) {
            var scanResult: ScanResult? = null
            if (result.resultCode == Activity.RESULT_OK) {
                val path: String? = result.data?.getStringExtra(XwScannerActivity.RESULT_ARG_PATH)
                if (!path.isNullOrEmpty()) {
                    // This result has only a path, so the page count is set to -1 instead of a
                    // real count.
                    scanResult = ScanResult(File(path), -1)
                }
            }
            if (result.resultCode != Activity.RESULT_CANCELED) {
                launcher.callback.onResult(launcher, result, LauncherResult(scanResult, null))
            }
        }
    }

    /**
     * Both launchers are registered during construction, before the activity is started, as
     * AndroidX requires.
     */
    private val intentSenderLauncher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult<IntentSenderRequest, ActivityResult>(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            handleDocumentResult(this, activity, result)
        }

    private val activityLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleImageResult(this, result)
        }

    override fun launch(activity: MainActivityBase, callback: ResultHandler) {
        try {
            // The camera check comes before the callback is stored, so on a device without a camera
            // the error goes to the passed callback and the stored one is left as it was.
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw UnsupportedOperationException("Missing camera feature")
            }
            this.callback = callback
            // Allows gallery import, up to 10 pages, PDF output only and full scanner mode. The
            // client returns a Task that resolves to the IntentSender which starts the scanner UI.
            val task: Task<IntentSender> = GmsDocumentScanning.getClient(
                GmsDocumentScannerOptions.Builder()
                    .setGalleryImportAllowed(true)
                    .setPageLimit(10)
                    .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
                    .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                    .build()
            ).getStartScanIntent(activity)
            val iCallback: (IntentSender) -> Unit = { intentSender ->
                launchIntentSender(intentSender)
            }
            // The listeners run later. The scanner starts only on success, and failures go to the
            // handler passed into this call.
            task.addOnSuccessListener { invokeCallback(iCallback, it) }
                .addOnFailureListener { e: Exception? -> handleFailure(callback, e) }
        } catch (e: Exception) {
            // Catches only errors thrown synchronously while setting up. Task failures arrive
            // through `handleFailure` instead.
            callback.onResult(this, null, LauncherResult(null, e.message))
        }
    }


    private fun invokeCallback(callback: (IntentSender) -> Unit, o: IntentSender) {
        callback.invoke(o)
    }

    //error callback
    private fun handleFailure(callback: ResultHandler, e: Exception?) {
        // A null exception gives a null error message.
        callback.onResult(this, null, LauncherResult(null, e?.message))
    }

    private fun launchIntentSender(intentSender: IntentSender) {
        // Wraps the sender so the IntentSender contract can start it and route the outcome to
        // `handleDocumentResult`.
        val intentSenderRequest: IntentSenderRequest = IntentSenderRequest.Builder(intentSender).build()
        intentSenderLauncher.launch(intentSenderRequest)
    }

}
