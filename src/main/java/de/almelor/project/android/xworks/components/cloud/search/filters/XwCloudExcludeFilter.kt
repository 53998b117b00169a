/*
 * An id-keyed search filter with no item value and an exclusion flag, which can be written to and
 * rebuilt from a Parcel. Identity for equals and hashCode rests on the id only. The flag is
 * compared separately in isContentChanged, so a toggle on the same id reads as a content change
 * rather than as a different entry.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

class XwCloudExcludeFilter(override val id: Long, private var excluded: Boolean = false) : IXwSearchFilter<Unit> {

    /**
     * Field order must match writeToParcel: the long id first, then the flag as an int where 1
     * means excluded.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readInt() > 0)

    override val item: Unit? = null

    override fun isExcluded(): Boolean = excluded

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is XwCloudExcludeFilter) {
            return false
        }

        return id == other.id
    }

    @SuppressLint("DiffUtilEquals")
    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        // A filter of another class is reported as unchanged.
        if (other !is XwCloudExcludeFilter) {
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
        return "XwCloudExcludeFilter(id=${id}, isExcluded=${isExcluded()})"
    }

    companion object CREATOR : Parcelable.Creator<XwCloudExcludeFilter> {
        override fun createFromParcel(parcel: Parcel): XwCloudExcludeFilter {
            return XwCloudExcludeFilter(parcel)
        }

        override fun newArray(size: Int): Array<XwCloudExcludeFilter?> {
            return arrayOfNulls(size)
        }
    }
}
