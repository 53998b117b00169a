/*
 * Loads the user's background image for a CacheManager on a worker thread. It first decodes the
 * cached file, or the placeholder resource, and posts it to the listener through the manager's
 * main handler. When refresh is set, it then asks the server for a newer image, stores it under a
 * new stamped file and posts the decoded result a second time. The cache file is named by the
 * stamp kept in user preference 3, so writing a new stamp changes which file later loads read. The
 * manager is held weakly, so a manager that has been collected makes call return without doing
 * anything.
 */
package app.cache.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import api.request.ApiRequest;
import api.request.ApiRequest2;
import app.cache3.CacheStorage;
import app.auth2.SessionManager;
import app.core.AppLog;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import http.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BackgroundImageLoader implements Callable<Void> {
    public final int placeholderResId;
    public final boolean refresh;
    /**
     * Weak so a queued loader doesn't keep the manager alive; call reads it once into a local, and
     * the posted lambdas hold that local strongly until they run.
     */
    public final WeakReference<CacheManager> viewRef;

    public BackgroundImageLoader(CacheManager cacheManager, int placeholderResId, boolean refresh) {
        this.viewRef = new WeakReference<>(cacheManager);
        this.placeholderResId = placeholderResId;
        this.refresh = refresh;
    }

    /**
     * Runs on the main thread through the handler; if no listener is set at that moment, the
     * bitmap is dropped.
     */
    public static void postBackground(CacheManager cacheManager, Bitmap bitmap) {
        CacheListener listener = cacheManager.getListener();
        if (listener != null)
            listener.onBackgroundLoaded(bitmap);
    }

    /**
     * Delivers exactly as postBackground does: onBackgroundLoaded has no refreshed flag, so with
     * refresh set the listener gets two calls it cannot tell apart.
     */
    public static void postRefreshedBackground(CacheManager cacheManager, Bitmap bitmap) {
        CacheListener listener = cacheManager.getListener();
        if (listener != null)
            listener.onBackgroundLoaded(bitmap);
    }

    /**
     * Falls back to the placeholder both when the file is missing and when BitmapFactory returns
     * null for an unreadable file, so the listener gets loadPlaceholder's result in either case.
     */
    public final Bitmap decodeOrPlaceholder(Context context, File file) {
        if (!file.exists())
            return loadPlaceholder(context);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return ((bitmap == null) ? loadPlaceholder(context) : bitmap);
    }

    @Override
    public Void call() {
        XwUser xwUser = SessionManager.getCurrentUser();
        CacheManager cacheManager = this.viewRef.get();
        // Without a live manager or a signed-in user nothing is posted at all.
        if (cacheManager == null || xwUser == null)
            return null;
        long userId = xwUser.getId();
        // HH is the 24-hour clock, so 1 PM and 1 AM give different digits; the stamp only names the
        // file and is sent back as lastChanged.
        String newTimestamp = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(new Date());
        // Stamp of the cached image, or the fixed fallback when preference 3 is unset; it selects
        // the cache file and is sent to the server as lastChanged.
        String lastChanged = xwUser.getPreferences().getOrDefault(3, "19700101000000");
        File file = CacheStorage.getCacheFile(cacheManager.getContext(), userId, "33552C22-00EA-4CC3-9587-1E1D23FD28EE", "backgroundchanged", lastChanged);
        Bitmap bitmap = decodeOrPlaceholder(cacheManager.getContext(), file);
        // The cached image is posted before any network work so the screen need not wait; with
        // refresh off this is the only delivery.
        cacheManager.getMainHandler().post(() -> postBackground(cacheManager, bitmap));
        if (!this.refresh)
            return null;
        BufferedReader bufferedReader = null;
        try {
            // The request carries the current stamp; a reply with status true and non-null data is
            // taken as a newer image.
            String url = ApiRequest.backgroundChangedUrl(cacheManager.getContext(), lastChanged);
            URL requestUrl = new URL(url);
            HttpURLConnection httpURLConnection = (new HttpRequest(requestUrl)).openConnection("GET");
            httpURLConnection.setDoInput(true);
            String requestId = String.valueOf(System.currentTimeMillis());
            Map<String, String> headers = ApiRequest2.newBuilder(cacheManager.getContext()).withDefaultToken().buildOnMain().initHeaders(cacheManager.getContext());
            AppLog.logDebug(ApiRequest2.class, String.format("%s [GET] %s", new Object[] { requestId, requestUrl.toString() }));
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header values can carry the access token, so only the header name is logged
                AppLog.logDebug(ApiRequest2.class, String.format("%s %s : %s", new Object[] { requestId, entry.getKey(), "***" }));
                httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            StringBuilder stringBuilder = new StringBuilder();
            InputStream inputStream;
            // Non-200 replies are still read, from the error stream, so their JSON body goes
            // through the same parsing.
            if (responseCode == 200) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
            }
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1024);
            while (true) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    stringBuilder.append(line);
                    continue;
                }
                break;
            }
            String body = stringBuilder.toString();
            // An empty body becomes {} so the JSONObject constructor succeeds; it has no status,
            // so nothing is saved.
            if (body.isEmpty())
                body = "{}";
            JSONObject response = new JSONObject(body);
            if (!response.isNull("status") && response.getBoolean("status")) {
                if (!response.isNull("data")) {
                    // The old file is deleted and the new stamp stored before the write, so later
                    // loads look for the file named by newTimestamp.
                    if (file.exists())
                        file.delete();
                    file = CacheStorage.getCacheFile(cacheManager.getContext(), userId, "33552C22-00EA-4CC3-9587-1E1D23FD28EE", "backgroundchanged", newTimestamp);
                    xwUser.getPreferences().setPreference(3, newTimestamp, 2);
                    saveBase64Image(response.getJSONObject("data").optString("Base64String"), file);
                }
            }
        } catch (Exception ex) {
            // Failures in the request, parsing or saving are logged and swallowed; the code below
            // still decodes and posts a second bitmap.
            ex.printStackTrace();
            AppLog.logWarningWithThrowable(getClass(), ex.getMessage(), ex);
        } finally {
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
        }
        // file is the newly written file when data came back, otherwise the original, so the
        // second post may repeat the first image.
        Bitmap refreshedBitmap = decodeOrPlaceholder(cacheManager.getContext(), file);
        cacheManager.getMainHandler().post(() -> postRefreshedBackground(cacheManager, refreshedBitmap));
        return null;
    }

    public final Bitmap loadPlaceholder(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), this.placeholderResId);
    }

    /**
     * Strips a data-URI prefix: "data:image/png;base64,XYZ" splits into two parts and only "XYZ"
     * is decoded, while a string without "base64," stays one part and is decoded whole.
     * Base64.decode runs outside the try, so malformed input throws up to call's catch, whereas
     * write errors are only printed.
     */
    public final void saveBase64Image(String base64, File target) {
        String[] parts = base64.split("base64,");
        if (parts.length > 1)
            base64 = parts[1];
        byte[] imageBytes = Base64.decode(base64, 0);
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(target));
            outputStream.write(imageBytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
        }
    }
}
