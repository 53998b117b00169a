/*
 * Holds the messages being moved and the folders offered as targets, both empty by default.
 */
package components.message.move

import de.almelor.project.android.xworks.components.folder.IXwFolder
import de.almelor.project.android.xworks.components.message.cache.XwMessage

data class MessageMoveState(
    val messageList: List<XwMessage> = listOf(),
    val folderList: List<IXwFolder> = listOf())
