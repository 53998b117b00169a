/*
 * Opens the cloud picker activity for selecting several files and reports the picked file strings,
 * or an error, through a ResultHandler. The constructor registers a result callback with the
 * activity, launch stores the handler and starts the picker, and handleResult turns the returned
 * intent into a LauncherResult.
 */
package app.picker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.auth2.MainActivityBase
import app.auth2.SessionManager
import de.almelor.project.android.xworks.components.cloud.list.XwCloudPickerActivity

class CloudPickerLauncher(activity: ComponentActivity) : LauncherBase(activity) {
    companion object {
        private fun handleResult(p: CloudPickerLauncher, result: ActivityResult) {
            val files = if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getStringArrayExtra("files")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { FileChooserResult(it.toList()) }
            } else {
                null
            }
            // A cancelled picker produces no callback at all; any other code, including OK with no
            // files, reports null data.
            if (result.resultCode != Activity.RESULT_CANCELED) {
                p.callback.onResult(p, result, LauncherResult(files, null))
            }
        }
    }

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this launcher has
     * to be constructed early.
     */
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { ar ->
        handleResult(this, ar)
    }

    override fun launch(activity: MainActivityBase, callback: ResultHandler) {
        try {
            // Stored before launching because handleResult reads the lateinit callback.
            this.callback = callback
            launcher.launch(
                Intent(activity, XwCloudPickerActivity::class.java).apply {
                    setPackage(SessionManager.getAppPackageName())
                    putExtras(Bundle().apply {
                        putBoolean("allowMultiple", true)
                    })
                }
            )
        } catch (e: Exception) {
            // Launch failures reach the handler with no ActivityResult and the exception message
            // as the error.
            callback.onResult(this, null, LauncherResult(null, e.message))
        }
    }
}
