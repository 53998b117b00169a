/*
 * Applies the module settings from a server response and refreshes the module's stored news. In
 * the background, fetchFeeds saves the settings JSON as the module's style, loads each listed feed
 * through FeedLoader, saves the items under the module key, and deletes the module's other stored
 * items. Afterwards, reloadNews has the loader reread the database with the refresh flag set, so
 * the listener gets the list from storage rather than the fetched items.
 */
package app.news.loader;

import android.database.DatabaseUtils;
import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.feed.parser.FeedLoader;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItemTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsSyncTask extends AsyncTask<JSONObject, Integer, List<XwNewsItem>> {
	public final WeakReference<NewsLoader> loaderRef;

	public SettingsSyncTask(NewsLoader loader) {
		this.loaderRef = new WeakReference<>(loader);

	}

	@Override
	public List<XwNewsItem> doInBackground(JSONObject... values) {
		return fetchFeeds(values);
	}
	public List<XwNewsItem> fetchFeeds(JSONObject... values) {
		XwUser sessionUser = SessionManager.getCurrentUser();
		JSONObject result = null;
		// Only the first JSONObject is used.
		if (values != null && values.length > 0) {
			result = values[0];
		}
		NewsLoader loader = loaderRef.get();
		// A missing response, loader, context or user returns null; reloadNews still triggers a
		// reload if the loader exists.
		if (result != null && loader != null && loader.getContext() != null && sessionUser != null) {
			ModuleTable mt = new ModuleTable();
			XwNewsItemTable nit = new XwNewsItemTable();
			XwModule module = loader.getModule();
			List<XwNewsItem> items = new ArrayList<>();
			// A missing or null "settings" entry returns an empty list without touching the
			// database.
			if (!result.isNull("settings")) {
				SQLiteDatabase db = SessionManager.getWritableDatabase();
				try {
					JSONObject settings = result.getJSONObject("settings");
					module.setStyleJson(settings.toString());
					mt.saveConfig(loader.getContext(), db, module);
					// Defaults to 25 when the setting is absent.
					int count = settings.optInt("count", 25);
					JSONArray jsonFeeds = null;
					if (!settings.isNull("feeds")) {
						jsonFeeds = settings.getJSONArray("feeds");
					}
					int lenFeeds = jsonFeeds == null ? 0 : jsonFeeds.length();
					String[] feeds = new String[lenFeeds];
					for (int i = 0; i < lenFeeds; i ++) {
						feeds[i] = jsonFeeds.getString(i);
					}
					// With a count of 25 and 3 feeds, integer division gives 8 per feed, so at
					// most 24 items are loaded in all; with no feeds the loop never runs, so there
					// is no division by zero.
					for (int i = 0; i < lenFeeds; i ++) {
						String feedLink = feeds[i];
						// The per-feed limit is count divided by the number of feeds.
						items.addAll(FeedLoader.loadFeed(feedLink, count / lenFeeds, loader.getContext()).getItems());
					}
					// store the items and remove every other item of this module
					StringBuilder indexes = new StringBuilder();
					String prefix = "";
					for (XwNewsItem item : items) {
						item.setModuleFk(module.getKey());
						nit.save(item);
						// Each id is quoted by sqlEscapeString and joined with commas into a list
						// for deleteOthers.
						indexes.append(prefix).append(DatabaseUtils.sqlEscapeString(String.valueOf(item.getItemId())));
						prefix = ",";
					}
					nit.deleteOthers(indexes.toString(), module.getKey());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return items;
		}
		return null;
	}

	@Override
	public void onPostExecute(List<XwNewsItem> result) {
		reloadNews(result);
	}
	/**
	 * The result is not used; the list is always reread from the database.
	 */
	public void reloadNews(List<XwNewsItem> result) {
		super.onPostExecute(result);
		NewsLoader loader = loaderRef.get();
		if (loader != null) {
			loader.loadFromDatabase(true);
		}
	}
}
