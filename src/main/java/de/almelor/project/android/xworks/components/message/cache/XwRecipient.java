/*
 * Models a message recipient with To/Cc/Bcc flags and several name fields. Identity rests on the
 * lowercased normalized address plus the Cc and Bcc flags, and both equals and hashCode follow
 * that rule. The address setters lowercase with the root locale so that comparisons do not depend
 * on the device language. Sorting, display text and the HTML address form each draw on different
 * fields. Parcel support writes and reads fifteen values in a fixed order.
 */
package de.almelor.project.android.xworks.components.message.cache;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

@Deprecated
public class XwRecipient implements Parcelable, Comparable<XwRecipient> {
    public long id, contactId, updatedAt;
    public int type;
    public int order;
    /**
     * isCc and isBcc select the header; both false means the primary To list, as toString shows.
     */
    public boolean isRead, isCc, isBcc, isStarred;
    public String displayName;
    public String address;
    public String normalizedAddress;
    public String label;
    public String lastName;
    public String firstName;

    public XwRecipient() {

    }

    @Override
    public int compareTo(XwRecipient recipient) {
        int compareTo;
        try {
            // Orders by first name, then last name, then type. Two entries of equal type compare
            // as equal. A null name ends the comparison as equal.
            compareTo = getFirstName().compareToIgnoreCase(recipient.getFirstName());
            if (compareTo == 0) {
                compareTo = getLastName().compareToIgnoreCase(recipient.getLastName());
            }
            if (compareTo == 0) {
                compareTo = Integer.compare(getType(), recipient.getType());
            }
        } catch (NullPointerException ignored) {
            compareTo = 0;
        }
        return compareTo;
    }

    public String getAddress() {
        return address;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public boolean equals(Object o) {
        // The address is compared ignoring case, and the Cc and Bcc flags must also match, so the
        // same address in To and in Cc counts as two recipients.
        return (o instanceof XwRecipient)
                && ((XwRecipient) o).normalizedAddress.equalsIgnoreCase(normalizedAddress)
                && ((XwRecipient) o).isCc == isCc
                && ((XwRecipient) o).isBcc == isBcc;
    }

    @Override
    public int hashCode() {
        // Lowercasing with the root locale before hashing keeps addresses that differ only in
        // ASCII case, and so are equal under equalsIgnoreCase, in the same bucket.
        int result = normalizedAddress != null ? normalizedAddress.toLowerCase(Locale.ROOT).hashCode() : 0;
        result = 31 * result + (isCc ? 1 : 0);
        result = 31 * result + (isBcc ? 1 : 0);
        return result;
    }

    // Display name without quotes followed by the HTML-escaped "<address>"
    public String getHtmlFormattedAddress() {
        // For example, display name 'Anna "B"' with address "x" gives "Anna B &lt;x&gt;"; an empty
        // or null display name gives the raw address.
        return displayName == null || displayName.isEmpty() ?
                address :
                String.format("%s &lt;%s&gt;", displayName.replaceAll("'", "").replaceAll("\"", ""), address);
    }

    public boolean isBcc() {
        return isBcc;
    }

    public String getName() {
        // Falls back to the normalized address, not the raw one, when there is no display name.
        return displayName == null || displayName.isEmpty() ? normalizedAddress : displayName;
    }

    public int getType() {
        return type;
    }

    public boolean isCc() {
        return isCc;
    }

    public void setAddress(String address) {
        // Lowercased with the root locale, so the result is the same on devices with Turkish or
        // other locale casing rules.
        this.address = address != null ? address.toLowerCase(Locale.ROOT) : null;
    }

    public void setBcc(boolean bcc) {
        isBcc = bcc;
    }

    public void setCc(boolean cc) {
        isCc = cc;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNormalizedAddress(String normalizedAddress) {
        this.normalizedAddress = normalizedAddress != null ? normalizedAddress.toLowerCase(Locale.ROOT) : normalizedAddress;
    }


    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Bcc takes precedence over Cc when both flags are set.
        String type = isBcc ? "BCC" : isCc ? "CC" : "TO";

        return String.format(Locale.getDefault(), "[%s]\t%d: %s (%s)",
                type,
                id,
                displayName,
                normalizedAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0. The order here is the contract the Parcel constructor
        // reads, fifteen values in total.
        dest.writeLong(this.id);
        dest.writeLong(this.contactId);
        dest.writeString(this.displayName);
        dest.writeString(this.address);
        dest.writeString(this.normalizedAddress);
        dest.writeString(this.label);
        dest.writeString(this.lastName);
        dest.writeString(this.firstName);
        dest.writeInt(this.type);
        dest.writeInt(this.order);
        dest.writeInt(this.isRead ? 1 : 0);
        dest.writeInt(this.isCc ? 1 : 0);
        dest.writeInt(this.isBcc ? 1 : 0);
        dest.writeInt(this.isStarred ? 1 : 0);
        dest.writeLong(this.updatedAt);
    }

    public static final Creator<XwRecipient> CREATOR = new Creator<XwRecipient>() {
        public XwRecipient createFromParcel(Parcel source) {
            return new XwRecipient(source);
        }

        public XwRecipient[] newArray(int size) {
            return new XwRecipient[size];
        }
    };

    public XwRecipient(Parcel input) {
        id = input.readLong();
        contactId = input.readLong();
        displayName = input.readString();
        // Address strings are assigned directly rather than through the setters, so they keep
        // whatever case was written.
        address = input.readString();
        normalizedAddress = input.readString();
        label = input.readString();
        lastName = input.readString();
        firstName = input.readString();
        type = input.readInt();
        order = input.readInt();
        isRead = input.readInt() == 1;
        isCc = input.readInt() == 1;
        isBcc = input.readInt() == 1;
        isStarred = input.readInt() == 1;
        updatedAt = input.readLong();
    }
}
