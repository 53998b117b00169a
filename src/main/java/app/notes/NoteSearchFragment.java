/*
 * Searches the signed-in user's locally stored notes by text and lists the matches, opening a
 * chosen match in a detail view built from the whole result list. runSearch starts a
 * NoteSearchTask on the serial executor; the task queries the widget table on a background thread
 * and passes the list to showResults only while the fragment is still added. The task holds the
 * fragment by weak reference, so once the fragment has been collected, or has no context, the
 * search yields an empty list.
 */
package app.notes;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.auth2.SessionManager;
import app.ui2.BaseDialogFragment;
import search.SearchFragment;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.notes.cache.XwWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoteSearchFragment extends SearchFragment<XwWidget> {
	public static NoteSearchFragment newInstance(boolean isTablet) {
		return newInstanceWithQuery(isTablet, null);
	}

	public static NoteSearchFragment newInstanceWithQuery(boolean isTablet, String query) {
		final NoteSearchFragment fragment = new NoteSearchFragment();
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putString(SearchFragment.ARG_QUERY, query);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The serial executor runs searches one at a time in start order, so results of an earlier
	 * query arrive before those of a later one.
	 */
	@Override
	public void runSearch(String query) {
		// searches with the fragment's current query
		new NoteSearchTask(this, query).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new JSONObject[0]);
	}

	@Override
	public void configureToolbar(Toolbar toolbar) {
		toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorDashboard));
	}

	@Override
	public void handleItemClick(List results, View view, XwWidget widget, int position) {
		hideKeyboard();

		// The results are copied into a new list for the detail fragment, and the ".search" suffix
		// keeps this back stack entry apart from the one opened from the note list.
		NoteDetailFragment fragment = NoteDetailFragment.newSearchInstance(isTablet, new ArrayList<>(results), widget, position);
		String backTag = fragment.getClass().getName() + ".search";
		String tag = fragment.getClass().getName();

		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.add(R.id.view_container_master, fragment, tag);
		ft.addToBackStack(backTag);
		ft.setReorderingAllowed(true);
		ft.commit();
	}

	/**
	 * Searches the local widget table for notes whose subject or body contains the query.
	 */
	public static class NoteSearchTask extends AsyncTask {
		/**
		 * A weak reference, so a pending search does not keep a closed fragment alive.
		 */
		public final WeakReference fragmentRef;
		public final String query;

		public NoteSearchTask(NoteSearchFragment fragment, String query) {
			this.query = query;
			fragmentRef = new WeakReference(fragment);
		}

		@Override
		public Object doInBackground(Object[] args) {
			return queryWidgets((JSONObject[]) args);
		}

		/**
		 * The query is wrapped in % on both sides for a contains match, e.g. "tax" becomes
		 * "%tax%"; any % or _ typed by the user also acts as a LIKE wildcard. Rows are limited to
		 * the current user and type 4, newest modified first.
		 */
		public List queryWidgets(JSONObject... params) {
			NoteSearchFragment fragment = (NoteSearchFragment) fragmentRef.get();
			List<XwWidget> list = new ArrayList<>();
			if(fragment == null || fragment.context == null) {
				return list;
			}
			String sql = "SELECT " +
				"tbl_widget._id, " +
				"tbl_widget.user_fk, " +
				"tbl_widget.type, " +
				"tbl_widget.folder_fk, " +
				"tbl_widget.subject, " +
				"tbl_widget.checksum, " +
				"tbl_widget.date_modified, " +
				"tbl_widget.changed, " +
				"tbl_widget.deleted, " +
				"tbl_widget.body, " +
				"tbl_widget.needs_reload, " +
				"tbl_widget.favorite, " +
				"tbl_widget.uuid FROM " +
				"tbl_widget WHERE " +
				"tbl_widget.user_fk = ? " +
				" AND tbl_widget.type = 4 AND (tbl_widget.subject LIKE ? OR tbl_widget.body LIKE ?) " +
				" ORDER BY date_modified DESC";
			Cursor cursor = SessionManager.getWritableDatabase().rawQuery(sql, new String[]{
				Long.toString(SessionManager.getCurrentUser().getId()),
				String.format("%%%s%%", this.query),
				String.format("%%%s%%", this.query)
			});
			// moveToFirst is false when no rows match, which leaves the list empty; the column
			// indexes follow the order of the SELECT.
			if(cursor != null && cursor.moveToFirst()) {
				do {
					XwWidget widget = new XwWidget(
						cursor.getLong(0),
						cursor.getLong(1),
						cursor.getLong(2),
						cursor.getLong(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getLong(6),
						cursor.getInt(7) == 1,    // changed, boolean
						cursor.getInt(8) == 1,    // deleted, boolean
						cursor.getString(9),    // body, string
						cursor.getInt(10) == 1,    // needs reload, boolean
						cursor.getInt(11) == 1,    // favorite, boolean
						cursor.getString(12));
					list.add(widget);
				} while(cursor.moveToNext());
			}
			if(cursor != null) {
				cursor.close();
			}

			return list;
		}

		@Override
		public void onPostExecute(Object object) {
			deliverResult((List) object);
		}

		/**
		 * Results are shown only while the fragment still exists and is added.
		 */
		public void deliverResult(List results) {
			super.onPostExecute(results);
			NoteSearchFragment fragment = (NoteSearchFragment) fragmentRef.get();
			if(fragment == null || !fragment.isAdded()) {
				return;
			}
			fragment.showResults(results, false, null);
		}
	}
}
