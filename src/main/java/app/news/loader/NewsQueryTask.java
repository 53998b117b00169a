/*
 * Reads a module's stored news on a background thread and hands it to the loader. The query
 * returns at most settings.getEndIndex() rows, newest first, and maps each row column by column
 * into an XwNewsItem. AsyncTask then calls onPostExecute on the main thread, and deliverResult
 * passes the list with the refresh flag to NewsLoader.deliverNews.
 */
package app.news.loader;

import android.database.Cursor;
import android.os.AsyncTask;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import app.core.Paginator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class NewsQueryTask extends AsyncTask<Void, Integer, List<XwNewsItem>> {

	/**
	 * Held weakly, so a finished query for a loader that has been collected delivers nothing.
	 */
	public final WeakReference<NewsLoader> loaderRef;
	/**
	 * False for the initial cached load and true for the reload after a settings sync.
	 */
	public final boolean refresh;

	public NewsQueryTask(NewsLoader loader, boolean refresh) {
		loaderRef = new WeakReference<>(loader);
		this.refresh = refresh;
	}

	@Override
	public List<XwNewsItem> doInBackground(Void... voids) {
		return queryNews(voids);
	}

	public List<XwNewsItem> queryNews(Void... voids) {
		XwUser sessionUser = SessionManager.getCurrentUser();
		NewsLoader loader = loaderRef.get();
		// Without a loader or session user, the method returns null, which deliverResult turns
		// into an empty list.
		if (loader != null && sessionUser != null) {
			List<XwNewsItem> items = new ArrayList<>();
			try {
				Paginator settings = loader.getSettings();
				XwModule module = loader.getModule();
				SQLiteDatabase db = SessionManager.getReadableDatabase();
				String query = "SELECT " +
					"n._id, " +
					"n.name, " +
					"n.description, " +
					"n.content, " +
					"n.link, " +
					"n.image_ref, " +
					"n.date_published, " +
					"n.provider_id, " +
					"n.provider_name, " +
					"n.provider_link, " +
					"n.provider_avatar_link, " +
					"n.type, " +
					"n.module_fk " +
					"FROM tbl_news n " +
					"WHERE n.module_fk = ? " +
						"ORDER BY n.date_published DESC " +
						"LIMIT 0,?";
				// "LIMIT 0,?" means offset 0 with endIndex rows, so an endIndex of 20 yields the
				// 20 newest items; the limit is bound as a string.
				Cursor c = db.rawQuery(query, new String[] {
					module.getKey(),
					String.valueOf(settings.getEndIndex())
				});
				// moveToFirst is false on an empty result, so the list stays empty.
				if (c != null && c.moveToFirst()) {
					do {
						XwNewsItem item = new XwNewsItem();
						item.setItemId(c.getString(0));
						item.setName(c.getString(1));
						item.setDescription(c.getString(2));
                        item.setContent(c.getString(3));
                        item.setLink(c.getString(4));
						item.setImageRef(c.getString(5));
						// date_published is read as epoch milliseconds.
						item.setDatePublished(new Date(c.getLong(6)));
						item.setProviderId(c.getString(7));
						item.setProviderName(c.getString(8));
						item.setProviderLink(c.getString(9));
						item.setProviderAvatarLink(c.getString(10));
						item.setType(c.getString(11));
						item.setModuleFk(c.getString(12));
						items.add(item);
					} while (c.moveToNext());
				}
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return items;
		}
		return null;
	}

	@Override
	public void onPostExecute(List<XwNewsItem> result) {
		deliverResult(result);
	}

	public void deliverResult(List<XwNewsItem> result) {
		super.onPostExecute(result);
		NewsLoader loader = loaderRef.get();
		if (loader != null) {
			// Whenever the loader is still present, the listener gets a non-null list.
			if (result == null) {
				result = new ArrayList<>();
			}
			loader.deliverNews(result, refresh);
		}
	}
}
