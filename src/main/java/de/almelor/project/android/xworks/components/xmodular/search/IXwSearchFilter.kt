package de.almelor.project.android.xworks.components.xmodular.search

import de.almelor.project.android.xworks.recycler.IXwDiffableItem

/**
 * A filter entry for a diffable list, identified by id. item is typed as T and may be null for
 * entries that carry no value.
 */
interface IXwSearchFilter<T> : IXwDiffableItem {

    val id: Long

    /**
     * Null for entries without a value, so callers must check it.
     */
    val item: T?

    fun isExcluded(): Boolean

}
