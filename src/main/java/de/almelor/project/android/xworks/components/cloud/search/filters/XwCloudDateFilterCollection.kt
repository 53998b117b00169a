/*
 * A search filter identified only by a numeric id, with no item value and an exclusion flag.
 * Equality and hashing use the id alone, so two instances with the same id but different flags
 * count as the same filter, while isContentChanged reports the flag difference. The Parcel
 * constructor and writeToParcel must stay in step: a long id first, then an int flag.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

class XwCloudDateFilterCollection(override val id: Long, private var excluded: Boolean = false) : IXwSearchFilter<Unit> {

    /**
     * Reads in the order writeToParcel writes; any positive int restores excluded as true.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readInt() > 0)

    override val item: Unit? = null

    override fun isExcluded(): Boolean = excluded

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is XwCloudDateFilterCollection) {
            return false
        }

        return id == other.id
    }

    @SuppressLint("DiffUtilEquals")
    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        // A filter of another class is reported as changed.
        if (other !is XwCloudDateFilterCollection) {
            return true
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
        return "XwCloudDateFilterCollection(id=${id}, isExcluded=${isExcluded()})"
    }

    companion object CREATOR : Parcelable.Creator<XwCloudDateFilterCollection> {
        override fun createFromParcel(parcel: Parcel): XwCloudDateFilterCollection {
            return XwCloudDateFilterCollection(parcel)
        }

        override fun newArray(size: Int): Array<XwCloudDateFilterCollection?> {
            return arrayOfNulls(size)
        }
    }
}
