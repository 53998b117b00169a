/*
 * User record that is loaded from a database cursor, passed through a Parcel and used as an
 * account and a diffable list item. loadFromCursor reads 19 consecutive columns from a given index
 * and returns the index after them, so subclasses can keep reading. The Parcel writer and reader
 * share one fixed field order that ends with the group list. Equality and hashCode depend on the
 * id only.
 */
package de.almelor.project.android.xworks.components.authentication.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

public class XwUser implements IXwSqliteEntity, IXwAccount, IXwDiffableItem {

    //region VARIABLES
    public List<String> groups;
    public long id;
    public long updated;
    public String username;
    public String email;
    public String locale;
    public String firstName;
    public String lastName;
    public String avatarUrl;
    public long lastSeen;
    public int role;
    public XwUserPreferenceSet preferences;
    public String description;
    public String nickname;
    public long teamId, parentId, contactId;
    public String language, timezone, signature, phone;
    //endregion

    //region METHODS >> Getters
    public String getLocale() {
        return this.locale;
    }

    public long getContactId() {
        return this.contactId;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getTimezone() {
        return this.timezone;
    }

    /**
     * Never returns null; an unset description comes back as an empty string.
     */
    public String getDescription() {
        if (this.description == null) {
            return "";
        }
        return this.description;
    }

    /**
     * Any IXwAccount with the same id counts as equal, including other account types. No other
     * field is compared.
     */
    public boolean equals(Object e) {
        return e instanceof IXwAccount && ((IXwAccount) e).getId() == getId();
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32 bits, so equal ids give equal hashes,
        // which keeps hashCode consistent with equals. Id 5 hashes to 5.
        long value = getId();
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Joins the first and last name with a space when both are non-empty, so "Ann" and "Lee" give
     * "Ann Lee". With only one non-empty part, that part is returned alone. When both are null or
     * empty the result is null.
     */
    public String getDisplayName() {
        String fullName = null;
        if (lastName != null && !lastName.isEmpty()) {
            fullName = this.lastName;
        }
        if(this.firstName != null && !this.firstName.isEmpty()) {
            if(fullName != null) fullName = this.firstName + " " + fullName;
            else {
                fullName = this.firstName;
            }
        }
        return fullName;
    }

    public String getEmail() {
        return this.email;
    }

    public long getId() {
        return id;
    }

    public long getTeamId() {
        return this.teamId;
    }

    public int getRole() {
        return this.role;
    }

    public List getGroups() {
        return this.groups;
    }

    public long getParentId() {
        return this.parentId;
    }

    public XwUserPreferenceSet getPreferences() {
        return this.preferences;
    }

    public long getLastSeen() {
        return this.lastSeen;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Always false, so a list diff never reports a content change for a user.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem xwUser) {
        return false;
    }

    /**
     * Uses the default locale for number formatting. The display name part prints as "null" when
     * no name is set.
     */
    public String toString() {
        return String.format(Locale.getDefault(), "%s, %s (id=%d, parent=%d, contact=%d)",
                this.email,
                getDisplayName(),
                this.id,
                this.parentId,
                this.contactId);
    }

    /**
     * Never returns null; an unset phone comes back as an empty string.
     */
    public String getPhone() {
        if (this.phone == null) {
            return "";
        }
        return phone;
    }

    public long getUpdated() {
        return updated;
    }

    public String getNickname() {
        // Falls back to the email when the nickname is null or empty, so the result can still be
        // null if the email is unset.
        return this.nickname != null && !this.nickname.isEmpty() ? nickname : getEmail();
    }
    //endregion

    //region METHODS >> Setters
    public void setLocale(String lc) {
        this.locale = lc;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastName(String name) {
        // The literal text "null" is ignored and the earlier last name is kept. A null argument
        // throws a NullPointerException, because equals is called on it.
        if (!name.equals("null")) {
            this.lastName = name;
        }
    }
    public void setRole(int role) {
        this.role = role;
    }
    public void setGroups(List groups) {
        this.groups = groups;
    }
    public void setPreferences(XwUserPreferenceSet prefs) {
        this.preferences = prefs;
    }
    public void setSignature(String signature) {
        this.signature = signature;
    }
    //endregion

    //region METHODS >> Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly, with the group list written
        // last.
        out.writeLong(id);
        out.writeString(username);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(avatarUrl);
        out.writeString(email);
        out.writeString(nickname);
        out.writeLong(lastSeen);
        out.writeString(language);
        out.writeString(timezone);
        out.writeString(locale);
        out.writeString(signature);
        out.writeInt(role);
        out.writeString(phone);
        out.writeLong(updated);
        out.writeString(description);
        out.writeLong(teamId);
        out.writeLong(contactId);
        out.writeLong(parentId);
        out.writeStringList(groups);
    }

    public static final Parcelable.Creator<XwUser> CREATOR = new Parcelable.Creator<XwUser>() {
        public XwUser createFromParcel(Parcel in) {
            return new XwUser(in);
        }

        public XwUser[] newArray(int size) {
            return new XwUser[size];
        }
    };

    public XwUser(Parcel in) {
        this.id = in.readLong();
        this.username = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.avatarUrl = in.readString();
        this.email = in.readString();
        this.nickname = in.readString();
        this.lastSeen = in.readLong();
        this.language = in.readString();
        this.timezone = in.readString();
        this.locale = in.readString();
        this.signature = in.readString();
        this.role = in.readInt();
        this.phone = in.readString();
        this.updated = in.readLong();
        this.description = in.readString();
        this.teamId = in.readLong();
        this.contactId = in.readLong();
        this.parentId = in.readLong();
        // A fresh list is created first because readStringList fills an existing list. groups is
        // therefore a non-null list after a Parcel read.
        this.groups = new ArrayList<String>();
        in.readStringList(this.groups);
    }
    //endregion

    //region METHODS >> Additional getters
    public String getSignature() {
        return this.signature;
    }

    /**
     * Reads columns start through start+18 in the fixed order below and returns start+19. With
     * start 0 it reads columns 0 to 18 and returns 19. groups and preferences are not set here.
     */
    public int loadFromCursor(Cursor c, int start) {
        this.id = c.getLong(start);
        this.username = c.getString(start + 1);
        this.firstName = c.getString(start + 2);
        this.lastName = c.getString(start + 3);
        this.avatarUrl = c.getString(start + 4);
        this.email = c.getString(start + 5);
        this.nickname = c.getString(start + 6);
        this.lastSeen = c.getLong(start + 7);
        this.language = c.getString(start + 8);
        this.timezone = c.getString(start + 9);
        this.locale = c.getString(start + 10);
        this.signature = c.getString(start + 11);
        this.role = c.getInt(start + 12);
        this.phone = c.getString(start + 13);
        this.updated = c.getLong(start + 14);
        this.description = c.getString(start + 15);
        this.teamId = c.getLong(start + 16);
        this.contactId = c.getLong(start + 17);
        this.parentId = c.getLong(start +  18);
        return start + 19;
    }

    /**
     * loadFromCursor can be overridden, so a subclass's version runs from this constructor before
     * the subclass's own constructor body.
     */
    public XwUser(Cursor c, int start) {
        loadFromCursor(c, start);
    }

    /**
     * Returns true only when the group list holds the lower-cased filter exactly, because entries
     * are compared as stored. A null group list gives false, and a null filter throws.
     */
    public boolean isMatch(String filters) {
        if(this.groups == null) {
           return false;
        }
        return this.groups.contains(filters.toLowerCase());
    }
    //endregion

    //region METHODS >> Setup
    public XwUser() {}
    //endregion
}
