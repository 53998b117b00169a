/*
 * Wraps one tag, or none, as a search filter that can be marked as excluded. The id moves the tag
 * id into its own range and drives both equals and hashCode, so lists and sets treat filters for
 * the same tag as one item. isContentChanged then checks the excluded flag and the tag's own
 * content to decide whether the filter has changed. The tag and the flag go into a parcel in a
 * fixed order, and the parcel constructor reads them back in that order.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.annotation.SuppressLint
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import de.almelor.project.android.xworks.components.cloud.cache.XwTag
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

/**
 * Tag Filter
 * */
class XwTagFilter(val tag: XwTag?, private var excluded: Boolean) :
    IXwSearchFilter<XwTag> {

    /**
     * From TIRAMISU on, the typed readParcelable overload is used; older versions take the
     * class-loader-only form. A null tag written by writeParcelable reads back as null.
     */
    constructor(parcel: Parcel) : this(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readParcelable(XwTag::class.java.classLoader, XwTag::class.java)
        } else {
            parcel.readParcelable<XwTag>(XwTag::class.java.classLoader)
        },
        parcel.readInt() > 0
    )

    /**
     * A filter built from a tag starts out not excluded.
     */
    constructor(tag: XwTag) : this(tag, false)

    /**
     * Returns the wrapped tag unchanged, so callers must allow for null.
     */
    override val item: XwTag?
        get() = tag

    override fun isExcluded() = excluded

    /**
     * The flag is mutable here, yet it never enters equals or hashCode, so toggling it keeps a
     * filter's place in hashed collections.
     */
    fun setExcluded(excluded: Boolean) {
        this.excluded = excluded
    }

    override val id: Long
        get() {
            // The tag id is offset by 256, so tag id 5 gives 261; a null tag gives 256, the same
            // as a tag with id 0.
            return (tag?.id ?: 0L) + 0b100000000
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // Only another XwTagFilter can be equal, so other filter types never match even when their
        // ids do.
        if (other !is XwTagFilter) {
            return false
        }

        // Filters whose tags have equal ids compare equal, whatever their excluded flags.
        return id == other.id
    }

    @SuppressLint("DiffUtilEquals")
    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        if (other !is XwTagFilter) {
            // A different filter type always counts as changed.
            return true
        }

        // Differing excluded flags count as changed before the tags are compared.
        if (isExcluded() != other.isExcluded()) {
            return true
        }

        // true when the tags differ, including when only one of them is missing, or the tag was
        // edited
        return tag != other.tag || tag?.isContentChanged(other.tag) == true
    }

    override fun hashCode(): Int {
        // Hashes the same id that equals compares, so equal filters always share a hash.
        return id.hashCode()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The tag goes in before the flag; the parcel constructor reads them in this order.
        parcel.writeParcelable(tag, 0)
        // Written as 1 or 0, and the parcel constructor treats any positive value as excluded.
        parcel.writeInt(if (isExcluded()) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "XwTagFilter(item=$tag, isExcluded=${isExcluded()})"
    }

    /**
     * Named CREATOR, so Parcelable finds it through the static field Kotlin generates for the
     * companion. Each entry is rebuilt through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<XwTagFilter> {
        override fun createFromParcel(parcel: Parcel): XwTagFilter {
            return XwTagFilter(parcel)
        }

        override fun newArray(size: Int): Array<XwTagFilter?> {
            // The new array starts filled with nulls, which the parcel machinery then replaces.
            return arrayOfNulls(size)
        }
    }
}
