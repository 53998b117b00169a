/*
 * Search filter on a content type string that can be marked excluded and travels through a Parcel.
 * Its id is the string's hash code, and equals and hashCode both use that id. isContentChanged
 * also looks at the class and the excluded flag.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.os.Parcel
import android.os.Parcelable
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

data class XwCloudContentTypeFilter(
  override val item: String?,
  private var excluded: Boolean
) : IXwSearchFilter<String?> {

  constructor(type: String): this(type, false)

  /**
   * Reads the string and then the flag, matching writeToParcel. Any positive int counts as
   * excluded.
   */
  constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt() > 0)

  /**
   * A null item gives id 0. Different strings with the same hash code share an id and so compare
   * equal.
   */
  override val id: Long get() = item?.hashCode()?.toLong() ?: 0L

  override fun isExcluded(): Boolean = excluded

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (javaClass != other?.javaClass) {
      return false
    }
    other as XwCloudContentTypeFilter
    return id == other.id
  }

  override fun hashCode(): Int = id.hashCode()

  /**
   * A different class or a different excluded flag always counts as changed. With matching flags
   * and either item null, the result is false.
   */
  override fun isContentChanged(other: IXwDiffableItem): Boolean {
    if (XwCloudContentTypeFilter::class.java != other.javaClass) {
      return true
    }
    other as XwCloudContentTypeFilter
    if (isExcluded() != other.isExcluded()) {
      return true
    }
    other.item?.also { otherItem ->
      item?.also { itemStr ->
        return itemStr.equals(otherItem)
      }
    }
    return false
  }

  override fun describeContents(): Int  = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.run {
      writeString(item)
      writeInt(if (isExcluded()) 1 else 0)
    }
  }

  companion object CREATOR : Parcelable.Creator<XwCloudContentTypeFilter> {

    override fun createFromParcel(parcel: Parcel): XwCloudContentTypeFilter =
      XwCloudContentTypeFilter(parcel)


    override fun newArray(size: Int): Array<XwCloudContentTypeFilter?> {
      return arrayOfNulls(size)
    }

  }

}
