/*
 * Provides one shared undo manager for messages with capacity 1, describing each message by its
 * uuid and a null message or uuid as an empty string.
 */
package app.undo

import de.almelor.project.android.xworks.components.message.cache.XwMessage

class MessageUndoManager : UndoManager<XwMessage>(1) {
    private object Holder {
        val INSTANCE = MessageUndoManager()
    }

    override fun describe(item: XwMessage?): String {
        return item?.uuid ?: ""
    }

    companion object {
        @JvmStatic
        val instance: MessageUndoManager by lazy { Holder.INSTANCE }
    }
}
