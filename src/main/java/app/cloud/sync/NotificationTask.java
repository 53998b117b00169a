package app.cloud.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.cache3.CacheStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Loads the thumbnail of a cloud file in the requested size: from the cache when a copy for the
 * file's etag is there, otherwise from the server, which is then cached. When neither gives an
 * image, the fallback icon is drawn into a bitmap and delivered with an error text, so listeners
 * show it as an icon and do not keep it as the file's thumbnail.
 */
public class NotificationTask implements Callable<Void> {

    /**
     * Held weakly so a queued task does not keep the manager alive. Once the manager is collected,
     * the task ends without notifying anyone.
     */
    public final WeakReference<CloudSyncManager> managerRef;
    public final String fileId;
    public final int size;
    public final String etag;
    public final Drawable fallback;

    public NotificationTask(CloudSyncManager manager, String fileId, int size, String etag, Drawable fallback) {
        this.managerRef = new WeakReference<>(manager);
        this.fileId = fileId;
        this.size = size;
        this.etag = etag;
        this.fallback = fallback;
    }

    @Override
    public Void call() {
        // No signed-in user counts as 0, which the guard below rejects.
        long userId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = managerRef.get();
        // In these cases the listener is never called, not even with the fallback icon.
        if (manager == null || manager.getContext() == null || userId <= 0L || fileId == null) {
            return null;
        }

        // One cached copy per size; a new etag names a new file, so a changed file is fetched again.
        File cacheFile = CacheStorage.getScaledCacheFile(manager.getContext(), userId, fileId, "thumbnail_" + size, etag, true);
        // A cached file that fails to decode is treated like a missing one and fetched again.
        Bitmap bitmap = cacheFile.exists() ? BitmapFactory.decodeFile(cacheFile.getPath()) : null;
        boolean fromServer = false;

        if (bitmap == null) {
            try {
                Object response = ApiRequest2.newBuilder(manager.getContext())
                        .getThumbnail(fileId, size)
                        .withDefaultToken()
                        .build()
                        .executeSync();

                // A response that is not a byte array, or bytes that do not decode, leaves bitmap
                // null and leads to the fallback. Only bytes that decoded are written to the
                // cache.
                if (response instanceof byte[]) {
                    byte[] data = (byte[]) response;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        fromServer = true;
                        try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                            out.write(data);
                        }
                    }
                }
            } catch (Exception e) {
                // If writing the cache fails after the decode, the bitmap is still delivered with
                // refreshed true.
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            final Bitmap thumbnail = bitmap;
            final boolean refreshed = fromServer;
            // Listeners are always called on the manager's main handler, never on the task's
            // thread.
            manager.getMainHandler().post(() -> notifyLoaded(manager, thumbnail, fileId, refreshed, null));
        } else {
            // A null fallback gives a null bitmap, which is still delivered with the error.
            final Bitmap icon = toBitmap(fallback, size);
            manager.getMainHandler().post(() -> notifyLoaded(manager, icon, fileId, false, "E_NO_THUMBNAIL"));
        }
        return null;
    }

    public static void notifyLoaded(CloudSyncManager manager, Bitmap bitmap, String fileId, boolean refreshed, String error) {
        CloudListener listener = manager.getListener();
        if (listener != null) {
            listener.onThumbnailLoaded(bitmap, fileId, refreshed, error);
        }
    }

    public static Bitmap toBitmap(Drawable drawable, int size) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned at its own size, not scaled to size.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size is drawn as a square of the requested size. For
        // example, size 96 with intrinsic sizes of -1 gives a 96x96 bitmap.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
