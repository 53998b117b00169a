/*
 * Holds the files being moved and candidate folders, both initially empty.
 */
package app.filemove

data class FileMoveState(
    val fileList: List<*> = emptyList<Any>(),
    val folderList: List<*> = emptyList<Any>()
)
