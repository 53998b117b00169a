/*
 * Reports every database as not in a transaction and rejects every execSql call with
 * UnsupportedOperationException, whatever its arguments.
 */
package app.db

import androidx.sqlite.db.SupportSQLiteDatabase

object SqlStatements {
    fun isInTransaction(db: SupportSQLiteDatabase?): Boolean = false

    fun execSql(
        db: SupportSQLiteDatabase?,
        sql: String,
        bindArgs: Array<Any?>?
    ) {
        throw UnsupportedOperationException()
    }
}
