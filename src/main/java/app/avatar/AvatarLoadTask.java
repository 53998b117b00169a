/*
 * Loads a user's avatar bitmap in the background and shows it in an ImageView with a short
 * fade-in. The user id comes as the first execute argument, and a non-empty cached file is used
 * unless forceReload is set. Other users get a bundled placeholder, while the signed-in user's
 * image is fetched through the primary-contact request, recompressed to JPEG and written to the
 * cache file. When no bitmap results or the task is cancelled, the view shows fallbackResId tinted
 * with the primary text color. Context, view and listener are held weakly, so the task does not
 * keep them alive.
 */
package app.avatar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import api.request.ApiRequest;
import api.request.RequestManager;

public class AvatarLoadTask extends AsyncTask<Long, Long, Bitmap> {

    public final WeakReference<Context> contextRef;
    public final WeakReference<ImageView> viewRef;
    public final boolean forceReload;
    public final WeakReference<AvatarLoadTask.AvatarCallback> listenerRef;
    public final int fallbackResId;
    public interface AvatarCallback {}

    public AvatarLoadTask(Context context, ImageView imageView, int fallbackResId, boolean forceReload) {
        this(context, imageView, fallbackResId, forceReload, null);
    }

    public AvatarLoadTask(Context context, ImageView imageView, int fallbackResId, boolean forceReload, AvatarCallback listener) {
        contextRef = new WeakReference<>(context);
        viewRef = new WeakReference<>(imageView);
        listenerRef = new WeakReference<>(listener);
        this.fallbackResId = fallbackResId;
        this.forceReload = forceReload;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        ImageView imageView = viewRef.get();

        if (imageView != null) {
            try {
                imageView.setImageTintList(null);
            } catch (RuntimeException rex) {
                rex.printStackTrace();
            }
        }
    }

    @Override
    public Bitmap doInBackground(Long... longs) {
        Context context = contextRef.get();
        XwUser user = SessionManager.getCurrentUser();
        // The user id must be passed as the first execute argument.
        long userId = longs[0];

        // A missing context or no signed-in user cancels the task, and onCancelled then shows the
        // tinted fallback.
        if (context == null || user == null) {
            cancel(true);
            return null;
        }

        // The cache file name is the user id plus .jpg, so user 42 maps to 42.jpg.
        File avatarFile = CacheStorage.getScaledCacheFile(context, userId, "avatar", userId + ".jpg", "checksum", false);

        // A zero-length file counts as missing, so it is fetched again instead of decoded.
        if (!forceReload && avatarFile.exists() && avatarFile.length() > 0) {
            return BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
        }

        // The request below always asks for the primary contact, so only the signed-in user is
        // fetched. Any other uncached id gets the bundled placeholder, which is not written to the
        // cache.
        if (userId != user.getId()) {
            BitmapDrawable placeholder = (BitmapDrawable) ResourcesCompat.getDrawable(
                    context.getResources(),
                    R.drawable.img_avatar,
                    context.getTheme()
            );

            return placeholder != null ? placeholder.getBitmap() : null;
        }

        // Fetch from primary contact or fallback image
        ApiRequest request = ApiRequest.primaryContactRequest();
        // The response bytes are the contact JSON, parsed below as UTF-8 text.
        byte[] data = new RequestManager(context).executeWithMode(request, 1);

        if (data != null && data.length > 0) {
            try {
                String json = new String(data, StandardCharsets.UTF_8);
                JSONObject jsonObj = new JSONObject(json);
                JSONObject contactObj = jsonObj.optJSONObject("contact");

                // When an address is present, its imageUrl decides the source. An http or https
                // URL is downloaded, other non-empty text is treated as base64, and empty text
                // cancels the task.
                if (contactObj != null && !contactObj.isNull("address")) {
                    JSONObject addressObj = contactObj.optJSONObject("address");
                    String imageUrl = addressObj != null ? addressObj.optString("imageUrl", "") : "";

                    String finalUrl;

                    if (imageUrl.startsWith("http")) {
                        if (!imageUrl.startsWith("https")) {
                            finalUrl = imageUrl.replaceFirst("http", "https");
                        } else {
                            finalUrl = imageUrl;
                        }
                        URL url = new URL(finalUrl);
                        Bitmap b = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Recompressing at JPEG quality 100 keeps the cached bytes in JPEG form,
                        // matching the .jpg name, whatever format the server sent.
                        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        data = out.toByteArray();
                        b.recycle();
                    } else if (!imageUrl.isEmpty()) {
                        // Clean and decode base64 if provided inline
                        imageUrl = imageUrl.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
                        // Only the PNG and JPEG data-URI prefixes are stripped, so a prefix for
                        // any other image type stays in the string passed to the decoder.
                        data = Base64.decode(imageUrl, Base64.DEFAULT);
                        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.JPEG,100, out);
                        data = out.toByteArray();
                        b.recycle();
                    } else {
                        cancel(true);
                        return null;
                    }
                } else {
                    // Without an address, the contact's image.data field is decoded as base64.
                    // When there is no image object, data still holds the raw response bytes, and
                    // those go to the decoder.
                    JSONObject imageObj = contactObj != null ? contactObj.optJSONObject("image") : null;
                    String base64 = imageObj != null ? imageObj.optString("data") : null;
                    if (base64 != null) {
                        data = Base64.decode(base64, Base64.DEFAULT);
                    }

                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG,100, out);
                    data = out.toByteArray();
                    b.recycle();
                }

                // The JPEG bytes overwrite the cache file, so a later run without forceReload
                // reads them from disk.
                BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(avatarFile));
                writer.write(data);
                writer.flush();
                writer.close();

            } catch (Exception exception) {
                cancel(true);
                exception.printStackTrace();
            }
        } else {
            // An empty or missing response yields the placeholder without touching the cache.
            BitmapDrawable placeholder = (BitmapDrawable) ResourcesCompat.getDrawable(
                    context.getResources(),
                    R.drawable.img_avatar,
                    context.getTheme()
            );

            return placeholder != null ? placeholder.getBitmap() : null;
        }

        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        ImageView imageView = viewRef.get();
        Context context = contextRef.get();

        // On success the tint is cleared again and a 200 ms fade from transparent to opaque is
        // attached to the view.
        if (bitmap != null && imageView != null) {

            imageView.setImageTintList(null);
            imageView.setImageBitmap(bitmap);

            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(200L);

            imageView.setAnimation(animation);
        } else if (imageView != null && context != null) {
            ColorStateList tintList = ColorStateList.valueOf(
                    context.getResources().getColor(R.color.colorTextPrimary, context.getTheme())
            );
            imageView.setImageTintList(tintList);
            imageView.setImageResource(fallbackResId);
        }

        AvatarCallback listener = listenerRef.get();
    }

    @Override
    public void onCancelled() {
        // Reached for every cancellation, including those doInBackground requests itself, and
        // shows the same tinted fallback as a failed load.
        super.onCancelled();

        ImageView imageView = viewRef.get();

        AvatarCallback listener = listenerRef.get();

        Context context = contextRef.get();

        if (imageView != null && context != null) {
            ColorStateList tintList = ColorStateList.valueOf(
                    context.getResources().getColor(R.color.colorTextPrimary, context.getTheme())
            );
            imageView.setImageTintList(tintList);
            imageView.setImageResource(fallbackResId);
        }
    }

    @Override
    public void onCancelled(Bitmap bitmap) {
        // The superclass implementation hands on to onCancelled(), which shows the fallback; the
        // bitmap passed in is never displayed.
        super.onCancelled(bitmap);

        ImageView imageView = viewRef.get();

        AvatarCallback listener = listenerRef.get();

        Context context = contextRef.get();
    }
}
