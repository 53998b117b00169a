// Stand-in for SQLCipher's net.sqlcipher.Cursor (native code is Android-only): the type that
// net.sqlcipher.database.SQLiteDatabase queries return; it adds nothing to android.database.Cursor,
// so it can go wherever the app passes an android cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
