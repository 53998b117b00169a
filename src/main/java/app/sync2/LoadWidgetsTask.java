/*
 * Loads the current user's widgets of one type in one folder from the local database on a
 * background thread. Rows come newest modification first, with the higher _id first on ties. A
 * folderId of -1 skips the query and yields an empty list, as does a query with no rows, so the
 * result is never null.
 */
package app.sync2;

import android.database.Cursor;

import de.almelor.project.android.xworks.components.notes.cache.XwWidget;

import java.util.ArrayList;
import java.util.List;

import app.auth2.SessionManager;

public abstract class LoadWidgetsTask extends android.os.AsyncTask<Void, Void, List<XwWidget>> {

    /**
     * -1 stands for no folder and skips the database entirely.
     */
    public final long folderId;
    /**
     * Matched against tbl_widget.type and bound as text via Integer.toString.
     */
    public final int type;

    public LoadWidgetsTask(long folderId, int type) {
        this.folderId = folderId;
        this.type = type;
    }

    @Override
    public List<XwWidget> doInBackground(Void ... voids) {
        List<XwWidget> widgets = new ArrayList<>();

        if (folderId != -1L) {
            // A current user must be set whenever a real folder is given, since its id is read
            // without a null check. Bound values follow the placeholders in the order user,
            // folder, type.
            Cursor cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_widget._id, tbl_widget.user_fk, tbl_widget.type, tbl_widget.folder_fk, tbl_widget.subject, tbl_widget.checksum, tbl_widget.date_modified, tbl_widget.changed, tbl_widget.deleted, tbl_widget.body, tbl_widget.needs_reload, tbl_widget.favorite, tbl_widget.uuid FROM tbl_widget WHERE tbl_widget.user_fk = ?  AND tbl_widget.folder_fk = ?  AND tbl_widget.type = ? ORDER BY date_modified DESC, _id DESC", new String[] { Long.toString(SessionManager.getCurrentUser().getId()), Long.toString(folderId), Integer.toString(type) });
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Arguments follow the column order of the SELECT, so adding or moving a
                    // column means shifting every index. Flags stored as 1 become true; any other
                    // value, including 0, becomes false.
                    XwWidget w = new XwWidget(
                        cursor.getLong(0),          // id
                        cursor.getLong(1),          // userId
                        cursor.getLong(2),          // widgetType
                        cursor.getLong(3),          // folderId
                        cursor.getString(4),        // subject
                        cursor.getString(5),        // checksum
                        cursor.getLong(6),          // dateModified
                        cursor.getInt(7) == 1,      // changed
                        cursor.getInt(8) == 1,      // deleted
                        cursor.getString(9),        // body
                        cursor.getInt(10) == 1,     // needsReload
                        cursor.getInt(11) == 1,     // isFavorite
                        cursor.getString(12)        // uuid
                    );
                    widgets.add(w);
                } while (cursor.moveToNext());
            }
            // Closed only after the loop has copied every row into widgets.
            if (cursor != null) cursor.close();
        }

        return widgets;
    }
}
