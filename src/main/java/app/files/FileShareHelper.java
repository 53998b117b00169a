/*
 * Wraps a Context to turn URIs into file paths and to open, share and print local files.
 * resolvePath, reached through getPathFromUri, branches on the URI kind. Media-store entries are
 * read from their data column. Other content is copied into the MediaCacheManager cache by
 * copyToCache, and file and other URIs are used as plain strings. openFile and shareFile expose
 * files through a FileProvider whose authority is the app package name. printFile sends images to
 * PrintHelper and PDFs to PrintManager. clearCache and deleteFiles remove the top-level plain
 * files of the app cache directory.
 */
package app.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import app.auth2.BaseActivity;
import app.auth2.SessionManager;
import app.cache3.MediaCacheManager;
import app.core.AppLog;

import java.io.File;

public class FileShareHelper {

  public final Context context;

  public FileShareHelper(Context context) {
    this.context = context;
  }

  /**
   * Reads the _data column of the first row. The result is null when there is no cursor, no row or
   * no such column; a missing column is logged. The finally block closes the cursor even if the
   * query throws.
   */
  public static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
    String column = "_data";
    String value = null;
    String[] projection = new String[]{column};
    Cursor c = null;
    try {
      c = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
      if (c != null && c.moveToFirst()) {
        try {
          int index = c.getColumnIndexOrThrow(column);
          value = c.getString(index);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return value;
  }

  /**
   * uri.getAuthority may be null; calling equals on the constant then gives false instead of
   * throwing.
   */
  public static boolean isGooglePhotosUri(Uri uri) {
    return "com.google.android.apps.photos.content".equals(uri.getAuthority());
  }

  public static boolean isMediaStoreDocumentUri(Uri uri) {
    return "com.android.providers.media.document".equals(uri.getAuthority());
  }

  public Context getContext() {
    return context;
  }

  public String getExtension(File file) {
    String path = file.getAbsolutePath();
    return path.substring(path.lastIndexOf(".") + 1);
  }

  /**
   * Keeps the text before the first dot, so a.tar.gz gives a; the name must contain a dot.
   */
  public String getBaseName(File file) {
    return file.getName().substring(0, file.getName().indexOf("."));
  }

  /**
   * The MIME type comes from the extension, so an unknown extension leaves the type null. The file
   * is passed as a FileProvider content URI, not as a file path.
   */
  public void openFile(File file) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String extension = getExtension(file);
    Uri shareUri = toContentUri(file, SessionManager.getAppPackageName());
    intent.setDataAndType(shareUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
    if ("apk".equalsIgnoreCase(extension)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(shareUri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        intent.setDataAndType(shareUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      throw new ActivityNotFoundException("Installing APKs is not supported yet");
    }

    // The read grant lets the viewing app open the FileProvider URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  public void printFile(File file) {
    // Printing needs a BaseActivity context. Other contexts get the same exception as unsupported
    // types, so callers handle one exception type.
    if (!(context instanceof BaseActivity)) {
      throw new ActivityNotFoundException("Printing this document type is not supported yet");
    }

    BaseActivity activity = (BaseActivity) context;
    String extension = getExtension(file);
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    // getMimeTypeFromExtension returns null for unknown extensions, which falls through to the
    // unsupported-type exception.
    if (mimeType != null && mimeType.startsWith("image")) {
      // Images are decoded whole into an ARGB_8888 bitmap and scaled to fit the page.
      PrintHelper helper = new PrintHelper(activity.getBaseContext());
      helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      helper.printBitmap(file.getName(), bitmap);
    } else if ("application/pdf".equals(mimeType)) {
      // PDFs are handed over through FilePrintAdapter with default print attributes.
      PrintManager printManager = (PrintManager) activity.getBaseContext().getSystemService(Context.PRINT_SERVICE);
      FilePrintAdapter printAdapter = new FilePrintAdapter(context, file);
      PrintAttributes attributes = new PrintAttributes.Builder().build();
      printManager.print(file.getName(), printAdapter, attributes);
    } else {
      throw new ActivityNotFoundException("Printing this document type is not supported yet");
    }
  }

  /**
   * Takes the display name from the first row of the URI query and an extension mapped from
   * mimeType, then copies the content into MediaCacheManager under that name. The cursor is closed
   * once both values are read.
   */
  public final File copyToCache(Uri shareUri, String mimeType) {
    Cursor cursor = context.getContentResolver().query(shareUri, null, null, null, null);
    String name = null;
    String extension = null;
    if (cursor != null && cursor.moveToFirst()) {
      try {
        name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (cursor != null) {
      cursor.close();
    }

    if (name != null) {
      // getName strips directory parts, so ../x.pdf becomes x.pdf and the copy name holds no path.
      name = new File(name).getName();
    }

    // A missing or empty name, or one that is . or .., becomes tmp.
    if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
      name = "tmp";
    }

    // The extension is added only when the name has no dot. With application/pdf, tmp becomes
    // tmp.pdf, while report.txt stays as it is.
    if (name.lastIndexOf(".") < 0 && extension != null) {
      name += "." + extension;
    }

    return MediaCacheManager.getInstance().copyToCache(context, shareUri, name);
  }

  public Uri toContentUri(File file, String authority) {
    return FileProvider.getUriForFile(context, authority, file);
  }

  /**
   * Only plain files directly in the cache directory are removed, because deleteFiles skips
   * directories. A null listing gives 0.
   */
  public int clearCache() {
    File[] files = context.getCacheDir().listFiles();
    return files == null ? 0 : deleteFiles(files);
  }

  /**
   * Counts only successful deletions. Null entries, missing files and directories are skipped.
   */
  public int deleteFiles(File... files) {
    int count = 0;
    for (File file : files) {
      if (file == null) {
        continue;
      }
      if (file.exists() && file.isFile() && file.delete()) {
        count++;
      }
    }
    return count;
  }

  public String getPathFromUri(Uri uri, Bundle extras) {
    return resolvePath(uri, extras, null);
  }

  /**
   * Document URIs are checked first, then content URIs, then file URIs, and anything else falls
   * through to the URI string. A null return means no path was found.
   */
  public String resolvePath(Uri uri, Bundle extras, ResultRunnable result) {
    String path = null;
    if (DocumentsContract.isDocumentUri(context, uri)) {
      String authority = uri.getAuthority();
      String docId = DocumentsContract.getDocumentId(uri);
      // A media document id such as image:42 splits into a type prefix and the row id 42. Without
      // a colon the id stays null.
      String[] idVector = docId.split(":");
      String type = context.getContentResolver().getType(uri);

      String id = null;
      if (idVector.length > 1) {
        id = idVector[1];
      }
      // The MIME type chooses the MediaStore table, and the row is looked up by _ID. For example,
      // image/jpeg with id 42 queries the Images table with _id = ? and 42; unknown types use the
      // external Files table.
      if (isMediaStoreDocumentUri(uri)) {
        Uri contentUri;
        String[] queryIdVector;
        if (type != null && type.startsWith("image")) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          queryIdVector = new String[]{id};
        } else if (type != null && type.startsWith("video")) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
          queryIdVector = new String[]{id};
        } else if (type != null && type.startsWith("audio")) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          queryIdVector = new String[]{id};
        } else {
          contentUri = MediaStore.Files.getContentUri("external");
          queryIdVector = new String[]{id};
        }

        String colPath = MediaStore.MediaColumns.DATA;
        String selection = MediaStore.MediaColumns._ID + " = ?";
        Cursor c = null;
        try {
          c = context.getContentResolver().query(contentUri, new String[]{colPath}, selection, queryIdVector, null);
          if (c != null && c.moveToFirst()) {
            int index = c.getColumnIndexOrThrow(colPath);
            path = c.getString(index);
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (c != null) {
            c.close();
          }
        }

        // When no row or no path is found, null is returned.
        if (path == null) {
          return null;
        }

        File file = new File(path);
        // If the file behind the row is gone, the matching MediaStore rows are deleted. The path
        // is still returned, and resolveFile rejects it with its exists check.
        if (!file.exists()) {
          // drop MediaStore entries whose file is gone
          try {
            int deleteCounter = context.getContentResolver().delete(contentUri, selection, queryIdVector);
            AppLog.logDebug(FileShareHelper.class, String.format("Deleted %d corrupt files", deleteCounter));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        // Other document providers are read by copying their content into the cache and using the
        // copy's path.
        File file = copyToCache(uri, type);
        if (file != null) {
          path = file.getAbsolutePath();
        }
      }
    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
      if (isGooglePhotosUri(uri)) {
        // For this authority, the last path segment is used as the path.
        path = uri.getLastPathSegment();
      } else if (isMediaStoreDocumentUri(uri)) {
        path = queryDataColumn(context, uri, null, null);
      } else {
        File file = copyToCache(uri, context.getContentResolver().getType(uri));
        if (file != null) {
          path = file.getAbsolutePath();
        }
      }
    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      // file URIs give their path part directly.
      path = uri.getPath();
    } else {
      // Other schemes return the whole URI string; resolveFile then treats it as a file path.
      path = uri.toString();
    }

    return path;
  }

  /**
   * ACTION_SEND is limited to the app's own package. The file goes out as a FileProvider URI in
   * EXTRA_STREAM with a read grant, and its type comes from the extension.
   */
  public void shareFile(File file) {
    Intent shareIntent = new Intent();
    String extension = getExtension(file);
    Uri shareUri = toContentUri(file, SessionManager.getAppPackageName());
    shareIntent.setPackage(SessionManager.getAppPackageName());
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
    shareIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(shareIntent);
  }
}
