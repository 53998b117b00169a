/*
 * A search filter whose item is a name string and whose id is derived from that string. Equality
 * and hashCode go through the derived id, while isContentChanged compares only the exclusion flag.
 * Instances are written to a Parcel as the string followed by the flag as an int.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.os.Parcel
import android.os.Parcelable

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

class XwCloudFilterSection(override val item: String?, private var excluded: Boolean) : IXwSearchFilter<String> {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt() > 0)

    /**
     * Builds a section that is not excluded.
     */
    constructor(name: String) : this(name, false)

    override fun isExcluded(): Boolean = excluded

    /**
     * Widens the string's Int hash to Long. For example, "a" hashes to 97 and gives 97L, and a
     * null item gives 0L. Two strings with equal hashes share an id and so compare equal.
     */
    override val id: Long
        get() {
            return item?.hashCode()?.toLong() ?: 0L
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is XwCloudFilterSection) {
            return false
        }

        return id == other.id
    }

    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        if (other !is XwCloudFilterSection) {
            return false
        }

        return this.isExcluded() != other.isExcluded()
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
        return "XwCloudFilterSection(item=$item, isExcluded=${isExcluded()})"
    }

    companion object CREATOR : Parcelable.Creator<XwCloudFilterSection> {
        override fun createFromParcel(parcel: Parcel): XwCloudFilterSection {
            return XwCloudFilterSection(parcel)
        }

        override fun newArray(size: Int): Array<XwCloudFilterSection?> {
            return arrayOfNulls(size)
        }
    }
}
