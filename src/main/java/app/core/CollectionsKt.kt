/*
 * Static list helpers in the Impl companion, callable from Java. Each walks the list in order and
 * calls the lambda per element, but firstOrNull and any stop at the first match. forEachFiltered
 * builds the whole filtered list through filter before running any action.
 */
package app.core

abstract class CollectionsKt {
    companion object Impl {
        @JvmStatic
        fun <T, R> map(list: List<T>, transform: (T) -> R): List<R> {
            return list.map { transform.invoke(it) }
        }

        @JvmStatic
        fun <T> filter(list: List<T>, predicate: (T) -> Boolean): List<T> {
            // A new list is always returned, so empty input or no matches yield an empty list.
            val result = arrayListOf<T>()
            for (item in list) {
                if (predicate.invoke(item))
                    result.add(item)
            }
            return result
        }

        @JvmStatic
        fun <T> forEachFiltered(list: List<T>, predicate: (T) -> Boolean, action: (T) -> Unit) {
            for (item in filter(list, predicate)) {
                action.invoke(item)
            }
        }

        @JvmStatic
        fun <T> firstOrNull(list: List<T>, predicate: (T) -> Boolean): T? {
            // Returns the earliest matching element; a null result can mean no match or a matching
            // null element.
            for (key in list) {
                if (predicate.invoke(key))
                    return key
            }
            return null
        }

        @JvmStatic
        fun <T> any(list: List<T>, predicate: (T) -> Boolean) : Boolean {
            for (key in list) {
                if (predicate.invoke(key))
                    return true
            }
            return false
        }
    }
}
