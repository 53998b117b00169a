/*
 * Wraps one query string as a diffable, parcelable list item. Equality compares only the query.
 * The hash is constant, and every content comparison reports a change, so a diffing list treats
 * equal expressions as the same item but still rebinds them.
 */
package de.almelor.project.android.xworks.components.xmodular.search;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

public class XwSearchExpression implements IXwDiffableItem {
    public final String query;

    public XwSearchExpression(String s) {
        this.query = s;
    }

    /**
     * Restores the single query string written by writeToParcel.
     */
    public XwSearchExpression(Parcel in) {
        query = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        XwSearchExpression that = (XwSearchExpression) o;
        // Objects.equals lets two null queries compare equal.
        return Objects.equals(query, that.query);
    }

    /**
     * Always true, so any two expressions compare as changed in content, even when equal.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem other) {
        return true;
    }

    @Override
    public int hashCode() {
        // The constant hash keeps the equals/hashCode contract, because equal expressions always
        // share it; every instance therefore falls into the same hash bucket.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<XwSearchExpression> CREATOR = new Parcelable.Creator<XwSearchExpression>() {
        @Override
        public XwSearchExpression createFromParcel(Parcel in) {
            return new XwSearchExpression(in);
        }

        @Override
        public XwSearchExpression[] newArray(int size) {
            return new XwSearchExpression[size];
        }
    };
}
