/*
 * Parcelable alias record holding an alias, a name and a type. Identity rests on the name alone,
 * compared without regard to case, and hashCode folds case the same way so both stay consistent.
 * The Parcel write order and read order must match: alias, name, type.
 */
package de.almelor.project.android.xworks.components.authentication.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

public class XwUserAlias implements IXwSqliteEntity {

    //region VARIABLES
    public String alias;
    public String name;
    public int type;
    //endregion

    //region METHODS >> Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these three values back in this same order.
        out.writeString(alias);
        out.writeString(name);
        out.writeInt(type);
    }

    public static final Parcelable.Creator<XwUserAlias> CREATOR = new Parcelable.Creator<XwUserAlias>() {
        public XwUserAlias createFromParcel(Parcel in) {
            return new XwUserAlias(in);
        }

        public XwUserAlias[] newArray(int size) {
            return new XwUserAlias[size];
        }
    };

    public XwUserAlias(Parcel in) {
        alias = in.readString();
        name = in.readString();
        type = in.readInt();
    }
    //endregion

    //region METHODS >> Overrides
    public boolean equals(Object obj) {
        // Two null names count as equal, while a null name on this side only and a non-null name
        // on the other gives false. Otherwise the names are compared ignoring case, so "Bob"
        // equals "BOB". The alias and type fields play no part.
        if(!(obj instanceof XwUserAlias)) {
            return false;
        }
        XwUserAlias other = (XwUserAlias) obj;
        if(this.name == null && other.name == null) {
            return true;
        }
        if(this.name == null) {
            return false;
        }
        return this.name.equalsIgnoreCase(other.name);
    }

    @Override
    public int hashCode() {
        if(this.name == null) {
            return 0;
        }
        // Builds a String-style hash over case-folded characters, so "Bob" and "BOB" hash alike,
        // matching equalsIgnoreCase. A null name hashes to 0.
        int h = 0;
        for(int i = 0; i < this.name.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.name.charAt(i)));
        }
        return h;
    }
    //endregion
}
