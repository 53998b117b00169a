/*
 * Loads the icon bitmap for a module into an ImageView as an AsyncTask. onPreExecute runs first on
 * the UI thread: it shows a template image and computes iconWidth and iconHeight. doInBackground
 * then picks a built-in drawable by module id, or reads a cached file named after the module's key
 * and category, or downloads the icon and writes it to that file. onPostExecute shows the result
 * with a fade-in. Context, module and view are held weakly, so every step checks that each one
 * still exists before using it.
 */
package app.modules2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.cache3.CacheStorage;

import api.request.ApiRequest;
import api.request.RequestManager;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * The iconWidth and iconHeight fields are written in onPreExecute and read later in
 * doInBackground, which relies on AsyncTask running those two steps in that order.
 */
public class ModuleIconLoader extends AsyncTask<Void, Integer, Bitmap> {

    /**
     * Symbolisierter Kontext (schwache Referenz)
     */
    public final WeakReference<Context> contextRef;

    /**
     * Symbolisiertes Modul (schwache Referenz)
     */
    public final WeakReference<XwModule> moduleRef;

    /**
     * Bild, welches die Bitmap empfängt (schwache Referenz)
     */
    public final WeakReference<ImageView> viewRef;

    /**
     * Modul-Item-Größen verwenden
     */
    public final boolean useModuleItemSize;

    /**
     * Berechnete Icon-Breite
     */
    public int iconWidth;

    /**
     * Berechnete Icon-Höhe
     */
    public int iconHeight;

    /**
     * Konstruktor
     */
    public ModuleIconLoader(XwModule module, Context context, ImageView imageView, boolean useModuleItemSize) {
        moduleRef = new WeakReference<>(module);
        contextRef = new WeakReference<>(context);
        viewRef = new WeakReference<>(imageView);
        this.useModuleItemSize = useModuleItemSize;
    }

    /**
     * Icon laden
     */
    @Override
    public Bitmap doInBackground(Void... unused) {
        // Symbolisiertes Modul schwach referenziert. Daher Objekt möglicherweise zerstört
        Context context = contextRef.get();
        XwModule module = moduleRef.get();

        // Either object may have been collected while the task waited to run. In that case no
        // bitmap is produced and showBitmap receives null.
        if (context == null || module == null) {
            return null;
        }

        Resources resources = context.getResources();

        Drawable drawable = null;
        // The long id is narrowed to int, so only ids in int range reach a case. Ids without a
        // case leave drawable null and fall through to the cache and download path.
        switch ((int) module.getId()) {
            case 0:
                drawable = resources.getDrawable(R.drawable.ic_module_home, context.getTheme());
                break;

            case 1:
                drawable = resources.getDrawable(R.drawable.ic_module_mailbox, context.getTheme());
                break;

            case 2:
                drawable = resources.getDrawable(R.drawable.ic_module_contacts, context.getTheme());
                break;

            case 3:
                drawable = resources.getDrawable(R.drawable.ic_module_dashboard, context.getTheme());
                break;

            case 4:
                drawable = resources.getDrawable(R.drawable.ic_module_calendar, context.getTheme());
                break;

            case 6:
                drawable = resources.getDrawable(R.drawable.ic_module_cloud, context.getTheme());
                break;

            case 15:
                drawable = resources.getDrawable(R.drawable.ic_module_tasks, context.getTheme());
                break;

            case 8:
                drawable = resources.getDrawable(R.drawable.ic_module_widgets, context.getTheme());
                break;

            case 101:
                drawable = resources.getDrawable(R.drawable.ic_module_backup, context.getTheme());
                break;

            // Ids -4, -3 and -1 pick a module-style drawable when item size or the alternate
            // layout is in use. Otherwise they return a tinted 32dp icon right away, which skips
            // the user check below.
            case -4:
                if((useModuleItemSize || MainActivityBase.useAlternateMaster)) {
                    drawable = resources.getDrawable(R.drawable.ic_module_new, context.getTheme());
                } else {
                    return tintDrawable(resources,
                                        resources.getDrawable(R.drawable.va_ic_email_black_32dp, context.getTheme()),
                                        R.color.colorTextPrimary,
                                        iconWidth,
                                        iconHeight);
                }
                break;

            case -3:
                if((useModuleItemSize || MainActivityBase.useAlternateMaster)) {
                    drawable = resources.getDrawable(R.drawable.ic_module_scan, context.getTheme());
                } else {
                    return tintDrawable(resources,
                                        resources.getDrawable(R.drawable.va_ic_scanner_black_32dp, context.getTheme()),
                                        R.color.colorTextPrimary, iconWidth, iconHeight);
                }
                break;

            case -1:
                if((useModuleItemSize || MainActivityBase.useAlternateMaster)) {
                    drawable = resources.getDrawable(R.drawable.ic_module_settings, context.getTheme());
                } else {
                    return tintDrawable(resources,
                                        resources.getDrawable(R.drawable.va_ic_settings_black_32dp, context.getTheme()),
                                        R.color.colorTextPrimary, iconWidth, iconHeight);
                }
                break;
        }

        // Brutale Abkürzung, falls der Anwender aus irgendeinem Grund verschwindet
        if(SessionManager.getCurrentUser() == null) return null;

        // Kunden-ID
        long customerId = SessionManager.getCurrentUser().getId();

        // A built-in drawable is only used once a user is logged in. If the session user is gone,
        // even an id like 0 yields null.
        if (drawable != null) {
            // Tinting is applied only for the alternate layout at icon size. With
            // useModuleItemSize true the drawable's own colours are kept. For id -4 with the
            // alternate layout and icon size, the module-style drawable is picked above and then
            // tinted here.
            if((!useModuleItemSize) && MainActivityBase.useAlternateMaster)
                return tintDrawable(resources,
                                    drawable,
                                    R.color.colorTextPrimary,
                                    iconWidth,
                                    iconHeight);
            else return drawableToBitmap(drawable);
        }

        // The cache lookup needs both key and category, because the file name is built as
        // key-category; key "abc" with category "x" gives "abc-x". Non-basic modules in the
        // alternate layout at icon size stop here, and showBitmap then shows no logo.
        if (module.getKey() != null && module.getCategory() != null) {
            if (!module.isBasicModule() && !useModuleItemSize && MainActivityBase.useAlternateMaster) {
                return null;
            }

            File cacheFile = CacheStorage.getScaledCacheFile(
                    context,
                    customerId,
                    "module",
                    String.format("%s-%s", module.getKey(), module.getCategory()),
                    null,
                    false);

            // An empty cache file counts as missing and triggers a new download.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            }
        }

        // Download des Icons
        ApiRequest apiRequest = ApiRequest.moduleIconRequest(module.getKey());
        RequestManager requestManager = new RequestManager(context);
        // A null result means nothing usable came back, and the task returns null so the template
        // stays.
        byte[] data = requestManager.executeWithMode(apiRequest, 1);

        if (data != null) {
            try {
                // The same key-category name as the lookup, so the next run finds this file.
                File cacheFile = CacheStorage.getScaledCacheFile(
                        context,
                        customerId,
                        "module",
                        String.format("%s-%s", module.getKey(), module.getCategory()),
                        null,
                        false);
                // A write failure only loses the cached copy: it is caught, and the downloaded
                // bytes are still decoded below.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                out.write(data);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // Ignore fallthrough
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return null;
    }

    public final Bitmap tintDrawable(Resources resources, Drawable drawable, int color, int width, int height) {
        // Converts the drawable with drawableToBitmap and then recolours it.
        return tintBitmap(resources, drawableToBitmap(drawable), color, width, height);
    }

    public final Bitmap drawableToBitmap(Drawable drawable) {
        // Vector drawables have no backing bitmap, so they are drawn at intrinsic size. The bounds
        // leave 8 px on the left and top and 16 px on the right and bottom; a 96 px wide drawable
        // is drawn from x 8 to 80.
        if (drawable instanceof VectorDrawable) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                                    drawable.getIntrinsicHeight(),
                                                    Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(8, 8, (canvas.getWidth() - 16), (canvas.getHeight() - 16));
                drawable.draw(canvas);
                return bitmap;
            } catch (OutOfMemoryError e) {
                // Drawable ggf. fehlerhaft
                return null;
            }
        } else {
            // Any drawable that is not a VectorDrawable must be a BitmapDrawable, or this cast
            // throws ClassCastException.
            return ((BitmapDrawable) drawable).getBitmap();
        }
    }

    public final Bitmap tintBitmap(Resources resources, Bitmap source, int color, int width, int height) {
        Paint paint = new Paint();
        // With SRC_IN every drawn pixel takes the resource colour while keeping the source's
        // alpha. Transparent areas stay transparent and the shape becomes a single colour.
        paint.setColorFilter(new PorterDuffColorFilter(resources.getColor(color), PorterDuff.Mode.SRC_IN));

        // The tinted copy has the source bitmap's dimensions; the width and height arguments don't
        // change it.
        Bitmap tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(tinted);
        // With no canvas density, the bitmap is drawn pixel for pixel without density scaling.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(source, 0f, 0f, paint);

        return tinted;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        ImageView imageView = viewRef.get();
        XwModule module = moduleRef.get();
        if(imageView!=null && module!=null) {
            // The tag holds the category of the icon last shown. When it matches, the view keeps
            // its current icon instead of flashing the template. The exception is caught and
            // logged so a failed resource load doesn't stop the task.
            if (imageView.getTag() == null || !imageView.getTag().equals(module.getCategory()))
                try {
                    imageView.setImageResource(R.drawable.ic_module_template);
                }catch (RuntimeException e)
                { e.printStackTrace(); }
        }

        Context context = contextRef.get();
        if (context != null) {
            Resources resources = context.getResources();
            // getDimension already returns pixels, and the result is scaled again by half the
            // density. A 32dp size at density 3 gives 96 px × 1.5 = 144 px.
            float scale = resources.getDisplayMetrics().density * 0.5f;
            iconWidth = (int) (resources.getDimension(useModuleItemSize ? R.dimen.moduleItemSizeDefault : R.dimen.iconSizeDefault) * scale);
            iconHeight = (int) (resources.getDimension(useModuleItemSize ? R.dimen.moduleItemSizeDefault : R.dimen.iconSizeDefault) * scale);
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    public void showBitmap(Bitmap bitmap) {
        // showBitmap can be called directly as well as from onPostExecute, so the superclass hook
        // is reached either way.
        super.onPostExecute(bitmap);

        ImageView imageView = viewRef.get();
        XwModule module = moduleRef.get();
        if (bitmap != null && imageView != null && module != null) {
            imageView.setImageBitmap(bitmap);

            // The fade-in runs only when the tag differs, that is, when the icon changes category.
            // Reloading the same category replaces the bitmap without animating.
            if (imageView.getTag() == null || !imageView.getTag().equals(module.getCategory())) {
                Animation fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                fadeInAnimation.setDuration(500);
                imageView.setAnimation(fadeInAnimation);
            }

            imageView.setTag(module.getCategory());
        } else if (imageView != null) {
            // Without a bitmap, the alternate layout at icon size clears non-basic module images.
            // Every other case falls back to the template icon.
            if(module != null && (!module.isBasicModule()) && (!useModuleItemSize) && MainActivityBase.useAlternateMaster)
                imageView.setImageDrawable(null); // Ohne Logo
            else
                imageView.setImageResource(R.drawable.ic_module_template);
        }
    }
}
