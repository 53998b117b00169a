/*
 * Coordinates news loading for one module. start stores the module and paginator, shows the news
 * already stored in the database, and then requests the module's settings from the server. A
 * response with request code 225 starts SettingsSyncTask, which refreshes the stored items and
 * then calls loadFromDatabase(true). Images load separately through loadImage. The tasks hold this
 * loader weakly and read the module and settings from it, so start must run before any of them.
 */
package app.news.loader;

import android.content.Context;
import android.os.AsyncTask;

import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;

import app.core.Paginator;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.util.List;

import org.json.JSONObject;

public class NewsLoader extends ApiOperation {

	public NewsCallback listener;
	public Paginator settings;
	public XwModule module;

	public NewsLoader(Context context) {
		super(context);
	}

	/**
	 * Runs the query on the thread pool; isRefresh is passed through unchanged to onNewsList.
	 */
	public void loadFromDatabase(boolean isRefresh) {
		NewsQueryTask qt = new NewsQueryTask(NewsLoader.this, isRefresh);
		qt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void start(XwModule module, Paginator settings) {
		this.module = module;
		this.settings = settings;
		// show cached news first, then request fresh settings from the server
		loadFromDatabase(false);
		ApiRequest2.newBuilder(context)
			.getModuleSettings(module.getKey())
			.withJsonListener(this)
			.withResultListener(this)
			.withDefaultToken()
			.build()
			.executeAsync();
	}

	@Override
	public void onResponse(int requestCode, String url, JSONObject result) {
		// Other request codes are ignored.
		if (requestCode == 225) {
			SettingsSyncTask qt = new SettingsSyncTask(NewsLoader.this);
			qt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}

	@Override
	public void onResult(int requestCode, String url, ApiCallback result) {
	}

	public void loadImage(XwNewsItem item, ImageLoader.ImageKind kind) {
		ImageLoader ik = new ImageLoader(NewsLoader.this, item, kind);
		submitTask(ik);
	}

	public Paginator getSettings() {
		return settings;
	}

	public XwModule getModule() {
		return module;
	}

	/**
	 * With no listener set, the list is dropped.
	 */
	public void deliverNews(List<XwNewsItem> items, boolean isRefresh) {
		if (listener != null) {
			listener.onNewsList(items, isRefresh);
		}
	}

	public void setListener(NewsCallback listener) {
		this.listener = listener;
	}

	public NewsCallback getListener() {
		return listener;
	}
}
