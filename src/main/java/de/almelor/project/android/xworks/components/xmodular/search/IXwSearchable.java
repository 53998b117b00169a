package de.almelor.project.android.xworks.components.xmodular.search;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

/**
 * An entry shown by getName with getSubtitle below it (the search matches both) and identified by
 * getId in diffable lists.
 */
public interface IXwSearchable extends IXwDiffableItem {

    long getId();

    String getName();

    String getSubtitle();

}
