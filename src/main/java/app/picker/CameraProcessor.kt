/*
 * Post-capture step. Results reach the handler only if `completion` is called.
 */
package app.picker

import androidx.activity.ComponentActivity
import app.ui2.BaseDialogFragment

abstract class CameraProcessor(val activity: ComponentActivity, val fragment: BaseDialogFragment) {
    abstract fun process(result: CameraResult, completion: (CameraResult) -> Unit)
}
