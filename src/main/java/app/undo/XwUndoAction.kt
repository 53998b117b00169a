/*
 * Holds one recorded undo operation with its items and, unless given, the creation time in
 * milliseconds.
 */
package app.undo

data class XwUndoAction(
    val operation: UndoOperation,
    val itemList: List<Any?>,
    val timestamp: Long = System.currentTimeMillis()
)
