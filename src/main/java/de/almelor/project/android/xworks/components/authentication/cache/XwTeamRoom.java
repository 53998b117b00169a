/*
 * Adds a user id and a display name to a user record. Both extra values are loaded from the cursor
 * columns that follow the parent's columns and are parcelled after the parent's fields. toUser
 * looks up the linked user through UserTable, using the session's readable database.
 */
package de.almelor.project.android.xworks.components.authentication.cache;

import android.os.Parcel;
import android.os.Parcelable;

import app.cache.UserTable;

import net.sqlcipher.Cursor;

import app.auth2.SessionManager;

public class XwTeamRoom extends XwUser {

    //region VARIABLES
    public long userId;
    public String displayName;
    //endregion

    //region METHODS >> Setup
    public XwTeamRoom(Cursor dbCursor, int columnStart) {
        super(dbCursor, columnStart);
    }
    //endregion

    //region METHODS >> Getters
    public long getUserId() {
        return userId;
    }

    /**
     * Returns the stored displayName field and not the first and last name combination that the
     * parent builds.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }
    //endregion

    //region METHODS >> Overrides
    @Override
    public int hashCode() {
        // Uses the user hash, so it stays consistent with the inherited equality.
        return super.hashCode();
    }
    //endregion

    //region METHOD >> Parcelable
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parent fields are written first and then userId and displayName. The Parcel constructor
        // reads them back in the same order.
        super.writeToParcel(out, flags);
        out.writeLong(userId);
        out.writeString(displayName);
    }

    public static final Parcelable.Creator<XwTeamRoom> CREATOR = new Parcelable.Creator<XwTeamRoom>() {
        public XwTeamRoom createFromParcel(Parcel in) {
            return new XwTeamRoom(in);
        }

        public XwTeamRoom[] newArray(int size) {
            return new XwTeamRoom[size];
        }
    };

    public XwTeamRoom(Parcel in) {
        super(in);
        this.userId = in.readLong();
        this.displayName = in.readString();
    }

    @Override
    public int loadFromCursor(Cursor dbCursor, int columnStart) {
        // The parent returns the index after its 19 columns, and the next three columns fill id,
        // userId and displayName. The id read here replaces the id the parent read. With
        // columnStart 0 this reads columns 19, 20 and 21 and returns 22.
        int pos = super.loadFromCursor(dbCursor, columnStart);
        id = dbCursor.getLong(pos);
        userId = dbCursor.getLong(pos + 1);
        displayName = dbCursor.getString(pos + 2);
        return pos + 3;
    }

    /**
     * Builds a new UserTable on each call and returns whatever getUserById yields for userId.
     */
    public XwUser toUser() {
        UserTable table = new UserTable();
        return table.getUserById(SessionManager.getReadableDatabase(), this.userId);
    }

    //endregion
}
