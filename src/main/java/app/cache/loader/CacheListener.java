/*
 * Callbacks through which the cache loaders and CacheManager hand declarations, wiki items, the
 * info list, client info and the background bitmap to the registered listener; refreshed tells a
 * stored result from one read after a server refresh.
 */
package app.cache.loader;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.app.cache.XwDeclaration;
import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;

import java.util.List;

public interface CacheListener {
    void onDeclaration(XwDeclaration declaration, String text, boolean refreshed);
    void onWikiItem(XwWikiItem item, boolean refreshed);
    void onInfoList(List<XwWikiItem> infoList, boolean refreshed);
    void onClientInfo(String storeUrl, String info);
    void onBackgroundLoaded(Bitmap bitmap);
}
