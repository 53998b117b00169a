/*
 * Shows a news item's provider avatar in an ImageView. It first reads a disk cache file keyed by
 * the MD5 hex of the avatar link; if that is missing, it downloads the image, recompresses it to
 * JPEG and writes the cache. Bitmaps reach the view through publishProgress, so onProgressUpdate
 * sets them on the UI thread and fades in only the freshly downloaded ones. If there is no link,
 * or the downloaded bytes don't decode, the module icon loader takes over the view and false is
 * returned, which is what onPostExecute checks. The context and the view are held weakly and read
 * again at each step.
 */
package app.image.loader;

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
import app.modules2.ModuleIconLoader;

import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fetches a remote avatar (or service-logo fallback) into an ImageView on a
 * background thread, with disk caching. If the module icon is used as the
 * fallback, the parent view's background is cleared.
 */
public class AvatarLoadTask extends AsyncTask<Void, Bitmap, Boolean> {

    // Holds a weak reference to avoid holding a strong reference to the view
    public WeakReference<ImageView> viewRef;

    // Holds a weak reference to avoid holding a strong reference to the activity/fragment context
    public WeakReference<Context> contextRef;

    public int slot;
    public XwNewsItem newsItem;
    /**
     * Set once the cache file is chosen, before decoding, so it stays true even if the read fails;
     * onProgressUpdate uses it to skip the fade-in.
     */
    public boolean cached;

    public AvatarLoadTask(Context contextRef, ImageView viewRef, int slot, XwNewsItem newsItem) {
        this.contextRef = new WeakReference<Context>(contextRef);
        this.slot = slot;
        this.viewRef = new WeakReference<ImageView>(viewRef);
        this.newsItem = newsItem;
        this.cached = false;
    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Clearing the image first keeps a previous bitmap from showing while this load runs.
        ImageView attachedImageView = this.viewRef.get();

        attachedImageView.setImageBitmap(null);
    }


    @Override
    public Boolean doInBackground(Void... params) {
        ImageView attachedImageView = this.viewRef.get();
        Context context = this.contextRef.get();

        // true means the task has nothing more to do, so onPostExecute leaves the parent view
        // unchanged.
        if (context == null || attachedImageView == null)
            return true;

        Bitmap imageBitmap = null;
        String remoteUri = newsItem.getProviderAvatarLink();
        if (remoteUri == null) {
            // Try service logos

            ModuleTable module = new ModuleTable();

            XwModule moduleSettings = module.findModule(SessionManager.getReadableDatabase(), newsItem.getModuleFk(),
                    SessionManager.getCurrentUser().getId());

            // The icon loader fills the view itself; returning false tells onPostExecute to make
            // the parent's background transparent.
            new ModuleIconLoader(moduleSettings, context, attachedImageView, true);

            return false;
        }

        // The cache key is the MD5 hex of the link, or the link itself if hashing fails
        String cacheKey = remoteUri;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(remoteUri.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(2 * digest.length);
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
            // 16-byte digest becomes a 32-character key.
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            cacheKey = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }

        String fileName = cacheKey.substring(cacheKey.lastIndexOf('/') + 1);

        File localImageFile = CacheStorage.getCacheFile(context, 0, cacheKey, fileName, null);
        // On a cache hit the file is decoded and the stream is closed in finally. Every error here
        // is swallowed, which leaves the view empty and still returns true.
        if (localImageFile != null && localImageFile.exists()) {
            try {
                cached = true;
                FileInputStream fis = new FileInputStream(localImageFile);
                try {
                    imageBitmap = BitmapFactory.decodeStream(fis);
                } finally {
                    fis.close();
                }
                publishProgress(imageBitmap);
            } catch (FileNotFoundException ex) {
                // File not found
            } catch (Throwable tr) {
            }
        } else {
            try {
                URL url = new URL(remoteUri);
                URLConnection connection = url.openConnection();
                connection.setDoInput(true);
                InputStream is = new BufferedInputStream(connection.getInputStream());
                // The whole response is read into memory in 2048-byte chunks, and the output
                // buffer grows as needed.
                ByteArrayOutputStream resizableBuffer = new ByteArrayOutputStream(2048);
                byte[] buffer = new byte[2048];
                int read = 0;
                while ((read = is.read(buffer)) != -1) {
                    resizableBuffer.write(buffer, 0, read);
                }
                is.close();
                byte[] resultedBytes = resizableBuffer.toByteArray();

                imageBitmap =
                        BitmapFactory.decodeByteArray(resultedBytes, 0, resultedBytes.length);

                if (imageBitmap != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // The image is recompressed at JPEG quality 33 and those bytes are decoded
                    // again, so the view shows exactly what gets written to the cache.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 33, output);
                    byte[] data = output.toByteArray();
                    imageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    publishProgress(imageBitmap);

                    if (localImageFile != null) {
                        FileOutputStream fos = new FileOutputStream(localImageFile);
                        fos.write(data);
                        fos.flush();
                        fos.close();

                        // After the JPEG bytes are written, CacheStorage also gets a prefixed copy
                        // under the same key and name.
                        CacheStorage.copyToCacheWithPrefix(context, localImageFile, 0, cacheKey, fileName);
                    }
                } else {
                    // Bytes that don't decode as an image take the same module-icon fallback as a
                    // missing link.
                    ModuleTable module = new ModuleTable();

                    XwModule moduleSettings = module.findModule(SessionManager.getReadableDatabase(), newsItem.getModuleFk(),
                            SessionManager.getCurrentUser().getId());

                    new ModuleIconLoader(moduleSettings, context, attachedImageView, true);

                    return false;
                }
            } catch (MalformedURLException ex) {
                // A bad URL or an I/O error cancels the task; AsyncTask then calls onCancelled
                // instead of onPostExecute, so the parent background is left alone.
                cancel(true);
            } catch (IOException ex) {
                cancel(true);
            }
        }

        return true;
    }

    @Override
    public void onProgressUpdate(Bitmap... values) {
        super.onProgressUpdate(values);

        ImageView attachedImageView = this.viewRef.get();

        // This skips empty calls and a collected view; a null bitmap from a failed decode just
        // clears the image.
        if (values != null && values.length > 0 && attachedImageView != null) {
            this.viewRef.get().setImageBitmap(values[0]);

            if (!cached) {
                // The fade runs from fully transparent to opaque over 1000 ms with deceleration,
                // and only for images that were downloaded rather than read from the cache.
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(1000);
                attachedImageView.setAnimation(animation);
            }
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Only the false result from the module-icon fallback goes past this point.
        if (result)
            return;

        Context context = this.contextRef.get();

        ImageView attachedImageView = this.viewRef.get();

        if (attachedImageView != null && context != null && attachedImageView.getParent() != null)
            ((View) attachedImageView.getParent()).setBackgroundColor(
                    context.getResources().getColor(android.R.color.transparent));

    }


}
