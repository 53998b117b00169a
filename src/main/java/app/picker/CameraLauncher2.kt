/*
 * Post-processes a capture by showing a file size dialog for the captured file. When the dialog
 * confirms, the result's file and sample size are replaced with the dialog's choices and
 * `completion` is called. When it is cancelled, `completion` never runs, so no result reaches the
 * launcher's handler.
 */
package app.picker

import androidx.activity.ComponentActivity
import app.dialog.FileSizeDialog
import app.ui2.BaseDialogFragment
import java.io.File

class CameraLauncher2(activity: ComponentActivity, fragment: BaseDialogFragment) :
    CameraProcessor(activity, fragment) {

    companion object {
        private fun finishDialogResult(
            result: CameraResult,
            completion: (CameraResult) -> Unit,
            sampleSize: Int,
            file: File,
            isCanceled: Boolean
        ) {
            // On cancel the result is dropped here, and `CameraLauncher3` already returned, so
            // nothing else reports it.
            if (!isCanceled) {
                result.file = file
                result.sampleSize = sampleSize
                completion(result)
            }
        }
    }

    override fun process(result: CameraResult, completion: (CameraResult) -> Unit) {
        val dlg = FileSizeDialog(activity, result.file)
        dlg.setListener(object : FileSizeDialog.ResultListener {
            override fun onResult(size: Int, finalFile: File, isCanceled: Boolean) {
                finishDialogResult(result, completion, size, finalFile, isCanceled)

            }

        })
        // Attaches the dialog to the owning fragment before it is shown.
        dlg.attachTo(dlg, fragment)
        dlg.setOwnerActivity(activity)
        dlg.show()
    }
}
