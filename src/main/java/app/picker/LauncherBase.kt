/*
 * Base for launchers that start an activity and report back through callback, which launch must
 * assign before results arrive.
 */
package app.picker

import androidx.activity.ComponentActivity
import app.auth2.MainActivityBase

abstract class LauncherBase(val activity: ComponentActivity) {
    lateinit var callback: ResultHandler

    abstract fun launch(activity: MainActivityBase, callback: ResultHandler)
}
