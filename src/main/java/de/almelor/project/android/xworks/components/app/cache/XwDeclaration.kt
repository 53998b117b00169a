/*
 * Entity for a legal page entry that holds a row id, page kind, name and count. It can be filled
 * from a cursor row and passed through a Parcel. Equality and hash code depend only on kind, so
 * entries of the same kind with different rows or names compare equal.
 */
package de.almelor.project.android.xworks.components.app.cache

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import app.ui.LegalPage
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity
import net.sqlcipher.Cursor

class XwDeclaration() : IXwSqliteEntity {
    var rowId: Long = 0
    var kind: LegalPage? = null
    var name: String? = null
    var count: Int = 0

    /**
     * Reads fields in the order writeToParcel writes them: rowId, count, kind, name. Changing the
     * order on one side alone corrupts every later field.
     */
    constructor(source: Parcel) : this() {
        rowId = source.readLong()
        count = source.readInt()
        // API 33 adds a typed readSerializable; older versions use the untyped call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            kind = source.readSerializable(
                LegalPage::class.java.classLoader,
                LegalPage::class.java
            )
        } else {
            kind = source.readSerializable() as LegalPage?
        }
        name = source.readString()
    }

    /**
     * Reads four consecutive columns starting at startIdx and returns the next unread index, so a
     * caller can go on reading later columns. Example: startIdx 2 reads columns 2 to 5 and returns
     * 6.
     */
    fun readFromCursor(cursor: Cursor, startIdx: Int): Int {
        var idx = startIdx
        this.rowId = cursor.getLong(idx++)
        // The column stores the enum ordinal. A value outside the range of LegalPage.values()
        // throws ArrayIndexOutOfBoundsException.
        this.kind = LegalPage.values()[cursor.getInt(idx++)]
        this.name = cursor.getString(idx++)
        this.count = cursor.getInt(idx++)
        return idx
    }

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> {
                return true
            }
            javaClass != other?.javaClass -> {
                return false
            }
            else -> {
                other as XwDeclaration
                if (kind != other.kind) {
                    return false
                }
            }
        }
        return true
    }

    override fun hashCode(): Int {
        return kind?.hashCode() ?: 0
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(this@XwDeclaration.rowId)
        writeInt(this@XwDeclaration.count)
        writeSerializable(this@XwDeclaration.kind)
        writeString(this@XwDeclaration.name)
    }

    companion object CREATOR : Parcelable.Creator<XwDeclaration> {
        override fun createFromParcel(parcel: Parcel): XwDeclaration {
            return XwDeclaration(parcel)
        }

        override fun newArray(size: Int): Array<XwDeclaration?> = arrayOfNulls(size)
    }


}
