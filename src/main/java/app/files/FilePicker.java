/*
 * Lets the user pick files with the system content chooser and turns the result into copies in the
 * media cache. pickFile starts an ACTION_GET_CONTENT chooser from a fragment. The Intent that
 * comes back is then passed to processPickResult. That method either answers the callback with an
 * empty list or starts a SelectionResolver thread. The thread clears the cache directory, resolves
 * each picked URI to a path through FileShareHelper, and copies each existing file into
 * MediaCacheManager. It then hands the list to the callback, either on its own thread or posted to
 * the main looper.
 */
package app.files;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melrolix.directbox.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.cache3.MediaCacheManager;
import app.helper.BaseHelper;
import app.helper.FileSelectCallback;
import app.ui2.BaseDialogFragment;

public class FilePicker extends BaseHelper {

  public FilePicker(Context context) {
    super(context);
  }

  /**
   * Returns the text after the last dot of the absolute path, so /x/photo.jpg gives jpg. With no
   * dot, lastIndexOf is -1 and the whole path comes back.
   */
  public String getExtension(File file) {
    String path = file.getAbsolutePath();
    return path.substring(path.lastIndexOf(".") + 1);
  }

  public void pickFile(BaseDialogFragment fragment, int requestCode, String title, String mimeType, boolean multiple) {
    // From Q on no permission is checked. Below Q the chooser opens only if the fragment already
    // holds READ_EXTERNAL_STORAGE; otherwise the method returns without doing anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || fragment.hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
      fileIntent.setType(mimeType);
      fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
      // With multiple selection the picked items arrive as ClipData, which collectFiles reads
      // before the single data URI.
      fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
      try {
        // The fragment receives the result under requestCode. Any exception while starting the
        // chooser is logged and reported with a short toast.
        fragment.startActivityForResult(Intent.createChooser(fileIntent, title), requestCode);
      } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public void processPickResult(BaseDialogFragment fragment, Intent data, FileSelectCallback callback) {
    // Uses the same permission rule as pickFile, and a null fragment below Q counts as no
    // permission. The callback still runs on the main thread with an empty list, so the caller
    // gets an answer even when nothing can be read.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (fragment == null || !fragment.hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE))) {
      callback.setItems(new ArrayList<>());
      new Handler(Looper.getMainLooper()).post(callback);
      return;
    }

    // Path lookups and copies do content queries and file I/O, so they run on a new thread built
    // from this helper's context.
    new SelectionResolver(context, data, callback).start();
  }

  /**
   * Resolves picked URIs to cached copies off the main thread. The helper and the callback are
   * also held strongly, as the helper is made here and callers pass callbacks nothing else holds.
   */
  public static class SelectionResolver extends Thread {
    public final Intent intent;
    /**
     * Holds the FileShareHelper made in the constructor, not a Context; run reads it back with a
     * cast.
     */
    public final WeakReference contextRef;
    public final WeakReference callbackRef;
    public final FileShareHelper helper;
    public final FileSelectCallback callback;

    public SelectionResolver(Context context, Intent intent, FileSelectCallback callback) {
      this.helper = new FileShareHelper(context);
      this.contextRef = new WeakReference(helper);
      this.callbackRef = new WeakReference(callback);
      this.callback = callback;
      this.intent = intent;
    }

    /**
     * Multi-select results are read from ClipData, one item at a time. Otherwise the single
     * getData URI is resolved together with the intent extras. Items that can't be resolved are
     * skipped, so the list may be shorter than the selection or empty, and a null intent gives an
     * empty list.
     */
    public final List collectFiles(FileShareHelper helper, Intent intent) {
      List files = new ArrayList();
      if (intent == null) {
        return files;
      }
      File file;
      ClipData clipData = intent.getClipData();
      if (clipData != null) {
        for (int i = 0; i < clipData.getItemCount(); i++) {
          file = resolveFile(helper, clipData.getItemAt(i).getUri(), null);
          if (file != null) {
            files.add(file);
          }
        }
      } else {
        Bundle extras = intent.getExtras();
        file = resolveFile(helper, intent.getData(), extras);
        if (file != null) {
          files.add(file);
        }
      }
      return files;
    }

    /**
     * Returns null for a null URI, for no path, or for a path with no existing file. Otherwise it
     * copies the URI's content into the cache under the file's name, so a path ending in IMG_1.jpg
     * gives a cached copy named IMG_1.jpg.
     */
    public final File resolveFile(FileShareHelper helper, Uri uri, Bundle extras) {
      if (uri == null) {
        return null;
      }
      String path = helper.getPathFromUri(uri, extras);
      if (path == null || path.isEmpty()) {
        return null;
      }
      File file = new File(path);
      if (!file.exists()) {
        return null;
      }
      String name = file.getName();
      return MediaCacheManager.getInstance().copyToCache(helper.getContext(), uri, name);
    }

    @Override
    public void run() {
      super.run();

      FileShareHelper helper = (FileShareHelper) contextRef.get();
      if (helper == null) {
        return;
      }
      // Deletes the plain files directly in the cache directory before new copies are made.
      helper.clearCache();

      List files = collectFiles(helper, intent);
      FileSelectCallback callback = (FileSelectCallback) callbackRef.get();
      if (callback != null) {
        callback.setItems(files);
        // The callback decides whether it runs on this worker thread or is posted to the main
        // looper.
        if (callback.shouldPostToMainThread()) {
          new Handler(Looper.getMainLooper()).post(callback);
        } else {
          callback.run();
        }
      }
    }
  }
}
