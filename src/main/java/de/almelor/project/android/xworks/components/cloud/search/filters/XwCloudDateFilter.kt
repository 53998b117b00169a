/*
 * Search filter on a fixed timespan, either yesterday or the last seven days, that can be marked
 * excluded. It travels through a Parcel with the timespan serialized. Its id is the enum
 * constant's hash code, which both equals and hashCode use. isContentChanged compares the class,
 * the flag and the timespan.
 */
package de.almelor.project.android.xworks.components.cloud.search.filters

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.IXwDiffableItem

data class XwCloudDateFilter(
  override val item: Timespan?,
  private var excluded: Boolean
) : IXwSearchFilter<XwCloudDateFilter.Timespan?> {

  /**
   * Enum hash codes are identity hashes, so ids built from these constants hold only within one
   * process run.
   */
  enum class Timespan {
    YESTERDAY,
    LAST_7_DAYS
  }

  constructor(timespan: Timespan): this(timespan, false)

  /**
   * readTimespan must run before readInt because writeToParcel writes the timespan first.
   */
  constructor(parcel: Parcel) : this(readTimespan(parcel), parcel.readInt() > 0)

  /**
   * A null timespan gives id 0.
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
    other as XwCloudDateFilter
    return id == other.id
  }

  override fun hashCode(): Int = id.hashCode()

  /**
   * A different class or a different flag means changed. With matching flags and either timespan
   * null, the result is false.
   */
  override fun isContentChanged(other: IXwDiffableItem): Boolean {
    if (XwCloudDateFilter::class.java != other.javaClass) {
      return true
    }
    other as XwCloudDateFilter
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
      // Enum constants serialize by name, so reordering Timespan keeps parcels readable, but
      // renaming a constant does not.
      writeSerializable(item)
      writeInt(if (isExcluded()) 1 else 0)
    }
  }

  companion object CREATOR : Parcelable.Creator<XwCloudDateFilter> {

    @Suppress("DEPRECATION")
    private fun readTimespan(parcel: Parcel): Timespan? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        parcel.readSerializable(Timespan::class.java.classLoader, Timespan::class.java)
      } else {
        parcel.readSerializable() as Timespan?
      }

    override fun createFromParcel(parcel: Parcel): XwCloudDateFilter =
      XwCloudDateFilter(parcel)


    override fun newArray(size: Int): Array<XwCloudDateFilter?> {
      return arrayOfNulls(size)
    }

  }

}
