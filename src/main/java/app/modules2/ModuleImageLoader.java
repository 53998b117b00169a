/*
 * Loads a module's wallpaper image as an AsyncTask and caches it per user. The file is named after
 * the module's key and category, or, when they are missing, after the hash of a fallback key.
 * doInBackground first tries the cache file and otherwise downloads the image and writes the bytes
 * back. showBitmap then sets the image, fading it in when the view's tag shows a different image,
 * and falls back to a placeholder resource on failure.
 */
package app.modules2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import app.auth2.SessionManager;
import app.cache3.CacheStorage;

import api.request.ApiRequest;
import api.request.RequestManager;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Lädt Bild eines Moduls herunter und legt es im Cache ab.
 * Optional geht das auch mit einem Fallback-Key, falls kein Modul vorhanden ist.
 */
public class ModuleImageLoader
    extends     AsyncTask<Void, Integer, Bitmap>
{

    /**
     * Symbolisiertes Modul (schwache Referenz)
     */
    public final WeakReference<XwModule> moduleRef;

    /**
     * Kontext (schwache Referenz)
     */
    public final WeakReference<Context> contextRef;

    /**
     * Ziel-Bild-View (schwache Referenz)
     */
    public final WeakReference<ImageView> viewRef;

    /**
     * Ressourcen-ID Bild-Platzhalter
     */
    public final int placeholderRes;

    /**
     * Alternativschlüssel
     */
    public final String fallbackKey;

    /**
     * Konstruktor
     */
    public ModuleImageLoader(XwModule module,
                             Context context,
                             ImageView imageView,
                             int placeholderRes,
                             String fallbackKey) {
        moduleRef = new WeakReference<>(module);
        contextRef = new WeakReference<>(context);
        viewRef = new WeakReference<>(imageView);
        this.placeholderRes = placeholderRes;
        this.fallbackKey = fallbackKey;
    }

    /**
     * Moduldatei herunterladen
     */
    @Override
    public Bitmap doInBackground(Void... unused) {
        // Symbolisiertes Modul schwach referenziert. Daher Objekt möglicherweise zerstört
        Context context = contextRef.get();
        XwModule module = moduleRef.get();

        // The task needs either a module with both key and category or a fallback key, plus a
        // logged-in user. Otherwise it yields null and the placeholder is shown.
        if (((module == null || module.getKey()==null || module.getCategory()==null) && fallbackKey==null)
                || SessionManager.getCurrentUser()==null) return null;

        long customerId = SessionManager.getCurrentUser().getId();

        // Datei ggf. aus dem Cache laden
        File cacheFile = CacheStorage.getScaledCacheFile(
                context,
                customerId,
                "module",
                buildFileKey(module, fallbackKey),
                null,
                false);

        // The cache is keyed by customer id as well, so different users keep separate files. Empty
        // files are treated as missing.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        }

        // Datei herunterladen
        ApiRequest apiRequest = ApiRequest.moduleWallpaperRequest(module==null ? null : module.getKey(), fallbackKey);
        RequestManager requestManager = new RequestManager(context);
        byte[] data = requestManager.executeWithMode(apiRequest, 1);

        // Datei ggf. speichern
        if (data != null) {
            try {
                // Writes to the same file that was checked above. Any failure is swallowed and the
                // downloaded bytes are still decoded and shown.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                out.write(data);
                out.flush();
                out.close();
            } catch (Throwable e) {
                // Ignore fallthrough
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return null;
    }

    /**
     * Module key and category win when both are set; otherwise the decimal hash of the fallback
     * key is used. The fallback "abc" gives "96354", and a module lacking its category falls back
     * the same way. The fallback key must be non-null on that path.
     */
    public final String buildFileKey(XwModule module, String fallbackKey) {
        return (
                (module != null && module.getKey()!=null && module.getCategory()!=null) ?
                String.format("%s-%s", module.getKey(), module.getCategory()) :
                String.format("%d",fallbackKey.hashCode())
        );
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        View imageView = viewRef.get();
        XwModule module = moduleRef.get();

        if(imageView!=null && module!=null) {
            if (imageView.getTag() == null || !imageView.getTag().equals(module.getCategory())) {
                // Kein Platzhalter während des Ladens
            }
        } else if(imageView!=null && fallbackKey!=null) {
            if (imageView.getTag() == null || !imageView.getTag().equals(
                    String.valueOf(fallbackKey.hashCode())
                    )) {
                // Kein Platzhalter während des Ladens
            }

        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    public void showBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        ImageView imageView = viewRef.get();
        XwModule module = moduleRef.get();
        // A null bitmap or a missing view skips this branch. The placeholder below is used only
        // when the view still exists.
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);

            // The tag records what is shown, the category or the fallback hash, so a later load of
            // the same image doesn't fade in again.
            if(module!=null) {
                if (imageView.getTag() == null || !imageView.getTag().equals(module.getCategory())) {
                    Animation fadeInAnimation = new AlphaAnimation(0, 1);
                    fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                    fadeInAnimation.setDuration(500);
                    imageView.setAnimation(fadeInAnimation);
                }
                imageView.setTag(module.getCategory());
            } else if (fallbackKey!=null) {
                if(
                        (imageView.getTag() == null)
                        ||
                        (!imageView.getTag().equals(String.valueOf(fallbackKey.hashCode())))
                )
                {
                    Animation fadeInAnimation = new AlphaAnimation(0, 1);
                    fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                    fadeInAnimation.setDuration(500);
                    imageView.setAnimation(fadeInAnimation);
                }
                // The tag is the same hash string that buildFileKey uses for the cache file name
                // on the fallback path.
                imageView.setTag(
                        String.valueOf(fallbackKey.hashCode())
                );
            }


        } else if (imageView != null) {
            // Reached when loading failed or returned no bitmap while the view is still alive.
            imageView.setImageResource(placeholderRes);
        }
    }
}
