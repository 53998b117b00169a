/*
 * Lets the user pick one or more files of any type through the system chooser. `launch` stores the
 * handler and starts a GET_CONTENT chooser. On RESULT_OK, the picker resolves the returned data
 * into local files, and `PickedFilesCollector` reports them as a `DocumentResult`. Any non-OK
 * outcome, including cancel, produces no call to the handler.
 */
package app.picker

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.auth2.MainActivityBase
import app.files.FilePicker
import app.helper.FileSelectCallback
import com.melrolix.directbox.R
import java.io.File

class FileChooser(activity: ComponentActivity) : LauncherBase(activity) {

    companion object {

        private fun handleFilesResult(
            chooser: FileChooser,
            activity: ComponentActivity,
            result: ActivityResult
        ) {
            // Always null, so an empty pick is reported with a null payload.
            val fResults: Validatable? = null
            if (result.resultCode == Activity.RESULT_OK) {
                // The stored handler's `onResultFailed` runs before picking is processed. For
                // `ActivityResultCallback` subclasses this does nothing.
                chooser.callback.onResultFailed(chooser, result)
                val filePicker = FilePicker(activity)
                filePicker.processPickResult(
                    null,
                    result.data,
                    PickedFilesCollector(fResults, filePicker, chooser, result)
                )
            }

        }
    }


    private val fileLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleFilesResult(this, activity, result)
        }


    override fun launch(activity: MainActivityBase, callback: ResultHandler) {
        try {
            this.callback = callback
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            // Any MIME type is allowed, only openable content is listed, and multiple selection is
            // enabled.
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            fileLauncher.launch(
                Intent.createChooser(
                    intent,
                    activity.resources.getString(R.string.lblActionSelect)
                )
            )
        } catch (e: Exception) {
            callback.onResult(this, null, LauncherResult(null, e.message))
        }

    }

    /**
     * Receives the resolved files and reports them to the chooser's stored handler with the
     * original ActivityResult.
     */
    class PickedFilesCollector(
        private val fResults: Validatable?,
        private val picker: FilePicker,
        private val chooser: FileChooser,
        private val result: ActivityResult
    ) :
        FileSelectCallback<File>() {
        override fun onLoaded(itemList: List<File>) {
            var fResults1 = fResults
            if (itemList.isNotEmpty()) {
                // The extension comes from the last file only and is applied to the whole list.
                // For example, picking a.pdf and b.jpg gives jpg.
                val fileType: String = picker.getExtension(itemList.last())
                fResults1 = DocumentResult(itemList, fileType)
            }
            chooser.callback.onResult(chooser, result, LauncherResult(fResults1, null))
        }
    }
}
