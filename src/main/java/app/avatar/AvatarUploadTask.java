/*
 * Uploads a new avatar for the current user, or deletes the contact image when the bitmap is null.
 * The request runs synchronously. A success response rewrites or removes the same per-user cache
 * file that the fetch task reads. The result is always posted to the loader's main handler as an
 * uploaded callback with the error code, or with null on success.
 */
package app.avatar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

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
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class AvatarUploadTask implements Callable<Void> {

    public final WeakReference<AvatarLoader> loaderRef;
    /**
     * Not final because a delete replaces it with the placeholder before the callback runs.
     */
    public Bitmap bitmap;

    public AvatarUploadTask(AvatarLoader loader, Bitmap bitmap) {
        this.loaderRef = new WeakReference<>(loader);
        this.bitmap = bitmap;
    }

    @Override
    public Void call() {
        XwUser user = SessionManager.getCurrentUser();
        AvatarLoader loader = loaderRef.get();
        if (user == null || loader == null || loader.getContext() == null) {
            return null;
        }

        // This default stays unless the response contains an error code or reports success.
        String error = "E_UNKNOWN_ERROR";
        ByteArrayOutputStream stream = null;
        try {
            Object response;
            final ApiRequest2.RequestBuilder requestBuilder =  ApiRequest2.newBuilder(loader.getContext());
            if(bitmap == null) {
                response = requestBuilder
                        .deleteContactImage(user.getContactId())
                        .enableLogging()
                        .withDefaultToken()
                        .build()
                        .executeSync();
            } else {
                stream = new ByteArrayOutputStream();
                // Uploaded at quality 80, while the cache copy below uses quality 100, so the
                // cached bytes differ from what the server received.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                response = requestBuilder
                        .updateContactImage(user.getContactId(), stream)
                        .enableLogging()
                        .withDefaultToken()
                        .build()
                        .executeSync();
            }
            if (response instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) response;
                // Same rule as the fetch task: a non-success state without an error object is
                // treated as success here.
                if (!jsonObject.optString("state").equalsIgnoreCase("success") && !jsonObject.isNull("error")) {
                    JSONObject jError = jsonObject.getJSONObject("error");
                    if(!jError.isNull("code")){
                        error = jError.getString("code");
                    }
                } else {
                    error = null;
                    // The cache is rewritten after a successful upload and removed after a
                    // successful delete.
                    if(bitmap != null){
                        File avatarFile = CacheStorage.getScaledCacheFile(loader.getContext(), user.getId(), "avatar", user.getId() + ".jpg", "checksum", false);
                        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(avatarFile));
                        os.write(compressToJpeg(bitmap));
                        os.flush();
                        os.close();
                    } else {
                        File avatarFile = CacheStorage.getScaledCacheFile(loader.getContext(), user.getId(), "avatar", user.getId() + ".jpg", "checksum", false);
                        // The boolean result is ignored; a file that remains would be served as a
                        // cache hit by the next fetch.
                        avatarFile.delete();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Only set on the upload path, so a delete has nothing to close.
            if(stream != null){
                try {
                    stream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // After a delete, the callback receives the placeholder drawable's bitmap rather than
        // null.
        if(bitmap == null){
            BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(loader.getContext().getResources(), R.drawable.img_avatar, loader.getContext().getTheme());
            bitmap = drawable == null ? null : drawable.getBitmap();
        }
        String finalError = error;
        // The posted lambda reads the bitmap field when it runs, after the replacement above.
        loader.getMainHandler().post(() -> {
            notifyUploaded(loader, finalError);
        });
        return null;
    }

    /**
     * Always produces quality-100 JPEG bytes for the cache, independent of the upload quality.
     */
    public final byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public final void notifyUploaded(AvatarLoader loader, String error) {
        // Reports uploaded as true and fromCache as false for both the upload and the delete path.
        loader.getCallback().onAvatarReady(bitmap, true, false, error);
    }
}
