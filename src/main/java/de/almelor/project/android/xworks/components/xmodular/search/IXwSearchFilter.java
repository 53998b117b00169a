/*
 * Defines an item that can be selected or excluded in a filter, identified by id and wrapping an
 * arbitrary object.
 */
package de.almelor.project.android.xworks.components.xmodular.search;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

public interface IXwSearchFilter<T> extends IXwDiffableItem {

    long getId();

    boolean isSelected();

    boolean isExcluded();

    Object getItem();

}
