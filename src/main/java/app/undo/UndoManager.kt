/*
 * Keeps undo actions in a map keyed by the hash of the items' joined descriptions, so recording
 * and discarding the same items in the same order reach the same entry.
 */
package app.undo

abstract class UndoManager<T>(val capacity: Int) {
    val actions: MutableMap<Int, XwUndoAction> by lazy {
        newActionMap()
    }

    fun clear() {
        actions.clear()
    }

    fun record(operation: UndoOperation, itemList: List<T?>): Int {
        val action = XwUndoAction(operation, itemList.toMutableList())
        // Recording an equal item list again replaces the earlier action under the same key, and
        // the returned key is what removeAction expects.
        val key = itemList.joinToString { describe(it) }.hashCode()
        actions[key] = action
        return key
    }

    fun removeAction(action: Int): XwUndoAction? =
        actions.remove(action)
    /**
     * The operation is not part of the key, so discard removes whatever action these items map to
     * and returns whether one existed.
     */
    fun discard(operation: UndoOperation, vararg items: T?): Boolean {
        val key = items.joinToString { describe(it) }.hashCode()
        return actions.remove(key) != null
    }

    abstract fun describe(item: T?): String

    companion object {
        fun newActionMap() = mutableMapOf<Int, XwUndoAction>()

        fun <T> describeElement(manager: UndoManager<T>, it: T?): CharSequence {
            return manager.describe(it)
        }
        fun <T> describeEntry(manager: UndoManager<T>, it: T?): CharSequence {
            return manager.describe(it)
        }

    }
}
