package app.news.loader;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.util.List;

/**
 * NewsCallback that ignores both events; listeners override only the one they need.
 */
public class SimpleImageListener implements NewsCallback {
	/**
	 * The empty body drops the event; a subclass that needs it must override.
	 */
	@Override
	public void onNewsList(List<XwNewsItem> items, boolean isRefresh) {
	}

	@Override
	public void onImage(XwNewsItem item, Bitmap bmp, ImageLoader.ImageKind kind, boolean failed) {
	}
}
