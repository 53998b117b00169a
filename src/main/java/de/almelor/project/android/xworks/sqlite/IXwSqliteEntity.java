/*
 * Marks SQLite entity types, which must also be Android Parcelables.
 */
package de.almelor.project.android.xworks.sqlite;

import android.os.Parcelable;

public interface IXwSqliteEntity extends Parcelable {
}
