/*
 * Immutable folder entry that carries only an id and a name. Every other folder query returns a
 * fixed value: zero, null or false. writeToParcel writes nothing, and the annotation silences the
 * lint check that expects a CREATOR field.
 */
package de.almelor.project.android.xworks.components.backup;

import android.annotation.SuppressLint;
import android.os.Parcel;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

@SuppressLint("ParcelCreator")
public class XwBackupContext implements IXwFolder {

    //region VARIABLES
    public final long id;
    public final String name;
    //endregion

    //region METHODS >> Setup
    public XwBackupContext(long id, String name) {
        this.id = id;
        this.name = name;
    }
    //endregion

    //region METHODS >> Getters
    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The decimal form of the id, so 42 gives "42".
     */
    @Override
    public String getIdString() {
        return String.valueOf(id);
    }

    /**
     * Always null, so this entry never reports a parent id.
     */
    @Override
    public String getParentIdString() {
        return null;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Always true, so every diff treats this entry's content as changed.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem xwDiffableItem) {
        return true;
    }
    //endregion
}
