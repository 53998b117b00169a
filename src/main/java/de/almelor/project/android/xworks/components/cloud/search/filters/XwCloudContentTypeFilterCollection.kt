/*
 * Search filter known only by a numeric id, with no item. It can be marked excluded and is written
 * to a Parcel as the id followed by the flag.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.os.Parcel
import android.os.Parcelable
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

data class XwCloudContentTypeFilterCollection(
  override val id: Long,
  private var excluded: Boolean = false
) : IXwSearchFilter<Unit?> {

  /**
   * Reads the id and then the flag, in the order writeToParcel writes them. Any positive int means
   * excluded.
   */
  constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readInt() > 0)

  override fun isExcluded(): Boolean = excluded

  override val item: Unit?
    get() = null

  /**
   * Only id takes part, so two instances with the same id but different excluded flags are equal.
   * isContentChanged is what tells the flags apart.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (javaClass != other?.javaClass) {
      return false
    }
    other as XwCloudContentTypeFilterCollection
    return id == other.id
  }

  override fun hashCode(): Int = id.hashCode()

  /**
   * Another class always counts as changed. Otherwise only the excluded flag is compared, so a
   * flag toggle on an equal id is reported as a change.
   */
  override fun isContentChanged(other: IXwDiffableItem): Boolean {
    if (XwCloudContentTypeFilterCollection::class.java != other.javaClass) {
      return true
    }
    other as XwCloudContentTypeFilterCollection
    return isExcluded() != other.isExcluded()
  }

  override fun describeContents(): Int  = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.run {
      writeLong(id)
      writeInt(if (isExcluded()) 1 else 0)
    }
  }

  companion object CREATOR : Parcelable.Creator<XwCloudContentTypeFilterCollection> {

    override fun createFromParcel(parcel: Parcel): XwCloudContentTypeFilterCollection =
      XwCloudContentTypeFilterCollection(parcel)


    override fun newArray(size: Int): Array<XwCloudContentTypeFilterCollection?> {
      return arrayOfNulls(size)
    }

  }

}
