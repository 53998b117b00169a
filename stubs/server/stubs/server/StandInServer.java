// Stand-in for the groupware server (used by the tests and by the README's run).
//
// A small working server, JDK only (com.sun.net.httpserver), that keeps everything in memory and
// answers the endpoints the app's jobs call in the envelope its parsers read:
//   success {"state":"SUCCESS","status":"OK", <payload fields at the top level>}
//   error   {"state":"ERROR","status":"ERROR","message", "error":{"code","message","status"}}
//           with HTTP 400/401/403/404 (the app reads the error stream of non-200 answers).
// Authentication: X-XWORKS-TOKEN; none / "[empty]" -> E_EMPTY_TOKEN, unknown or expired ->
// E_INVALID_TOKEN (HTTP 401). Paths are matched without regard to case.
//
// Users (see Store): demo@example.com / demo (also opens the team room team@example.com),
// alex@example.com / alex, mfa@example.com / mfa (TOTP MFA; the code is printed on stdout).
//
// Endpoints (base URL + path):
//   auth/GetToken, auth/mfa/ValidateCode, auth/RefreshToken, auth/DeleteToken, auth/GetExternalToken,
//   auth/GetMigrationStatus, customer/GetAccountList, customer/GetCustomerDetails,
//   customer/RecoverPassword, customer/ConfirmPassword, settings/GetSettings, version/CheckClientVersion
//   MessageFolder/GetFolderList, MessageFolder/GetFolderStatus, MessageFolder/CreateFolder|RenameFolder|
//   MoveFolder|DeleteFolder, Message/GetMessageList, Message/SearchMessageList, Message/GetMessage,
//   Message/GetMessagePreview, Message/GetMessageInfo, Message/ConvertIntId/<n>, Message/SetMessageFlag,
//   Message/UnsetMessageFlag, Message/MoveMessageList, Message/DeleteMessageList, Message/GetAttachment,
//   Message/GetAccountInfo, Message/CreateNewMessage|CreateReplyMessage|CreateForwardMessage|SaveDraft|
//   CreateQuickReply
//   calendar2 (GET list ?calendarType, POST, PUT), calendar2/<id> (GET, DELETE), event (GET range,
//   POST, PUT), event/GetAccountInfo, event/<cal>/<evt> (GET, DELETE),
//   event/<cal>/<evt>/attachment (GET, DELETE), .../attachment/uploadFromCloud, .../uploadFromDisk
//   todo/<cal> (GET list, filters), todo/todo/<cal>/<id>, todo (POST, PUT), todo/todostate,
//   todo/<cal>/<id> (DELETE)
//   contact2 (GET list, PUT create, DELETE list), contact2/<id> (GET, PUT), contact2/_/folder,
//   contact2/<id>/image (GET, PATCH, DELETE), customer/GetPrimaryContact, directory/GetFolderList,
//   directory/CreateFolder|RenameFolder|MoveFolder|DeleteFolder
//   Dashboard/GetWidgetList, Dashboard/GetWidget, Dashboard/CreateWidget|UpdateWidget|MoveWidgetList|
//   DeleteWidgetList
//   cloud/Upload, cloud/Download, cloud/GetThumbnail, cloud/GetGalleryImage, cloud/GetFolderList,
//   cloud/GetFolderInfo, cloud/GetFileInfo, cloud/GetFileList, cloud/SearchFileList, cloud/CreateFolder,
//   cloud/RenameFolder, cloud/MoveFolder, cloud/DeleteFolder, cloud/ChangeFolderCategory,
//   cloud/MarkFolderAsFavorite, cloud/MarkFileAsFavorite, cloud/MarkFolderAsAvailableOffline,
//   cloud/MarkFileAsAvailableOffline, cloud/RenameFile, cloud/MoveFile, cloud/DeleteFile,
//   cloud/CopyEmailAttachment, cloud/CreateFileShare, cloud/DeleteFileShare, cloud/CreateFolderShare,
//   cloud/DeleteFolderShare, cloud/GetTagList, cloud/GetAvailableTagColourList, cloud/CreateTag,
//   cloud/UpdateTag, cloud/DeleteTag/<id>, cloud/AssignTag, cloud/UnassignTag, cloud/ChangeFileAttributes,
//   cloud/GetFileContentFullText, cloud/GetEventLog, cloud/GetAccountInfo, share/<id> (public link)
//   wiki/GetInfoList, wiki/GetEntry, legal/imprint|privacy|terms, customer/GetModuleSettings,
//   customer/GetModuleIcon, customer/GetModuleWallpaper, sync/33552C22-.../1/backgroundchanged/<ms>,
//   notify/Register|Update|Unregister, feeds/news.rss, feeds/tech.atom, feeds/images/<n>.jpg,
//   widget/web/<uuid>/index.html (+ .../entries XHR), web/update.html
//   weather/weather, weather/forecast, weather/forecast/daily (the weather provider, WeatherHandler)
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** One area's endpoints; answers true when it handled the call. */
    interface Handler {
        boolean handle(Call c) throws Exception;
    }

    private final int requestedPort;
    private final Store store = new Store();
    private final List<Handler> handlers = List.of(new AuthHandler(), new MailHandler(), new CalendarHandler(),
            new TaskHandler(), new ContactHandler(), new NoteHandler(), new CloudHandler(), new MiscHandler(),
            new WeatherHandler());
    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean log;

    /** @param port the port to listen on, 0 for a free one; the server binds 127.0.0.1 only. */
    public StandInServer(int port) {
        this.requestedPort = port;
    }

    public synchronized StandInServer start() throws IOException {
        if (http != null) return this;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", exchange -> {
            Call call = null;
            try {
                call = new Call(exchange, this);
                synchronized (store) {
                    for (Handler h : handlers) if (h.handle(call)) break;
                }
                if (!call.answered) throw Call.notFound("E_NOT_FOUND", "No such endpoint: " + call.method + " /" + call.path);
            } catch (Call.ApiError e) {
                if (call != null) call.error(e);
            } catch (Exception e) {
                e.printStackTrace();
                if (call != null) call.error(new Call.ApiError(500, "E_UNKNOWN_ERROR", "E_SERVER_ERROR", String.valueOf(e)));
            } finally {
                if (log && call != null) System.out.println(call.method + " /" + call.path + (call.query.isEmpty() ? "" : "?" + call.query));
                exchange.close();
            }
        });
        http.start();
        store.baseUrl = getBaseUrl();
        return this;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    public int getPort() {
        if (http == null) throw new IllegalStateException("The server is not started");
        return http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080/ ; the app's base, API and sync URL all point here. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The in-memory data, for tests that want to look behind the API (lock it while reading). */
    public Store store() {
        return store;
    }

    public StandInServer setLogging(boolean on) {
        this.log = on;
        return this;
    }

    /** java stubs.server.StandInServer [port] -- default 8080, 0 picks a free port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = new StandInServer(port).setLogging(true).start();
        System.out.println("Stand-in groupware server at " + server.getBaseUrl());
        System.out.println("Users: demo@example.com / demo, alex@example.com / alex, mfa@example.com / mfa (MFA code printed here)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
