/*
 * Base result handler whose handling of failed results does nothing, so subclasses need not handle
 * them.
 */
package app.picker

import androidx.activity.result.ActivityResult

abstract class ActivityResultCallback : ResultHandler {
    override fun onResultFailed(launcher: LauncherBase, result: ActivityResult) {
        //do nothing
    }

}
