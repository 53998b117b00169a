/*
 * Manages each account's offline file store, kept in <filesDir>/<appName>/<accountId>/offline
 * beside the cache folder, with the same trimming, clearing and naming scheme as CacheStorage.
 * trimOfflineCache measures the folder with getSize and countFiles. It then removes the oldest
 * direct entry per pass through deleteRecursively and CacheStorage.deleteEmptyDirs until the
 * incoming size fits.
 */
package app.cache3;

import android.content.Context;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.core.AppLog;

import java.io.File;
import java.util.Locale;

public abstract class OfflineStorage {

	/**
	 * trim cache
	 */
	public static void trimOfflineCache(Context context, long accountId, long fileByteSize) {
		// Preference entry 517 gives the limit in MiB, or 200 when unset; 200 becomes 209,715,200
		// bytes.
		Integer sizeLimitParam = SessionManager.getCurrentUser().getPreferences()
				.getOrDefault(517, 200);
		// limit is configured in MiB
		long sizeLimit = sizeLimitParam * 1048576L;

		File cacheDir = getOfflineDir(context, accountId);

		long size = getSize(cacheDir);
		int filesCount = countFiles(cacheDir);

		// Stops once the folder plus the incoming bytes fit, or when no entries remain.
		while (size + fileByteSize > sizeLimit && filesCount > 0) {
			File oldestFile = getOldestFile(cacheDir);
			deleteRecursively(oldestFile);
			// Removes the empty directories that deleteRecursively leaves behind, which is only
			// possible after their files are gone.
			CacheStorage.deleteEmptyDirs(oldestFile);
			size = getSize(cacheDir);
			filesCount = countFiles(cacheDir);
		}
	}

	public static void deleteRecursively(File fileOrDirectory) {
		// Directories are walked but never deleted; a path that does not exist does nothing.
		if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
			// recursively delete
			String[] files = fileOrDirectory.list();
			if (files != null) {
				for (String child : files) {
					deleteRecursively(new File(fileOrDirectory, child));
				}
			}
		}
		else if (fileOrDirectory.exists()) {
			if (fileOrDirectory.delete()) {
				AppLog.logDebug(OfflineStorage.class, String.format("deleted %s", fileOrDirectory.getAbsolutePath()));
			}
		}
	}

	/**
	 * delete the application cache for the given ownerId
	 */
	public static void clearOfflineCache(Context context, long accountId) {
		// Only files are deleted; the offline directory tree remains.
		File cacheDir = getOfflineDir(context, accountId);
		try {
			deleteRecursively(cacheDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * this method will return the cache directory for the given ownerId:
	 */
	public static File getOfflineDir(Context context, long accountId) {
		return createOfflineDir(context, accountId, false);
	}

	public static File createOfflineDir(Context context, long accountId, boolean external) {
		// The external directory is physically accessible via MTP or
		// through USB file transfer. But this directory might not always
		// be available (e.g. when the user removes the SD-Card)
		File path = external ?
				context.getExternalFilesDir(null) :
				// The internal directory is not accessible to users at all.
				// All files stored here are deleted when the app is de-installed
				context.getFilesDir();

		// Levels are created parent first because mkdir makes a single directory only.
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
		File cacheDir = new File(ownerDir, "offline");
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

		// Every direct entry counts once; a path that is not a readable directory counts zero.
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

	public static File getOfflineFile(Context context, long accountId, String nodeHandle, String fileName, String fingerprint) {
		return getScaledOfflineFile(context, accountId, nodeHandle, fileName, fingerprint, false);
	}

	public static File getScaledOfflineFile(Context context, long accountId, String nodeHandle, String fileName, String fingerprint, boolean scaled) {
		File cacheDir = getOfflineDir(context, accountId);
		// For handle "n1", fingerprint "f9", unscaled and "doc.txt" the name is "n1_f9_doc.txt".
		return new File(cacheDir, nodeHandle + (scaled ? "_scaled" : "") + "_" + (fingerprint != null ? fingerprint : "checksum") + "_" + fileName);
	}

	public static File getOldestFile(File directory) {
		// Picks the entry with the smallest lastModified. Null comes back for an empty folder,
		// which the count check in trimming keeps from happening there.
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
		// Only plain file lengths count toward the total.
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

	public static void clearAllOfflineCaches(Context context) {

		// The whole app-name folder is deleted, so the cache folders of every account go as well,
		// not only the offline ones.
		File extExternalPath = new File(context.getExternalFilesDir(null), context.getString(R.string.appName));
		try {
			if (extExternalPath.exists() && extExternalPath.isDirectory()) {
				// Size is read before deletion so the log line can report it in MiB.
				long deletedSize = getSize(extExternalPath);
				deleteRecursively(extExternalPath);

				AppLog.logDebug(OfflineStorage.class,
						String.format(Locale.getDefault(), "deleted cache %.3f [MiB]", deletedSize / 1024.0f / 1024.0f));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		File intExternalPath = new File(context.getFilesDir(), context.getString(R.string.appName));
		// Handled separately so that a failure on external storage does not stop the internal
		// folder from being cleared.
		try {
			if (intExternalPath.exists() && intExternalPath.isDirectory()) {
				long deletedSize = getSize(intExternalPath);
				deleteRecursively(intExternalPath);

				AppLog.logDebug(OfflineStorage.class,
						String.format(Locale.getDefault(), "deleted cache %.3f [MiB]", deletedSize / 1024.0f / 1024.0f));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
