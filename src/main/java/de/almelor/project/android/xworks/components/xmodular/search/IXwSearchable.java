package de.almelor.project.android.xworks.components.xmodular.search;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

/**
 * An entry matched by getSearchText, shown by getName and identified by getId in diffable lists.
 */
public interface IXwSearchable extends IXwDiffableItem {

    long getId();

    String getName();

    String getSearchText();

}
