/*
 * Read-only folder contract for diffable lists: numeric and string ids, parent id, name, type,
 * expansion, position, special flag and child count.
 */
package de.almelor.project.android.xworks.components.folder;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

public interface IXwFolder extends IXwDiffableItem {
	
	public long getId();
	
	public String getIdString();
	
	public String getParentIdString();

	public String getName();
	
	public int getType();

	public boolean isExpanded();

	public int getPosition();

	public boolean isSpecial();

	public int getChildCount();
}
