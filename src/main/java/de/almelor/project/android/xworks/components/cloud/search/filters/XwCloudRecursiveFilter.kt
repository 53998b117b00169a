/*
 * A search filter keyed by a numeric id, with no item and an exclusion flag. equals and hashCode
 * compare the id only, and isContentChanged reports a change when two filters of this class differ
 * in the flag. The filter is serialized to a Parcel as the long id followed by the flag as an int,
 * and the Parcel constructor must read them back in that order.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem


/**
 * Recursive Filter
 * */
class XwCloudRecursiveFilter(override val id: Long, private var excluded: Boolean) : IXwSearchFilter<Unit> {

    /**
     * Rebuilds a filter from writeToParcel's layout; any positive flag value restores excluded as
     * true.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readInt() > 0)

    override val item: Unit? = null

    override fun isExcluded(): Boolean = excluded

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is XwCloudRecursiveFilter) {
            return false
        }

        return id == other.id
    }

    @SuppressLint("DiffUtilEquals")
    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        // A filter of another class is reported as unchanged.
        if (other !is XwCloudRecursiveFilter) {
            return false
        }

        return isExcluded() != other.isExcluded()
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(if(isExcluded()) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "XwCloudRecursiveFilter(id=${id}, isExcluded=${isExcluded()})"
    }

    companion object CREATOR : Parcelable.Creator<XwCloudRecursiveFilter> {
        override fun createFromParcel(parcel: Parcel): XwCloudRecursiveFilter {
            return XwCloudRecursiveFilter(parcel)
        }

        override fun newArray(size: Int): Array<XwCloudRecursiveFilter?> {
            return arrayOfNulls(size)
        }
    }
}
