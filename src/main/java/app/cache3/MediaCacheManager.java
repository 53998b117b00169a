/*
 * Gives one shared instance that builds cache and offline file paths for an account and copies the
 * content behind a Uri into the app's cache directory.
 */
package app.cache3;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaCacheManager {

	public static MediaCacheManager instance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized MediaCacheManager getInstance() {
		if (instance == null) {
			instance = new MediaCacheManager();
		}
		return instance;
	}

	/**
	 * Errors are caught and printed here and never reach the caller. On failure the target file is
	 * deleted.
	 */
	public final void copyUriToFile(File targetFile, Uri uri, Context context) {
		try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
			 OutputStream outputStream = new FileOutputStream(targetFile)) {
			byte[] buffer = new byte[2048];
			int read;
			// The loop ends when read returns -1 at the end of the stream.
			while ((read = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
			targetFile.delete();
		}
	}

	public File getCacheFile(Context context, long ownerId, String baseName, String ext, String checksum, boolean isScaled) {
		File cacheDir = CacheStorage.getCacheDir(context, ownerId);
		// For example, base "b", checksum "c1", ext "jpg" and not scaled give "b_c1_jpg"; a null
		// checksum uses the literal "checksum".
		return new File(cacheDir, baseName + (isScaled ? "_scaled" : "") + "_" + (checksum != null ? checksum : "checksum") + "_" + ext);
	}

	public File getOfflineFile(Context context, long ownerId, String baseName, String ext, String checksum, boolean isScaled) {
		File offlineDir = OfflineStorage.getOfflineDir(context, ownerId);
		return new File(offlineDir, baseName + (isScaled ? "_scaled" : "") + "_" + (checksum != null ? checksum : "checksum") + "_" + ext);
	}

	/**
	 * Returns null when the copy failed, as copyUriToFile deletes the target file on failure.
	 */
	public File copyToCache(Context context, Uri uri, String fileName) {
		// This is the platform cache directory of the context, not the per-account directory from
		// CacheStorage, and a file of the same name is overwritten.
		File targetFile = new File(context.getCacheDir(), fileName);
		try {
			copyUriToFile(targetFile, uri, context);
		} catch (Exception e) {
			return null;
		}
		return targetFile.exists() ? targetFile : null;
	}
}
