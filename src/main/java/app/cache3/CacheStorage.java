/*
 * Keeps a cache of files for each account on the device. Files are copied into the account's cache
 * directory, named by node handle and fingerprint, and trimmed oldest-first when a configured size
 * limit would be exceeded; they can also be exported to the public Downloads folder.
 * createCacheDir builds the path <base>/<appName>/<accountId>/cache, and trimCache, trimToLimit
 * and clearCache reach the internal variant of it through getCacheDir. Trimming relies on getSize,
 * countFiles and getOldestFile reading the same directory. Each pass then removes one entry with
 * deleteRecursively followed by deleteEmptyDirs.
 */
package app.cache3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.core.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

public abstract class CacheStorage {

	/**
	 * trim cache
	 */
	public static void trimCache(Context context, long accountId) {
		// Passing zero as the incoming size trims only until the directory itself fits the limit.
		trimToLimit(context, accountId, 0);
	}

	/**
	 * trim cache
	 */
	public static void trimToLimit(Context context, long accountId, long fileByteSize) {
		// Preference entry 2 holds the limit in MiB; 200 is used when the current user has none
		// set.
		Integer sizeLimitParam = SessionManager.getCurrentUser().getPreferences().getOrDefault(2, 200);

		// limit is configured in MiB
		long sizeLimit = sizeLimitParam * 1048576L;
		File cacheDir = getCacheDir(context, accountId);

		long size = getSize(cacheDir);
		int filesCount = countFiles(cacheDir);

		// Each pass removes the oldest direct entry and measures again. With a 200 MiB limit
		// (209,715,200 bytes), a directory holding 209,000,000 bytes and an incoming
		// 1,000,000-byte file loses entries until the sum is at or below the limit. The loop also
		// stops when no entries remain, even if still over.
		while (size + fileByteSize > sizeLimit && filesCount > 0) {
			File oldestFile = getOldestFile(cacheDir);
			deleteRecursively(oldestFile);
			// deleteRecursively removes only plain files, so a directory entry is left as an empty
			// tree. This call removes those directories, and it must come after the files are gone
			// because a non-empty directory cannot be deleted.
			deleteEmptyDirs(oldestFile);
			size = getSize(cacheDir);
			filesCount = countFiles(cacheDir);
		}
	}

	/**
	 * Returns the input unchanged when context or file is null or the file does not exist;
	 * otherwise returns the copy.
	 */
	public static File copyToCache(Context context, File inputFile, long accountId, String fileName) throws IOException {
		if (!((inputFile != null) & (context != null))) {
			return inputFile;
		}

		if (!inputFile.exists()) {
			return inputFile;
		}

		// Copies land under the external files directory, whereas getCacheDir, trimming and
		// clearCache work on the internal one.
		File cacheDir = createCacheDir(context, accountId, true);
		File cacheFile = new File(cacheDir, fileName);

		// An existing cache file with the same name is overwritten. Both channels are closed by
		// try-with-resources even if the transfer throws.
		try (FileChannel src = new FileInputStream(inputFile).getChannel();
		     FileChannel dest = new FileOutputStream(cacheFile).getChannel()) {
			src.transferTo(0, src.size(), dest);
		}

		return cacheFile;
	}

	public static File copyToCacheWithPrefix(Context context, File inputFile, long accountId, String sessionId, String fileName) throws IOException {
		// For example, session "s1" and file "a.pdf" give "s1_a.pdf"; a null or whitespace-only
		// session gives plain "a.pdf".
		if (sessionId == null || sessionId.trim().isEmpty()) {
			return copyToCache(context, inputFile, accountId, fileName);
		} else {
			return copyToCache(context, inputFile, accountId, sessionId + "_" + fileName);
		}
	}

	public static File exportToDownloads(Context context, File inputFile, String filename) throws IOException {

		if (!((inputFile != null) & (context != null))) {
			return inputFile;
		}

		if (!inputFile.exists()) {
			return inputFile;
		}

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// The MIME type comes from the extension of the input path, not from filename:
		// ".../report.pdf" yields "pdf". An unrecognised extension leaves the type null.
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(inputFile.getPath());
		String mimeType = mime.getMimeTypeFromExtension(fileExtension);
		ContentResolver resolver = context.getContentResolver();

		// From Android 10 the file is published through MediaStore as a Downloads entry under the
		// Downloads relative path. Older versions write straight into the public Downloads
		// directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues valuesvideos;
			valuesvideos = new ContentValues();
			valuesvideos.put(MediaStore.Downloads.DISPLAY_NAME, filename);
			valuesvideos.put(MediaStore.Downloads.MIME_TYPE, mimeType);
			valuesvideos.put(MediaStore.Downloads.SIZE, inputFile.length());
			valuesvideos.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
			Uri uriSavedVideo = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valuesvideos);

			OutputStream outputStream = resolver.openOutputStream(uriSavedVideo);

			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile.getAbsoluteFile()));
			int numBytesRead;
			byte[] buf = new byte[2048];
			while ((numBytesRead = bis.read(buf, 0, 2048)) != -1) {
				outputStream.write(buf, 0, numBytesRead);
			}
			outputStream.flush();
			outputStream.close();
			bis.close();

		} else {
			File targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File targetFile = new File(targetPath, filename);
			try (FileChannel src = new FileInputStream(inputFile).getChannel();
				 FileChannel dest = new FileOutputStream(targetFile).getChannel()) {
				src.transferTo(0, src.size(), dest);
			}
		}
		// The input file is returned, not the exported copy, so the result does not point at the
		// export.
		return inputFile;
	}

	public static void deleteRecursively(File fileOrDirectory) {
		// Directories are only walked, never deleted themselves; a path that does not exist is
		// ignored.
		if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
			// recursively delete
			String[] files = fileOrDirectory.list();
			if (files != null)
				for (String child : files) {
					deleteRecursively(new File(fileOrDirectory, child));
				}
		}
		else if (fileOrDirectory.exists()) {
			if (fileOrDirectory.delete()) {
				AppLog.logDebug(CacheStorage.class, String.format("deleted %s", fileOrDirectory.getAbsolutePath()));
			}
		}
	}

	/**
	 * Deletes the given directory and any directories left below it, deepest first.
	 */
	static void deleteEmptyDirs(File fileOrDirectory) {
		// listFiles returns null for a plain or missing file, so only existing directories are
		// descended into and deleted. Deleting a directory that still holds files fails quietly.
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteEmptyDirs(child);
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * delete the application cache for the given ownerId
	 */
	public static void clearCache(Context context, long accountId) {
		// Only files are removed; the cache directory tree itself stays in place.
		File cacheDir = getCacheDir(context, accountId);
		try {
			deleteRecursively(cacheDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * this method will return the cache directory for the given ownerId:
	 */
	public static File getCacheDir(Context context, long accountId) {
		return createCacheDir(context, accountId, false);
	}

	public static File createCacheDir(Context context, long accountId, boolean external) {
		// The external directory is physically accessible via MTP or
		// through USB file transfer. But this directory might not always
		// be available (e.g. when the user removes the SD-Card)
		File path = external ?
				context.getExternalFilesDir(null) :
				// The internal directory is not accessible to users at all.
				// All files stored here are deleted when the app is de-installed
				context.getFilesDir();

		// mkdir creates one level at a time, so each parent is made before its child. With account
		// 42 the result is <base>/<appName>/42/cache.
		String appName = context.getString(R.string.appName);
		File appDir = new File(path, appName);
		if (!appDir.exists()) {
			appDir.mkdir();
		}

		// subdirectory for account's files
		File ownerDir = new File(appDir, String.valueOf(accountId));
		if (!ownerDir.exists()) {
			ownerDir.mkdir();
		}

		// subdirectory
		File cacheDir = new File(ownerDir, "cache");
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}

		return cacheDir;
	}

	/**
	 * count files
	 */
	public static int countFiles(File directory) {
		if (directory == null) {
			return 0;
		}

		// Each direct entry, file or directory, adds one to the count. A null from listFiles (not
		// a directory, or unreadable) gives zero.
		File[] files = directory.listFiles();
		int count = 0;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					count++;
					countFiles(file);
				} else {
					count++;
				}
			}
			return count;
		} else {
			return 0;
		}
	}

	public static File getCacheFile(Context context, long accountId, String nodeHandle, String fileName, String fingerprint) {
		return getScaledCacheFile(context, accountId, nodeHandle, fileName, fingerprint, false);
	}

	public static File getScaledCacheFile(Context context, long accountId, String nodeHandle, String fileName, String fingerprint, boolean scaled) {
		File cacheDir = getCacheDir(context, accountId);
		// For example, handle "n1", scaled, no fingerprint and "img.jpg" give
		// "n1_scaled_checksum_img.jpg"; only the path is built, nothing is created on disk.
		return new File(cacheDir, nodeHandle + (scaled ? "_scaled" : "") + "_" + (fingerprint != null ? fingerprint : "checksum") + "_" + fileName);
	}

	public static File getOldestFile(File directory) {
		// Only direct entries are compared, and ties keep the entry listed first. Null is returned
		// for an empty directory, which trimming never reaches because it checks the count first.
		File[] files = directory.listFiles();
		if (files.length == 0) {
			return null;
		}
		else {
			File oldestFile = files[0];
			for (int i = 1; i < files.length; i++) {
				if (oldestFile.lastModified() > files[i].lastModified()) {
					oldestFile = files[i];
				}
			}
			return oldestFile;
		}
	}

	public static long getSize(File directoryOrFile) {
		if (directoryOrFile == null) {
			return 0;
		}

		long size = 0;
		// Directories add nothing themselves; only plain file lengths are summed.
		if (directoryOrFile.isDirectory()) {
			File[] files = directoryOrFile.listFiles();
			for (File file : files) {
				size += getSize(file);
			}
		}
		else {
			size = directoryOrFile.length();
		}
		return size;
	}

	public static void clearAllCaches(Context context) {

		// Removes the whole app-name folder under the external root, covering every account and
		// the offline folders kept beside the caches.
		File extExternalPath = new File(context.getExternalFilesDir(null), context.getString(R.string.appName));
		try {
			if (extExternalPath.exists() && extExternalPath.isDirectory()) {
				// Measured before deletion, since nothing is left to measure afterwards; 3,145,728
				// bytes are logged as 3.000 MiB.
				long deletedSize = getSize(extExternalPath);
				deleteRecursively(extExternalPath);

				AppLog.logDebug(CacheStorage.class,
						String.format(Locale.getDefault(), "deleted cache %.3f [MiB]", deletedSize / 1024.0f / 1024.0f));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		File intExternalPath = new File(context.getFilesDir(), context.getString(R.string.appName));
		// A separate try lets the internal folder be cleared even when the external pass failed.
		try {
			if (intExternalPath.exists() && intExternalPath.isDirectory()) {
				long deletedSize = getSize(intExternalPath);
				deleteRecursively(intExternalPath);

				AppLog.logDebug(CacheStorage.class,
						String.format(Locale.getDefault(), "deleted cache %.3f [MiB]", deletedSize / 1024.0f / 1024.0f));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
