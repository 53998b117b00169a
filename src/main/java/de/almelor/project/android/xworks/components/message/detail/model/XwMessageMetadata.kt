/*
 * Holds a message's timestamp, uuid, type, status and flag for a diffable list, and carries them
 * through Parcels. equals and hashCode use only timestamp and uuid, while isContentChanged
 * compares type, status and flag. As a result, a diff sees two values with the same identity but a
 * different status as one item that changed. Status is kept as a string and decoded as a bit field
 * by isRead. writeToParcel and the Parcel constructor must keep the same field order.
 */
package de.almelor.project.android.xworks.components.message.detail.model

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import app.db.message.MessageFlag
import app.db.message.MessageType

import de.almelor.project.android.xworks.recycler.IXwDiffableItem

@StabilityInferred(parameters = 1)
class XwMessageMetadata : IXwDiffableItem {
    private val timestamp: Long
    private val uuid: String
    val type: MessageType
    /**
     * The default "0" means no flag bits are set.
     */
    private val status: String
    val isFlagged: Boolean

    constructor(
        timestamp: Long,
        uuid: String,
        type: MessageType = MessageType.UNKNOWN,
        status: String = "0",
        isFlagged: Boolean = false
    ) {
        this.timestamp = timestamp
        this.uuid = uuid
        this.type = type
        this.status = status
        this.isFlagged = isFlagged
    }

    constructor(parcel: Parcel) {
        timestamp = parcel.readLong()
        // A null string from the parcel becomes an empty uuid.
        uuid = parcel.readString() ?: ""
        type = readType(parcel)
        status = parcel.readString() ?: "0"
        isFlagged = parcel.readByte() != 0.toByte()
    }

    /**
     * Parses status as an integer and tests whether the READ bit is set.
     */
    val isRead: Boolean
        get() = try {
            (status.toInt() and MessageFlag.READ.intValue) == MessageFlag.READ.intValue
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares the exact runtime class, so an instance of a subclass never equals this one.
        if (XwMessageMetadata::class.java != other?.javaClass) return false

        other as XwMessageMetadata

        if (timestamp != other.timestamp) return false
        if (uuid != other.uuid) return false

        return true
    }

    /**
     * Uses the same two fields as equals, so equal values hash alike.
     */
    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + uuid.hashCode()
        return result
    }

    /**
     * Compares type, status and flag, so a diff reports equal items as changed when any of these
     * differ.
     */
    override fun isContentChanged(other: IXwDiffableItem): Boolean {
        // An item of any other kind always counts as changed.
        if (other !is XwMessageMetadata) return true
        return type != other.type || status != other.status || isFlagged != other.isFlagged
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(timestamp)
        parcel.writeString(uuid)
        // Type is written as a Serializable, so readType must read it back as one.
        parcel.writeSerializable(type)
        parcel.writeString(status)
        parcel.writeByte(if (isFlagged) 1.toByte() else 0.toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getUuid(): String {
        return uuid
    }

    companion object CREATOR : Parcelable.Creator<XwMessageMetadata> {
        override fun createFromParcel(parcel: Parcel): XwMessageMetadata {
            return XwMessageMetadata(parcel)
        }

        override fun newArray(size: Int): Array<XwMessageMetadata?> {
            return arrayOfNulls(size)
        }

        /**
         * From API 33 on, the typed overload is used and a null result falls back to UNKNOWN;
         * older versions use the untyped call and cast the result.
         */
        private fun readType(parcel: Parcel): MessageType {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                parcel.readSerializable(MessageType::class.java.classLoader, MessageType::class.java) ?: MessageType.UNKNOWN
            } else {
                @Suppress("DEPRECATION")
                parcel.readSerializable() as MessageType
            }
        }
    }
}
