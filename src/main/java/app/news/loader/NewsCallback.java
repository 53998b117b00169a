/*
 * Receives the news lists and images that NewsLoader and ImageLoader deliver, with refresh and
 * failure flags.
 */
package app.news.loader;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.util.List;

public interface NewsCallback {
	void onNewsList(List<XwNewsItem> items, boolean isRefresh);

	void onImage(XwNewsItem item, Bitmap bmp, ImageLoader.ImageKind kind, boolean failed);
}
