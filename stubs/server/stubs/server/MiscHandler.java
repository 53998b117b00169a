// Stand-in for the groupware server (used by the tests and by the README's run): the rest of the
// endpoints: info/wiki pages, legal texts, module settings / icons / wallpapers, the home
// background, push subscriptions, the RSS and Atom feeds of the news modules and the web module's
// page and its XHR. (The weather module's forecasts come from the provider, WeatherHandler; the
// server names the module's city.)
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class MiscHandler implements StandInServer.Handler {

    private static final String BACKGROUND = "sync/33552c22-00ea-4cc3-9587-1e1d23fd28ee/1/backgroundchanged/";

    @Override
    public boolean handle(Call c) {
        Store s = c.store;
        if (c.is("wiki/GetInfoList")) {
            Store.Account a = c.account();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> w : s.wiki) out.add(Json.copy(w));
            c.ok("infoList", out, "user", a.email);
        } else if (c.is("wiki/GetEntry")) {
            c.account();
            Map<String, Object> w = Store.find(s.wiki, "id", c.q("id"));
            if (w == null) w = Store.find(s.wiki, "link", c.q("id"));
            if (w == null) throw Call.notFound("E_NOT_FOUND", "No info page " + c.q("id"));
            c.ok("html", w.get("_html"), "title", w.get("title"));
        } else if (c.lpath.startsWith("legal/")) {
            // DeclarationLoader -> DeclarationTable.saveDeclaration reads "content" and "type".
            String page = c.lpath.substring(6);
            String text = switch (page) {
                case "imprint" -> "<h1>Imprint</h1><p>Example Ltd., 1 Example Street, Springfield.</p>";
                case "privacy" -> "<h1>Privacy</h1><p>The stand-in server keeps all data in memory and forgets it when it stops.</p>";
                case "terms" -> "<h1>Terms</h1><p>This server is a stand-in for development and tests.</p>";
                default -> throw Call.notFound("E_NOT_FOUND", "No legal page " + page);
            };
            c.ok("content", text, "type", (long) List.of("imprint", "privacy", "terms").indexOf(page));
        } else if (c.is("customer/GetModuleSettings")) {
            // News modules (NewsLoader -> SettingsSyncTask): settings.feeds[] (URLs) and count; the
            // app takes count / url.length() items per feed, so count is large. The weather module
            // (WeatherLoader.loadSettings): settings.city and settings.countryCode.
            c.account();
            String id = c.q("moduleId") == null ? "" : c.q("moduleId");
            String base = c.server.getBaseUrl();
            Map<String, Object> settings = switch (id) {
                case "13" -> Json.obj("city", s.weatherCity, "countryCode", s.weatherCountry);
                case "14" -> Json.obj("feeds", Json.list(base + "feeds/news.rss"), "count", 2500L);
                case "18" -> Json.obj("feeds", Json.list(base + "feeds/tech.atom"), "count", 2500L);
                case "20" -> Json.obj("feeds", Json.list(base + "feeds/news.rss", base + "feeds/tech.atom"), "count", 2500L);
                default -> Json.obj("feeds", new ArrayList<>(), "count", 2500L);
            };
            c.ok("settings", settings, "moduleId", id);
        } else if (c.is("customer/GetModuleIcon") || c.is("customer/GetModuleWallpaper")) {
            c.account();
            String id = c.q("ModuleId") == null ? "0" : c.q("ModuleId");
            boolean icon = c.is("customer/GetModuleIcon");
            c.send(200, icon ? "image/png" : "image/jpeg",
                    Images.label(icon ? 96 : 720, Images.colourOf("module" + id), icon ? id : "", icon ? "png" : "jpg"));
        } else if (c.lpath.startsWith(BACKGROUND)) {
            // BackgroundImageLoader: {"status":true,"data":{"Base64String"}} when the picture changed
            // after the time stamp in the path; "status":true without data otherwise.
            Store.Account a = c.account();
            long since = Json.toLong(c.path.substring(BACKGROUND.length()), 0);
            if (since < a.backgroundChanged) {
                byte[] img = Images.label(720, Images.colourOf(a.email), "", "jpg");
                c.ok(Json.obj("status", true, "data", Json.obj("Base64String", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(img),
                        "changed", a.backgroundChanged)));
            } else {
                c.ok(Json.obj("status", true, "data", null));
            }
        } else if (c.is("notify/Register") || c.is("notify/Update") || c.is("notify/Unregister")) {
            notify(c, c.account());
        } else if (c.is("feeds/news.rss")) {
            c.text(200, "application/rss+xml; charset=utf-8", rss(c.server.getBaseUrl()));
        } else if (c.is("feeds/tech.atom")) {
            c.text(200, "application/atom+xml; charset=utf-8", atom(c.server.getBaseUrl()));
        } else if (c.lpath.startsWith("feeds/images/")) {
            String n = c.parts[c.parts.length - 1];
            c.send(200, "image/jpeg", Images.label(480, Images.colourOf(n), n.replace(".jpg", ""), "jpg"));
        } else if (c.lpath.startsWith("widget/web/")) {
            web(c);
        } else if (c.is("web/update.html")) {
            c.text(200, "text/html; charset=utf-8", page("Update", "<p>Version " + s.currentVersion + " is the current version.</p>"));
        } else {
            return false;
        }
        return true;
    }

    // ---- push subscriptions (SubscriptionTask, ClearCacheTask)

    private void notify(Call c, Store.Account a) {
        Map<String, Object> b = c.obj();
        String id = Json.str(b, "uniqueId", null);
        if (id == null || id.isBlank()) throw Call.bad("E_INVALID_DEVICE", "uniqueId is missing");
        if (Json.map(b, "host") == null) throw Call.bad("E_INVALID_HOST", "host.hostId is missing");
        if (c.is("notify/Unregister")) {
            // Idempotent: ClearCacheTask unregisters the device once for every stored token.
            c.ok("uniqueId", id, "removed", a.subscriptions.remove(id) != null);
            return;
        }
        // Register and Update both replace the device's topic list.
        Map<String, Object> types = Json.map(b, "types");
        Map<String, Object> sub = Json.obj("uniqueId", id, "friendlyName", Json.str(b, "friendlyName", ""),
                "hostId", Json.str(Json.map(b, "host"), "hostId", ""), "types", new ArrayList<>(types == null ? List.of() : types.keySet()),
                "updated", Store.iso(System.currentTimeMillis()));
        a.subscriptions.put(id, sub);
        c.ok("subscription", Json.copy(sub));
    }

    // ---- feeds (FeedLoader: plain URL.openStream, no headers)

    private static final String[][] NEWS = {
            {"Stand-in server starts", "The development server now answers every module of the app."},
            {"Calendar gets recurring events", "Weekly and monthly events are expanded on the server."},
            {"Files can be shared by link", "A public link downloads the shared file without signing in."}};

    private static String rss(String base) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Example news</title><link>" + base + "feeds/news.rss</link><description>News from the stand-in server</description>");
        long now = System.currentTimeMillis();
        for (int i = 0; i < NEWS.length; i++) {
            x.append("<item><title>").append(NEWS[i][0]).append("</title><link>").append(base).append("widget/web/news/").append(i)
                    .append("</link><guid>").append(base).append("news/").append(i).append("</guid><pubDate>")
                    .append(f.format(new Date(now - i * 3_600_000L))).append("</pubDate><description>").append(NEWS[i][1])
                    .append("</description><enclosure url=\"").append(base).append("feeds/images/news").append(i)
                    .append(".jpg\" type=\"image/jpeg\" length=\"0\"/></item>");
        }
        return x.append("</channel></rss>").toString();
    }

    private static String atom(String base) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Tech notes</title><link href=\"" + base + "feeds/tech.atom\"/><updated>" + Store.iso(System.currentTimeMillis()).replace("+0000", "Z") + "</updated>");
        long now = System.currentTimeMillis();
        for (int i = 0; i < NEWS.length; i++) {
            x.append("<entry><title>").append(NEWS[NEWS.length - 1 - i][0]).append("</title><link href=\"").append(base)
                    .append("widget/web/tech/").append(i).append("\"/><id>urn:uuid:").append(new java.util.UUID(42, i))
                    .append("</id><updated>").append(Store.iso(now - i * 7_200_000L).replace("+0000", "Z")).append("</updated><summary>")
                    .append(NEWS[NEWS.length - 1 - i][1]).append("</summary><link rel=\"enclosure\" type=\"image/jpeg\" href=\"")
                    .append(base).append("feeds/images/tech").append(i).append(".jpg\"/></entry>");
        }
        return x.append("</feed>").toString();
    }

    // ---- the web module (module 7): a page plus an XHR list kept per account

    private void web(Call c) {
        String token = c.token();
        Store.Session session = c.store.session(token);
        Store.Account a = session == null || session.mfaPending ? null : c.store.accounts.get(session.accountId);
        if (c.lpath.endsWith("/entries")) {
            // The page's XHR (XwWidgetWebView proxies it with the X-XWORKS headers).
            if (a == null) a = c.account();
            if ("POST".equals(c.method)) {
                String text = c.obj().isEmpty() ? c.bodyText().trim() : Json.str(c.obj(), "text", "").trim();
                if (text.isEmpty()) throw Call.bad("E_EMPTY_TEXT", "Nothing to add");
                a.webEntries.add(Json.obj("text", text, "created", Store.iso(System.currentTimeMillis())));
            }
            c.ok("entries", Json.copy(a.webEntries));
            return;
        }
        if (c.lpath.startsWith("widget/web/news/") || c.lpath.startsWith("widget/web/tech/")) {
            int i = (int) Json.toLong(c.parts[c.parts.length - 1], 0);
            String[] n = NEWS[Math.floorMod(c.lpath.startsWith("widget/web/tech/") ? NEWS.length - 1 - i : i, NEWS.length)];
            c.text(200, "text/html; charset=utf-8", page(n[0], "<p>" + n[1] + "</p>"));
            return;
        }
        String who = a == null ? "<p>Not signed in (no X-XWORKS-TOKEN header).</p>" : "<p>Signed in as <b>" + MailHandler.escape(a.email) + "</b>.</p>";
        String script = "<script>function load(){var x=new XMLHttpRequest();x.open('GET','entries');x.onload=function(){"
                + "var r=JSON.parse(x.responseText);var u=document.getElementById('l');u.innerHTML='';(r.entries||[]).forEach(function(e){"
                + "var li=document.createElement('li');li.textContent=e.text;u.appendChild(li);});};x.send();}"
                + "function add(){var x=new XMLHttpRequest();x.open('POST','entries');x.setRequestHeader('Content-Type','application/json');"
                + "x.onload=load;x.send(JSON.stringify({text:document.getElementById('t').value}));return false;}</script>";
        c.text(200, "text/html; charset=utf-8", page("Web module", who
                + "<form onsubmit=\"return add()\"><input id=\"t\" placeholder=\"Add an entry\"><button>Add</button></form><ul id=\"l\"></ul>"
                + script + "<script>load()</script>"));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + MailHandler.escape(title) + "</title></head><body><h1>" + MailHandler.escape(title) + "</h1>" + body + "</body></html>";
    }
}
