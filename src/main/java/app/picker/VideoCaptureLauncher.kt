/*
 * Starts video capture into an app temp file, with the result handled by `CameraLauncher3`.
 * `launch` sets `filename` and `extension` before starting, so the handler can find the recorded
 * file.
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

class VideoCaptureLauncher(activity: ComponentActivity) :
    CameraLauncher3(activity, CameraMediaType.VIDEO) {

    override fun launch(activity: MainActivityBase, callback: ResultHandler) {
        try {
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw UnsupportedOperationException("Missing camera feature")
            }
            this.callback = callback
            // Must be set before launching, because the result handler rebuilds the temp file path
            // from it.
            filename = DateUtils.videoFileName()
            extension = "mp4"
            val fileUri: Uri = FileShareHelper(activity)
                .toContentUri(
                    FileSizeFormatter.getTempFile(
                        filename,
                        activity
                    ), SessionManager.getAppPackageName()
                )
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            // 100 * 1024 * 1024 = 104857600 bytes, passed as a Long size limit for the recording.
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (100 * 1024 * 1024).toLong())
            // Uses the launcher registered in `CameraLauncher3`, so the result goes to
            // `handleCameraResult` with type VIDEO.
            launcher.launch(intent)
        } catch (e: Exception) {
            callback.onResult(this, null, LauncherResult(null, e.message))
        }
    }

}
