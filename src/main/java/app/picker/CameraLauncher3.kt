/*
 * Shared result handling for photo and video capture. Subclasses set `filename` and `extension` in
 * `launch`. On return, the handler looks for the temp file with that name and wraps it in a
 * `CameraResult` of this launcher's media type. If a processor is set, the result goes through it
 * first; otherwise it goes straight to the stored handler.
 */
package app.picker

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.picker.CameraResult.CameraMediaType
import app.util2.FileSizeFormatter
import java.io.File

abstract class CameraLauncher3 internal constructor(
    activity: ComponentActivity,
    private val type: CameraMediaType
) : LauncherBase(activity) {

    companion object {

        private fun deliverResult(
            launcher: CameraLauncher3,
            result: ActivityResult,
            it: CameraResult
        ) {
            launcher.callback.onResult(launcher, result, LauncherResult(it, null))
        }

        private fun handleCameraResult(
            launcher: CameraLauncher3,
            activity: ComponentActivity,
            result: ActivityResult
        ) {
            // The result stays null unless the capture succeeded and the temp file really exists.
            var cResult: CameraResult? = null
            if (result.resultCode == Activity.RESULT_OK) {
                val tempFile: File = FileSizeFormatter.getTempFile(launcher.filename, activity)
                if (tempFile.exists()) {
                    cResult = CameraResult(tempFile, launcher.extension, launcher.type)
                }
            }
            // Cancels are silent. Other non-OK codes report a null payload.
            if (result.resultCode != Activity.RESULT_CANCELED) {
                // With a processor set, delivery is left to `completion`. If the processor never
                // calls it, the handler is never called.
                if (cResult != null && launcher.processor != null) {
                    launcher.processor!!.process(cResult, { r1 -> deliverResult(launcher, result, r1) })
                    return
                }
                // Reached when there is no processor or no file, so a null payload is reported
                // directly.
                launcher.callback.onResult(launcher, result, LauncherResult(cResult, null))
            }

        }
    }


    /**
     * Set by subclasses in `launch`, then read when the result arrives to rebuild the temp file
     * path.
     */
    lateinit var filename: String
    lateinit var extension: String

    /**
     * Optional post-capture step. It is applied only when a capture file was found.
     */
    var processor: CameraProcessor? = null

    val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCameraResult(this, activity, result)
        }

    /**
     * The cast is unchecked, so `T` must be a type this launcher already is, or the caller's use
     * fails with ClassCastException.
     */
    fun <T : LauncherBase> processWith(processor: CameraProcessor): T {
        this.processor = processor
        return this as T
    }

}
