/*
 * A search filter whose item is a folder UUID string and whose id is that string's hash. Equality
 * and hashCode rely on the derived id, so instances with the same UUID match regardless of
 * exclusion. isContentChanged treats a different class or a different exclusion flag as a change
 * before it looks at the items. Parcel writing and reading use the UUID string followed by the
 * flag as an int.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

/**
 * Folder Filter
 * */
class XwCloudFolderFilter(override val item: String?, private var excluded: Boolean) : IXwSearchFilter<String> {

    /**
     * Reads the UUID and then the flag in writeToParcel's order; a positive int means excluded.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt() > 0)

    constructor(folderUuid: String) : this(folderUuid, false)

    override fun isExcluded(): Boolean = excluded

    override val id: Long
        get() {
            // A null UUID maps to 0L. Otherwise the Int hash is widened, so a negative hash stays
            // negative.
            return item?.hashCode()?.toLong() ?: 0L
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is XwCloudFolderFilter) {
            return false
        }

        return id == other.id
    }

    @SuppressLint("DiffUtilEquals")
    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        if (other !is XwCloudFolderFilter) {
            return true
        }

        if (this.isExcluded() != other.isExcluded()) {
            return true
        }

        // false when either item is missing
        return other.item?.let { item?.equals(it) } ?: false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(item)
        parcel.writeInt(if (isExcluded()) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "XwCloudFolderFilter(item=$item, isExcluded=${isExcluded()})"
    }

    companion object CREATOR : Parcelable.Creator<XwCloudFolderFilter> {
        override fun createFromParcel(parcel: Parcel): XwCloudFolderFilter {
            return XwCloudFolderFilter(parcel)
        }

        override fun newArray(size: Int): Array<XwCloudFolderFilter?> {
            return arrayOfNulls(size)
        }
    }
}
