/*
 * Account contract with display name, email and numeric id, usable as a diffable list item.
 */
package de.almelor.project.android.xworks.components.authentication;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

public interface IXwAccount extends IXwDiffableItem {

    String getDisplayName();

    String getEmail();

    long getId();
}
