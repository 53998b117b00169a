/*
 * Represents one recipient of a stored message, keyed by address. It is filled from eight cursor
 * columns or from a Parcel, with the constructor mirroring writeToParcel. Equality and hashing use
 * only the address, while sorting and the display name use first and last names, with null names
 * read as empty. Diffing reports a change only when the first or last name differs.
 */
package de.almelor.project.android.xworks.components.message.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Locale;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class XwMessageRecipient implements IXwDiffableItem, IXwSearchable, IXwSqliteEntity, Comparable<XwMessageRecipient> {
    public long id, contactId, messageId, updatedAt;
    public String address, firstName, lastName;
    public int type;

    public XwMessageRecipient() {

    }

    @Override
    public String getSubtitle() {
        return address;
    }

    /**
     * Each side sorts by its last name, or by its first name when the last name is empty, ignoring
     * case. For example, a recipient with only the first name "Anna" compared with one whose last
     * name is "Berg" compares "Anna" with "Berg" and sorts first.
     */
    @Override
    public int compareTo(XwMessageRecipient other) {
        if (getLastName().length() > 0) {
            if (other.getLastName().length() > 0) {
                return getLastName().compareToIgnoreCase(other.getLastName());
            }
            return getLastName().compareToIgnoreCase(other.getFirstName());
        }

        if (other.getLastName().length() > 0) {
            return getFirstName().compareToIgnoreCase(other.getLastName());
        }

        return getFirstName().compareToIgnoreCase(other.getFirstName());
    }

    public String getAddress() {
        return address;
    }

    /**
     * Null becomes "" here and in getLastName, so compareTo and getName can call string methods
     * without null checks.
     */
    public String getFirstName() {
        return firstName != null ? firstName : "";
    }

    public String getLastName() {
        return lastName != null ? lastName : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwMessageRecipient recipient = (XwMessageRecipient) o;
        // Only the address decides identity, so two rows with different ids or names but the same
        // address are equal; hashCode follows the same rule.
        return address.equals(recipient.address);
    }

    // Reads eight consecutive columns starting at index; returns the next unread column index
    public int loadFromCursor(Cursor cursor, int index) {
        // Columns are read in the order id, contact id, message id, address, first name, last
        // name, updated-at, type, and the query must select them in that sequence.
        setId(cursor.getLong(index));
        setContactId(cursor.getLong(index + 1));
        setMessageId(cursor.getLong(index + 2));
        setAddress(cursor.getString(index + 3));
        setFirstName(cursor.getString(index + 4));
        setLastName(cursor.getString(index + 5));
        setUpdatedAt(cursor.getLong(index + 6));
        setType(cursor.getInt(index + 7));
        return index + 8;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Joins the non-empty parts as "First Last". For example, first "Anna" and last "Berg" give
     * "Anna Berg", a last name alone gives "Berg", a first name alone gives "Anna", and neither
     * gives "".
     */
    @Override
    public String getName() {
        String name = "";

        if (!getLastName().isEmpty()) {
            name = getLastName();
            if (!getFirstName().isEmpty()) {
                name = getFirstName() + " " + name;
            }
        } else if (!getFirstName().isEmpty()) {
            name = getFirstName();
        }

        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(address);
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    /**
     * Casts without a check, so other must be a recipient. A name counts as changed only when this
     * side's value is non-null and differs, so a null name here never reports a change.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem other) {
        XwMessageRecipient o = (XwMessageRecipient) other;
        return (firstName != null && !firstName.equals(o.firstName))
                || (lastName != null && !lastName.equals(o.lastName));
    }

    @Override
    public String toString() {
        // Shows "Name <address>" using the default locale, or the bare address when getName is
        // empty.
        return getName().isEmpty() ? address : String.format(Locale.getDefault(), "%s <%s>", getName(), address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eight values are written in this order, and the Parcel constructor reads them back in
        // the same order.
        dest.writeLong(id);
        dest.writeLong(contactId);
        dest.writeLong(messageId);
        dest.writeString(address);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeLong(updatedAt);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<XwMessageRecipient> CREATOR = new Parcelable.Creator<XwMessageRecipient>() {
        public XwMessageRecipient createFromParcel(Parcel in) {
            return new XwMessageRecipient(in);
        }

        public XwMessageRecipient[] newArray(int size) {
            return new XwMessageRecipient[size];
        }
    };

    public XwMessageRecipient(Parcel in) {
        id = in.readLong();
        contactId = in.readLong();
        messageId = in.readLong();
        address = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        updatedAt = in.readLong();
        type = in.readInt();
    }
}
