package de.almelor.project.android.xworks.recycler;

import android.os.Parcelable;

/**
 * An item of a diffing list adapter: equals tells whether two items are the same item, and
 * isContentChanged whether its shown content differs from the other's.
 */
public interface IXwDiffableItem extends Parcelable {

    /**
     * True when this item and other would look different on screen.
     */
    boolean isContentChanged(IXwDiffableItem other);
}
