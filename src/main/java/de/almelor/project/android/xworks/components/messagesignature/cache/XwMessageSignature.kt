/*
 * Holds one message signature entry that is built only from a Parcel and written back in the same
 * field order. Equality, hashing and getId use the id alone. isContentChanged compares content
 * fields, so list diffing can match items by id and still detect updates.
 */
package de.almelor.project.android.xworks.components.messagesignature.cache

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable
import de.almelor.project.android.xworks.recycler.IXwDiffableItem
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity

import java.util.Objects

/**
 * Parcelable message signature entry used for list diffing, search and SQLite storage.
 */
@StabilityInferred(parameters = 0)
class XwMessageSignature(source: Parcel) : IXwDiffableItem, IXwSearchable, IXwSqliteEntity {

    /**
     * The reads below must stay in exactly the order used by writeToParcel. Reordering either side
     * shifts every later field.
     */
    private var id = source.readLong()
    var sender = source.readString()
    var threadId = source.readLong()
    var folderId = source.readLong()
    private var name = source.readString()
    var summary = source.readString()
    var updatedAt = source.readLong()
    var contentHash = source.readString()

    override fun getName() = name ?: ""

    override fun getId(): Long = id

    override fun getSubtitle(): String {
        return summary ?: ""
    }

    /**
     * Two signatures are equal when they share an id, even if their name, summary or hash differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val signature: XwMessageSignature? = other as XwMessageSignature?
        return id == signature!!.id
    }

    override fun hashCode(): Int {
        return Objects.hash(id)
    }

    /**
     * Throws ClassCastException if other is not a signature. A null hash, name or summary on this
     * side is skipped, so a null summary here against "x" there reports no change. updatedAt is
     * always compared, while sender, threadId and folderId are never checked.
     */
    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        val newSignature = other as XwMessageSignature
        return when {
            contentHash != null && contentHash != newSignature.contentHash -> true
            updatedAt != newSignature.updatedAt -> true
            name != null && name != newSignature.name -> true
            summary != null && summary != newSignature.summary -> true
            else -> false
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(sender)
        dest.writeLong(threadId)
        dest.writeLong(folderId)
        dest.writeString(name)
        dest.writeString(summary)
        dest.writeLong(updatedAt)
        dest.writeString(contentHash)
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<XwMessageSignature> {

        override fun createFromParcel(parcel: Parcel): XwMessageSignature {
            return XwMessageSignature(parcel)
        }

        override fun newArray(size: Int): Array<XwMessageSignature?> {
            return arrayOfNulls(size)
        }
    }
}
