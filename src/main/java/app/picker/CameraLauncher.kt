/*
 * Starts photo capture into an app temp file and reports it through the result handling in
 * `CameraLauncher3`. `launch` sets the shared `filename` and `extension` fields first, because the
 * result handler uses `filename` to find the same temp file again.
 */
package app.picker

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import app.auth2.MainActivityBase
import app.auth2.SessionManager
import app.files.FileShareHelper
import app.picker.CameraResult.CameraMediaType
import app.util2.DateUtils
import app.util2.FileSizeFormatter

class CameraLauncher(activity: ComponentActivity) :
    CameraLauncher3(activity, CameraMediaType.PHOTO) {

    override fun launch(activity: MainActivityBase, callback: ResultHandler) {
        try {
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw UnsupportedOperationException("Missing camera feature")
            }
            this.callback = callback
            // The file name must be set before launching. The result handler rebuilds the temp
            // file path from it, and as a `lateinit` it throws if never set.
            filename = DateUtils.imageFileName()
            extension = "jpg"
            // The camera app writes into this content Uri, which points at the temp file that
            // `handleCameraResult` later checks for.
            val fileUri: Uri = FileShareHelper(activity)
                .toContentUri(
                    FileSizeFormatter.getTempFile(
                        filename,
                        activity
                    ), SessionManager.getAppPackageName()
                )
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            launcher.launch(intent)
        } catch (e: Exception) {
            // Any failure, including a missing camera, is reported to the passed handler with a
            // null ActivityResult.
            callback.onResult(this, null, LauncherResult(null, e.message))
        }
    }

}
