/*
 * Groups file helpers for Android: opening a file in another app through a cache copy, moving a
 * file to downloads, building per-user cache paths under the app's internal files directory,
 * looking up MIME types, deleting files, and formatting sizes for people to read. Most methods are
 * static and independent of each other; only resolveCacheFile and isOfficeDocument need an
 * instance. Failures usually end as a false result, a toast or nothing at all, rather than an
 * exception.
 */
package app.util2;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import app.files.FileShareHelper;

import com.melrolix.directbox.R;

import java.io.File;
import java.util.Locale;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "ResultOfMethodCallIgnored", "ResultOfMethodCallIgnored"})
public class FileSizeFormatter {

    // The file is copied into the signed-in user's cache, under user id 0 when nobody is signed
    // in, and FileShareHelper gets the copy rather than the original. Any exception is taken to
    // mean that no app can open the file, and a toast says so. The result is true only if openFile
    // returned normally.
    public static boolean openInExternalApp(File dataFile, Context ctx) {
        boolean opened = false;

        if (!dataFile.exists())
            return opened;

        FileShareHelper fileShareHelper = new FileShareHelper(ctx);
        long userId = 0;
        if (SessionManager.getCurrentUser() != null) {
            userId = SessionManager.getCurrentUser().getId();
        }
        try {
            File copyFile = CacheStorage.copyToCache(ctx, dataFile, userId, dataFile.getName());
            fileShareHelper.openFile(copyFile);

            opened = true;
        } catch (Exception ex) {
            // Open failed due missing external app
            Toast.makeText(ctx, R.string.lblMissingApp, Toast.LENGTH_LONG).show();
        }

        return opened;
    }

    // With binary set, values under 1024 print as "N bytes" and larger ones are divided by 1024
    // into KB; without it, the input is treated as KB already. KB values under 1024 are shown as
    // KB, otherwise they are divided by 1024 into MB, and MB values of 1000 or more are divided by
    // 1000 into GB.
    public static String formatFileSize(long sizeInBytes, boolean binary) {
        float sz = Math.max(0, sizeInBytes);

        if (binary) {
            if (sizeInBytes < 1024) {
                return String.format(Locale.getDefault(), "%d bytes", sizeInBytes);
            } else {
                sz /= 1024;
            }
        }

        /* Try KB */
        if (sz < 1024) {
            // The decimal is dropped when the value lies within 0.05 of a whole number. For
            // example, 1536 bytes with binary set gives 1.5 and "1.5 KB", while 2050 bytes gives
            // 2.0019 and "2 KB".
            boolean clipDecimal = (Math.abs(Math.round(sz) - sz) <= 0.05f);
            return String.format(Locale.getDefault(),
                    clipDecimal ? "%1.0f KB" : "%1.1f KB", sz);
        } else {
            /* Try MB */
            sz /= 1024;

            // The GB step uses 1000 rather than 1024, so 1010 MB becomes 1.01 and is shown as "1
            // GB".
            if (sz < 1000) {
                boolean clipDecimal = (Math.abs(Math.round(sz) - sz) <= 0.05f);
                return String.format(Locale.getDefault(),
                        clipDecimal ? "%1.0f MB" : "%1.1f MB", sz);
            } else {
                /* Try GB */
                sz /= 1000;

                boolean clipDecimal = (Math.abs(Math.round(sz) - sz) <= 0.05f);

                return String.format(Locale.getDefault(),
                        clipDecimal ? "%1.0f GB" : "%1.1f GB", sz);
            }
        }
    }

    // Builds filesDir/<appName>/<userId>/<group>/<remoteUri> and creates each missing directory
    // level with its own mkdir. The final file itself is not created.
    public static File getCacheFile(Context ctx, long userId, String group, String remoteUri) {
        File cacheDirectory = new File(ctx.getFilesDir(), ctx.getString(R.string.appName));
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();
        cacheDirectory = new File(cacheDirectory, Long.toString(userId));
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();
        cacheDirectory = new File(cacheDirectory, group);
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();

        return new File(cacheDirectory, remoteUri);
    }

    public static String getMimeType(String uri) {
        String mimeType = null;
        // Missing or unknown extensions fall back to "application/octet-stream".
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public static File getTempFile(String fileName, Context context) {

        // The path is <app-specific external dir>/<appName>/temp/<fileName>; the two directories
        // are created if missing, but the file is not.
        File appDirectory = new File(context.getExternalFilesDir(null), context.getString(R.string.appName));
        if (!appDirectory.exists())
            appDirectory.mkdir();

        File cacheDirectory = new File(appDirectory, "temp");
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();

        return new File(cacheDirectory, fileName);
    }

    // Takes a path string and ignores every failure, including a false result from delete.
    public static void deleteFile(String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    // Exports the file under its own name, shows a success toast with that name filled into the
    // format string, and then deletes the source, so a successful call moves the file. On any
    // exception the source is kept and an error toast is shown.
    public static boolean exportToDownloads(File sourceStore, Context context) {
        if (!sourceStore.exists())
            return false;

        try {
            CacheStorage.exportToDownloads(context, sourceStore,
                    sourceStore.getName());

            Toast.makeText(context,
                    String.format(Locale.getDefault(),
                            context.getResources().getString(R.string.actionDownloadSuccessF),
                            sourceStore.getName()), Toast.LENGTH_SHORT).show();

            sourceStore.delete();

            return true;
        } catch (Exception ex) {
            Toast.makeText(context, R.string.lblActionError,
                    Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    // Uses the same layout as getCacheFile; when onlyGetCacheDirectory is set, it returns the
    // group directory and ignores remoteUri.
    public File resolveCacheFile(Context ctx, long userId, String group, String remoteUri, boolean onlyGetCacheDirectory) {
        File cacheDirectory = new File(ctx.getFilesDir(), ctx.getString(R.string.appName));
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();
        cacheDirectory = new File(cacheDirectory, Long.toString(userId));
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();
        cacheDirectory = new File(cacheDirectory, group);
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();

        if (onlyGetCacheDirectory)
            return cacheDirectory;
        else
            return new File(cacheDirectory, remoteUri);
    }

    // Returns true for any image type, and for a fixed list of application subtypes covering
    // Office, OpenDocument, PDF, PostScript, RTF, XPS, Visio, Works and Project, compared without
    // regard to case. mainType must not be null, and secType must not be null whenever mainType is
    // "application".
    public boolean isOfficeDocument(String mainType, String secType) {
        return
                mainType.equalsIgnoreCase("image")
                        ||
                        (mainType.equalsIgnoreCase("application")
                                && (secType.equalsIgnoreCase("msword")
                                || secType.equalsIgnoreCase("pdf")
                                || secType.equalsIgnoreCase("postscript")
                                || secType.equalsIgnoreCase("rtf")
                                || secType.equalsIgnoreCase("vnd.ms-excel")
                                || secType.equalsIgnoreCase("vnd.ms-excel.addin.macroEnabled.12")
                                || secType.equalsIgnoreCase("vnd.ms-excel.sheet.binary.macroEnabled.12")
                                || secType.equalsIgnoreCase("vnd.ms-excel.sheet.macroEnabled.12")
                                || secType.equalsIgnoreCase("vnd.ms-powerpoint")
                                || secType.equalsIgnoreCase("vnd.ms-powerpoint.presentation.macroEnabled.12")
                                || secType.equalsIgnoreCase("vnd.ms-powerpoint.slideshow.macroEnabled.12")
                                || secType.equalsIgnoreCase("vnd.ms-project")
                                || secType.equalsIgnoreCase("vnd.ms-word.document.macroEnabled.12")
                                || secType.equalsIgnoreCase("vnd.ms-word.template.macroEnabled.12")
                                || secType.equalsIgnoreCase("vnd.ms-works")
                                || secType.equalsIgnoreCase("vnd.ms-xpsdocument")
                                || secType.equalsIgnoreCase("vnd.oasis.opendocument.presentation")
                                || secType.equalsIgnoreCase("vnd.oasis.opendocument.text")
                                || secType.equalsIgnoreCase("vnd.openxmlformats-officedocument.presentationml.presentation")
                                || secType.equalsIgnoreCase("vnd.openxmlformats-officedocument.presentationml.slideshow")
                                || secType.equalsIgnoreCase("vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                || secType.equalsIgnoreCase("vnd.openxmlformats-officedocument.spreadsheetml.template")
                                || secType.equalsIgnoreCase("vnd.openxmlformats-officedocument.wordprocessingml.document")
                                || secType.equalsIgnoreCase("vnd.openxmlformats-officedocument.wordprocessingml.template")
                                || secType.equalsIgnoreCase("vnd.visio")));
    }

    // Deletes depth-first, children before their directory, because a directory must be empty
    // before delete can remove it. A null result from listFiles skips the children, and delete
    // failures are ignored.
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null) return;

        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

}
