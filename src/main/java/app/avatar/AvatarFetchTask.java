/*
 * Loads the signed-in user's avatar and reports it through the loader's callback. It reads a
 * per-user cache file first. If that file is missing or empty, it fetches the primary contact
 * synchronously and takes the image from an address URL, a base64 string, or the contact's image
 * data. It re-encodes the image as JPEG, writes it to the cache and decodes it for display. Every
 * path past the initial guard ends by posting one notify call to the loader's main-looper handler,
 * and failures deliver the bundled placeholder drawable with an error code.
 */
package app.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import androidx.core.content.res.ResourcesCompat;

import api.request.ApiRequest2;

import app.cache3.CacheStorage;

import app.auth2.SessionManager;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class AvatarFetchTask implements Callable<Void> {

    /**
     * Held weakly, so a pending task does not keep the loader reachable once nothing else
     * references it.
     */
    public final WeakReference<AvatarLoader> loaderRef;

    public AvatarFetchTask(AvatarLoader loader) {
        this.loaderRef = new WeakReference<>(loader);
    }

    @Override
    public Void call() {
        final XwUser u = SessionManager.getCurrentUser();
        final AvatarLoader loader = loaderRef.get();
        // Returns without posting anything, so the callback gets no notification when there is no
        // user, loader or context.
        if (u == null || loader == null || loader.getContext() == null) return null;

        // This default stays unless the response supplies an error code, or a contact was found
        // and handled, which clears it.
        String error = "E_UNKNOWN_ERROR";
        try {
            // The upload task builds the same path with identical arguments, so an upload or
            // delete changes what this task reads next.
            File cacheFile = CacheStorage.getScaledCacheFile(loader.getContext(), u.getId(), "avatar", u.getId() + ".jpg", "checksum", false);

            // A zero-length file counts as absent and leads to a fresh API request.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                Bitmap avatarBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                // The cached bytes could not be decoded, so the placeholder is reported and the
                // file is deleted; the next call then refetches.
                if (avatarBitmap == null) {
                    BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(loader.getContext().getResources(), R.drawable.img_avatar, loader.getContext().getTheme());
                    avatarBitmap = drawable == null ? null : drawable.getBitmap();
                    //noinspection ResultOfMethodCallIgnored
                    cacheFile.delete();
                }
                final Bitmap finalAvatarBitmap = avatarBitmap;
                loader.getMainHandler().post(() -> notifyLoaded(loader, finalAvatarBitmap));
                return null;
            }

            Object response =  ApiRequest2.newBuilder(loader.getContext())
                    .getPrimaryContact()
                    .enableLogging()
                    .withDefaultToken()
                    .build()
                    .executeSync();

            if (response instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) response;
                // The error branch needs both a non-success state and an error object. For
                // example, {"state":"failed"} with no error field falls through to the contact
                // parsing below.
                if (!jsonObject.optString("state").equalsIgnoreCase("success") && !jsonObject.isNull("error")) {
                    JSONObject jError = jsonObject.getJSONObject("error");
                    if(!jError.isNull("code")){
                        error = jError.getString("code");
                    }
                } else {
                    if (!jsonObject.isNull("contact")) {
                        JSONObject jContact = jsonObject.getJSONObject("contact");

                        byte[] avatar;
                        if(!jContact.isNull("address")) {
                            String imageUrl = jContact.getJSONObject("address").getString("imageUrl");
                            // Values that do not start with "http" are treated as base64 image
                            // content rather than a URL.
                            String source = imageUrl.startsWith("http") ? null : imageUrl;

                            if (source != null) {
                                avatar = decodeBase64Jpeg(source);
                            } else {
                                avatar = downloadJpeg(new URL(!imageUrl.startsWith("https://") ? imageUrl.replaceFirst("http://", "https://") : imageUrl));
                            }
                        } else if(!jContact.isNull("image")) {
                            avatar = decodeBase64Jpeg(jContact.getJSONObject("image").optString("data"));
                        } else {
                            avatar = null;
                        }

                        // The bytes are cached before decoding, so the bitmap handed to the
                        // callback comes from exactly what was stored.
                        if (avatar != null) {
                            error = null;
                            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(cacheFile));
                            os.write(avatar);
                            os.flush();
                            os.close();
                            Bitmap avatarBitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                            loader.getMainHandler().post(() -> notifyDownloaded(loader, avatarBitmap));
                            return null;
                        }
                        // A contact without an image is not an error
                        error = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached on API errors, exceptions and contacts without an image. In the last case the
        // placeholder is posted with a null error.
        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(loader.getContext().getResources(), R.drawable.img_avatar, loader.getContext().getTheme());
        Bitmap avatarBitmap = drawable == null ? null : drawable.getBitmap();
        String finalError = error;
        loader.getMainHandler().post(() -> notifyError(loader, avatarBitmap, finalError));
        return null;
    }

    /**
     * Cache hit: uploaded is false, fromCache is true and there is no error.
     */
    public static void notifyLoaded(AvatarLoader loader, Bitmap avatar) {
        loader.getCallback().onAvatarReady(avatar, false, true, null);
    }

    /**
     * Fresh download: neither uploaded nor from the cache.
     */
    public static void notifyDownloaded(AvatarLoader loader, Bitmap avatar) {
        loader.getCallback().onAvatarReady(avatar, false, false, null);
    }

    /**
     * Delivers the placeholder (which may be null if the drawable is unavailable) together with
     * the error code.
     */
    public static void notifyError(AvatarLoader loader, Bitmap avatar, String error) {
        loader.getCallback().onAvatarReady(avatar, false, false, error);
    }

    /**
     * Strips a PNG or JPEG data-URI prefix, decodes the base64, then re-compresses at JPEG quality
     * 100, so the cache always holds JPEG bytes even for PNG input.
     */
    public final byte[] decodeBase64Jpeg(String content) {
        String b64 = content.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
        byte[] raw  = Base64.decode(b64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        byte[] result = bao.toByteArray();
        bitmap.recycle();
        return result;
    }

    /**
     * Decodes the response stream straight into a bitmap and re-encodes it as JPEG quality 100,
     * matching what decodeBase64Jpeg produces.
     */
    public final byte[] downloadJpeg(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        InputStream stream = connection.getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        byte[] result = bao.toByteArray();
        bitmap.recycle();
        return result;
    }
}
