/*
 * Builds request descriptors for the server API. Each static factory joins the base URL from
 * SessionManager with an endpoint path and optional query, then sets a numeric method code and a
 * mode of 0 or 1 on a fresh ApiRequest. The three URL helpers return plain strings instead. Beyond
 * the factories, the object only carries url, method, mode, payload and body through accessors,
 * and its progress-listener and response-handler getters return null.
 */
package api.request;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

import app.auth2.SessionManager;
import entity.RequestBody;
import entity.ResponseHandler;
import progress.ProgressListener;

public class ApiRequest {
    public int method;
    public int mode;
    public String url;
    public RequestBody payload;
    public JSONObject body;

    /**
     * The id is appended as given, so it must already be URL-safe; with id 42 the result is the
     * base URL followed by cloud/Download?fileId=42.
     */
    public static String downloadUrl(Context context, String id) {
        return String.format(Locale.getDefault(), "%s%s%s", SessionManager.getBaseUrl(), "cloud/Download?", "fileId=" + id);
    }

    /**
     * The id is appended directly to a fixed sync path with no separator added. Like every path
     * here it has no leading slash, so the base URL from SessionManager has to supply the trailing
     * one.
     */
    public static String backgroundChangedUrl(Context context, String id) {
        return String.format(Locale.getDefault(), "%s%s%s", SessionManager.getBaseUrl(), "sync/33552C22-00EA-4CC3-9587-1E1D23FD28EE/1/backgroundchanged/", id);
    }

    public static String galleryImageUrl(Context context, String id) {
        return String.format(Locale.getDefault(), "%s%s%s", SessionManager.getBaseUrl(), "cloud/GetGalleryImage?", "id=" + id);
    }

    public static ApiRequest contactImageRequest(long contactId, int mode) {
        String query = "contactId=" + contactId;

        ApiRequest request = new ApiRequest();
        // The contact id goes into the path, not a query, and the size is fixed at 256; id 7 gives
        // the base URL followed by contact2/7/image?size=256.
        request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "contact2/" + contactId + "/image?size=256"));
        request.setMethod(19);
        request.setMode(0);

        return request;
    }

    public static ApiRequest moduleIconRequest(String moduleId) {
        // The %s placeholder puts moduleId into the query text as given; a null id becomes the
        // literal text null.
        String url = String.format("%s%s?ModuleId=%s", SessionManager.getBaseUrl(), "customer/GetModuleIcon", moduleId);

        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(57);
        request.setMode(0);

        return request;
    }

    public static ApiRequest moduleWallpaperRequest(String moduleId, String wallpaper) {
        String url = wallpaper;

        // A non-null wallpaper string is used as the complete URL unchanged. Only when it is null
        // is the module-wallpaper endpoint built from moduleId.
        if (wallpaper == null) {
            url = String.format("%s%s?ModuleId=%s", SessionManager.getBaseUrl(), "customer/GetModuleWallpaper", moduleId);
        }

        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(64);
        request.setMode(0);

        return request;
    }

    public static ApiRequest primaryContactRequest() {
        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "Customer/GetPrimaryContact"));
        request.setMethod(74);
        request.setMode(0);

        return request;
    }

    public static ApiRequest widgetRequest(long widgetId, long typeId) {
        String query = "widgetId=" + widgetId + "&typeId=4";

        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s%s", SessionManager.getBaseUrl(), "Dashboard/GetWidget?", query));
        request.setMethod(30);
        request.setMode(0);

        return request;
    }

    public static ApiRequest widgetListRequest(long folderId, int filter) {
        String query = "filter=" + filter;

        // A folderId of -1 means no folder, so only the filter is sent. Filter 2 with folder -1
        // gives filter=2, while filter 2 with folder 9 gives filter=2&folderId=9.
        if (folderId != -1L) {
            query = query + "&folderId=" + folderId;
        }

        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s%s", SessionManager.getBaseUrl(), "Dashboard/GetWidgetList?", query));
        request.setMethod(29);
        request.setMode(1);

        return request;
    }

    /**
     * The four widget factories differ only in endpoint and method code and carry no query. Any
     * data they need has to be attached afterwards through setBody or the payload field.
     */
    public static ApiRequest createWidgetRequest() {
        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "Dashboard/CreateWidget"));
        request.setMethod(33);
        request.setMode(1);

        return request;
    }

    public static ApiRequest updateWidgetRequest() {
        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "Dashboard/UpdateWidget"));
        request.setMethod(32);
        request.setMode(1);

        return request;
    }

    public static ApiRequest moveWidgetListRequest() {
        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "Dashboard/MoveWidgetList"));
        request.setMethod(34);
        request.setMode(1);

        return request;
    }

    public static ApiRequest deleteWidgetListRequest() {
        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "Dashboard/DeleteWidgetList"));
        request.setMethod(31);
        request.setMode(1);

        return request;
    }

    public static ApiRequest deleteFolderRequest(String folderId, int mode) {
        ApiRequest request = new ApiRequest();
        // In mode 6 no URL is set, so the returned request keeps a null url while method and mode
        // are still filled in.
        if (mode != 6) {
            request.setUrl(String.format("%s%s%s", SessionManager.getBaseUrl(), "directory/DeleteFolder?folderId=", folderId));
        }
        request.setMethod(6);
        request.setMode(0);
        return request;
    }

    public static ApiRequest createFolderRequest(int mode) {
        ApiRequest request = new ApiRequest();
        if (mode != 6) {
            request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "directory/CreateFolder"));
        }
        request.setMethod(5);
        request.setMode(1);
        return request;
    }

    public static ApiRequest renameFolderRequest(int mode) {
        ApiRequest request = new ApiRequest();
        // In mode 6 neither URL nor method is set here, so method keeps its default of 0.
        if (mode != 6) {
            request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "directory/RenameFolder"));
            request.setMethod(7);
        }
        request.setMode(1);
        return request;
    }

    public static ApiRequest moveFolderRequest(int mode) {
        ApiRequest request = new ApiRequest();
        if (mode != 6) {
            request.setUrl(String.format("%s%s", SessionManager.getBaseUrl(), "directory/MoveFolder"));
        }
        request.setMethod(8);
        request.setMode(1);
        return request;
    }

    public static ApiRequest uploadRenameRequest(String folderId, String fileName) {
        // Null inputs yield a null request rather than an object, so callers must check the result
        // before using it.
        if (fileName == null || folderId == null) {
            return null;
        }

        // Only & in the file name is escaped, as %26, so it cannot split the query. Folder 3 with
        // name a&b.txt gives folderId=3&fileName=a%26b.txt&option=Rename.
        String query = "folderId=" + folderId + "&fileName=" + fileName.replaceAll("&", "%26") + "&option=Rename";

        ApiRequest request = new ApiRequest();
        request.setUrl(String.format("%s%s%s", SessionManager.getBaseUrl(), "cloud/Upload?", query));
        request.setMethod(46);
        request.setMode(1);

        return request;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ProgressListener getProgressListener() {
        return null;
    }

    public RequestBody getPayload() {
        return payload;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public ResponseHandler getResponseHandler() {
        return null;
    }
}
