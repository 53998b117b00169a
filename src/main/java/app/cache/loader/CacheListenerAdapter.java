/*
 * Gives every CacheListener callback an empty body, so a subclass overrides only the callbacks it
 * needs and the others are ignored.
 */
package app.cache.loader;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.app.cache.XwDeclaration;
import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;

import java.util.List;

/**
 * Abstract although it declares no abstract methods, so it can only be used through a subclass.
 */
public abstract class CacheListenerAdapter implements CacheListener {
    @Override
    public void onBackgroundLoaded(Bitmap bitmap) {}
    @Override
    public void onClientInfo(String storeUrl, String info) {}
    @Override
    public void onDeclaration(XwDeclaration declaration, String text, boolean refreshed) {}
    @Override
    public void onWikiItem(XwWikiItem item, boolean refreshed) {}
    @Override
    public void onInfoList(List<XwWikiItem> infoList, boolean refreshed) {}
}
