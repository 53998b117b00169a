package app.filemove

import de.almelor.project.android.xworks.components.folder.IXwFolder
import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask

/**
 * Move target callback.
 *
 * <p>Marks the row as selected and reports the folder to the callback after a short delay.</p>
 */
class MoveTargetSelector(
    private val index: Int,
    private val setIndex: (index: Int) -> Unit,
    private val callback: (IXwFolder) -> Unit
) : (IXwFolder) -> Unit {
    /**
     * The row is marked at once. The callback follows 200 ms later, handed from the timer's thread
     * to the UI thread.
     */
    fun selectFolder(selectedFolder: IXwFolder) {
        setIndex(index)

        val fileToUris = Timer("SelectMessageMoveTarget", false)
        fileToUris.schedule(SelectFolderTimerTask(callback, selectedFolder), 200)
    }

    /**
     * This lets an instance be passed wherever an (IXwFolder) -> Unit handler is expected.
     */
    override fun invoke(p1: IXwFolder) {
        selectFolder(p1)
    }

    class SelectFolderTimerTask(
        private val callback: (IXwFolder) -> Unit,
        private val folder: IXwFolder
    ) : TimerTask() {
        override fun run() {
            Handler(Looper.getMainLooper()).post { callback(folder) }
        }
    }
}
