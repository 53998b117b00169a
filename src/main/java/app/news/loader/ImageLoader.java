/*
 * Loads a news item's image on a worker thread, preferring a per-user file cache and falling back
 * to a network download. call() first checks that the owning NewsLoader is still reachable, that a
 * session user exists and that the item has an image link. It then derives a cache key from the
 * link and looks up the cache file. A cached file is decoded; otherwise the bytes are downloaded,
 * decoded and written to that file. A decoded bitmap is posted through the loader's main handler,
 * scaled there to 480 pixels wide, and passed with the item and kind to the listener's onImage.
 */
package app.news.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import app.auth2.SessionManager;
import app.cache3.CacheStorage;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

public class ImageLoader implements Callable<Void> {

	public static enum ImageKind {
		WALLPAPER,
		PUBLISHER
	}

	/**
	 * Held weakly so a queued task does not keep the loader alive; once it is collected, call()
	 * returns without doing any work.
	 */
	public final WeakReference<NewsLoader> loaderRef;
	public final XwNewsItem item;
	public final ImageKind kind;

	@Override
	public Void call() {
		XwUser sessionUser = SessionManager.getCurrentUser();
		NewsLoader loader = loaderRef.get();
		if (loader == null || loader.getContext() == null || sessionUser == null) {
			return null;
		}
		String link = item.getImageRef();
		// With no image link there is nothing to load, and the listener is never called for this
		// item.
		if (link == null || link.isEmpty()) {
			return null;
		}

		// the MD5 hex of the link is used as the cache key
		String cacheKey = null;
		try {
			byte[] bytesLink = link.getBytes(StandardCharsets.UTF_8);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytesLink);
			StringBuilder sb = new StringBuilder(2*digest.length);
			// Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes
			// "ff" and the 16-byte digest becomes a 32-character key.
			for(byte b : digest) sb.append(String.format("%02x", b&0xff));
			String digestHex = sb.toString();
			cacheKey = digestHex;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The key is null only if hashing threw; the task then ends silently.
		if (cacheKey == null) {
			return null;
		}

		// Keeps the text after the last '/', so "img/a.jpg" gives "a.jpg"; with no '/',
		// lastIndexOf returns -1 and the whole link is used.
		String pathInfo = link.substring(link.lastIndexOf('/') + 1);
		// The user id is part of the lookup, so the same link is cached separately for each user.
		File f = CacheStorage.getCacheFile(loader.getContext(), sessionUser.getId(), cacheKey, pathInfo, null);
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// decodeStream returns null for undecodable data; scaleBitmap passes that null on
				// to the listener.
				final Bitmap bmp = BitmapFactory.decodeStream(fis);
				loader.getMainHandler().post(() -> {
					deliverCachedImage(loader, bmp);
				});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// An existing cache file never leads to a download, even when reading it failed.
			return null;
		}
		// not cached yet: download, deliver and store the image
		FileOutputStream fos = null;
		try {
			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream rb = new ByteArrayOutputStream(50);
			byte[] buffer = new byte[2048];
			int count;
			while ((count = is.read(buffer)) != -1) {
				rb.write(buffer, 0, count);
			}
			is.close();
			// Responses under 100 bytes are dropped: nothing is delivered and nothing is cached.
			if (rb.size() < 100) {
				return null;
			}

			final byte[] bytes = rb.toByteArray();
			final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// The image is handed over before the file is written, so a failed write only prints a
			// stack trace and does not affect delivery.
			loader.getMainHandler().post(() -> {
				deliverDownloadedImage(loader, bmp);
			});
			// The raw downloaded bytes are stored, so a later cache hit decodes exactly the same
			// data.
			fos = new FileOutputStream(f);
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Scales both axes by newWidth/width to keep the aspect ratio; for example, 960x640 with
	 * newWidth 480 gives a factor of 0.5 and a 480x320 result. Callers must not use bmp afterwards
	 * if a different bitmap came back.
	 */
	public Bitmap scaleBitmap(Bitmap bmp, int newWidth) {
		if (bmp == null) {
			return null;
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		float scaleWidth = (float) newWidth / (float) width;
		float scaleHeight = scaleWidth;
		Matrix mtx = new Matrix();
		mtx.postScale(scaleWidth, scaleHeight);
		Bitmap bmp1 = Bitmap.createBitmap(bmp, 0, 0, width, height, mtx, false);
		// The source bitmap is recycled unless createBitmap handed it back unscaled.
		if (bmp1 != bmp) {
			bmp.recycle();
		}
		return bmp1;
	}

	/**
	 * Runs on the main handler and always reports failed as false; a null bitmap reaches the
	 * listener as null.
	 */
	public final void deliverCachedImage(NewsLoader loader, Bitmap bmp) {
		Bitmap bmp1 = scaleBitmap(bmp, 480);
		loader.getListener().onImage(item, bmp1, kind, false);
	}

	/**
	 * Same 480-pixel scaling and callback as for cached images.
	 */
	public final void deliverDownloadedImage(NewsLoader loader, Bitmap bmp) {
		Bitmap bmp1 = scaleBitmap(bmp, 480);
		loader.getListener().onImage(item, bmp1, kind, false);
	}

	public ImageLoader(NewsLoader loader, XwNewsItem item, ImageKind kind) {
		loaderRef = new WeakReference<>(loader);
		this.item = item;
		this.kind = kind;
	}
}
