/*
 * Fetches one message with a blocking request and writes its body to an HTML file in the current
 * user's cache directory, then returns that file. It returns null when the manager is gone, no
 * user is signed in, the response lacks messageInfo or body, or the resolved path lies outside the
 * cache directory.
 */
package app.messages.sync;

import app.auth2.SessionManager;
import app.cache3.CacheStorage;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import api.request.ApiRequest2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SaveEmailHtmlTask implements Callable {

  public final WeakReference ownerRef;
  public final String messageId, folderId;

  public SaveEmailHtmlTask(MessageCacheManager owner, String messageId, String folderId) {

    this.ownerRef = new WeakReference<>(owner);
    this.messageId = messageId;
    this.folderId = folderId;
  }

  @Override
  public File call() {

    XwUser user = SessionManager.getCurrentUser();
    MessageCacheManager owner = (MessageCacheManager) ownerRef.get();

    if (owner == null || owner.getContext() == null || user == null) return null;

    Object response = ApiRequest2.newBuilder(owner.getContext())
      .getMessage(messageId, folderId)
      .withDefaultToken().build()
      .executeSync();

    if (response instanceof JSONObject && !((JSONObject)response).isNull("messageInfo") && !((JSONObject)response).isNull("body")) {

      JSONObject json = (JSONObject)response;
      String body = json.optString("body");

      File filePath;
      JSONObject messageJson = json.optJSONObject("messageInfo");
      // The server id falls back to "ID" when absent. For example, id "42" and folderId "7" give
      // Email_42_7.html.
      String filename = String.format(Locale.getDefault(), "Email_%s_%s.html", messageJson != null ? messageJson.optString("id", "ID") : "ID", folderId);
      File cacheDir = CacheStorage.getCacheDir(owner.getContext(), user.getId());
      filePath = new File(cacheDir, filename);

      // The name is built from server and caller values, so the file's canonical path is checked
      // against the cache directory before anything is written.
      if (!isInsideDir(cacheDir, filePath)) {
        return null;
      }

      // A write failure is only logged, and the path is still returned.
      try (FileWriter fw = new FileWriter(filePath)) {
        fw.write(body);
        fw.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return filePath;
    }

    return null;
  }

  /**
   * A trailing separator is added to the prefix so that a sibling directory such as cache2 does
   * not count as inside cache.
   */
  private static boolean isInsideDir(File dir, File file) {
    try {
      String dirPath = dir.getCanonicalPath();
      String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
      return file.getCanonicalPath().startsWith(prefix);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }
}
