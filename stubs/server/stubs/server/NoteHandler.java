// Stand-in for the groupware server (used by the tests and by the README's run): notes, which the
// server calls widgets (Dashboard/*Widget*): sync list by checksums, read, create, update, move,
// delete (app/notes/WidgetManager.java, NoteDetailFragment.java, app/sync2/ApplySyncTask.java,
// app/jalrerex/WidgetTable.java). Bodies travel base64-encoded, as the app sends and reads them.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NoteHandler implements StandInServer.Handler {

    @Override
    public boolean handle(Call c) {
        if (!c.lpath.startsWith("dashboard/")) return false;
        Store.Account a = c.account();
        long now = System.currentTimeMillis();
        if (c.is("Dashboard/GetWidgetList")) {
            // ?filter=&folderId= (folderId left out = every folder), body {"idList":[{id,checksum}]}:
            // answers new / changed (without body, the app fetches it) / deleted [{id}].
            long folder = c.qLong("folderId", -1);
            List<Object> known = Json.arr(c.obj(), "idList");
            List<Object> fresh = new ArrayList<>(), changed = new ArrayList<>(), deleted = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Map<String, Object> w : a.widgets) {
                if (folder >= 0 && !Store.same(w.get("folderId"), folder)) continue;
                Object mine = null;
                if (known != null) for (Object k : known) if (Store.same(Json.lng(k, "id", 0), w.get("id"))) mine = k;
                Map<String, Object> out = MailHandler.cast(Json.copy(w));
                out.remove("body");
                if (mine == null) fresh.add(out);
                else if (!Store.same(Json.str(mine, "checksum", ""), w.get("checksum"))) changed.add(out);
                seen.add(String.valueOf(w.get("id")));
            }
            if (known != null) for (Object k : known) {
                String id = String.valueOf(Json.lng(k, "id", 0));
                Map<String, Object> w = Store.find(a.widgets, "id", id);
                if (!seen.contains(id) && (w == null || folder >= 0)) deleted.add(Json.obj("id", Json.lng(k, "id", 0)));
            }
            c.ok("new", fresh, "changed", changed, "deleted", deleted);
        } else if (c.is("Dashboard/GetWidget")) {
            c.ok("widget", Json.copy(widget(a, c.q("widgetId"))));
        } else if (c.is("Dashboard/CreateWidget")) {
            Map<String, Object> in = Json.map(c.obj(), "widget");
            if (in == null) throw Call.bad("E_INVALID_WIDGET", "The body needs a widget");
            Map<String, Object> w = Json.obj("id", c.store.nextId(), "type", Json.lng(in, "type", 4), "folderId", folder(a, in.get("folderId")),
                    "subject", "", "body", null, "checksum", "", "modified", Store.iso(now), "isFavorite", false, "uid", Store.uuid(),
                    "changed", false, "deleted", false);
            apply(w, in);
            a.widgets.add(w);
            c.ok("id", w.get("id"), "checksum", w.get("checksum"), "widget", Json.copy(w));
        } else if (c.is("Dashboard/UpdateWidget")) {
            Map<String, Object> in = Json.map(c.obj(), "widget");
            if (in == null) throw Call.bad("E_INVALID_WIDGET", "The body needs a widget");
            Map<String, Object> w = widget(a, in.get("id"));
            if (in.get("folderId") != null) w.put("folderId", folder(a, in.get("folderId")));
            apply(w, in);
            c.ok("id", w.get("id"), "checksum", w.get("checksum"), "widget", Json.copy(w));
        } else if (c.is("Dashboard/MoveWidgetList")) {
            Map<String, Object> b = c.obj();
            Object target = folder(a, b.get("folderId"));
            int n = 0;
            List<Object> list = Json.arr(b, "widgetList");
            if (list != null) for (Object o : list) {
                Map<String, Object> w = Store.find(a.widgets, "id", Json.lng(o, "id", 0));
                if (w == null) continue;
                w.put("folderId", target);
                touch(w);
                n++;
            }
            c.ok("count", (long) n);
        } else if (c.is("Dashboard/DeleteWidgetList")) {
            int n = 0;
            List<Object> list = Json.arr(c.obj(), "idList");
            if (list != null) for (Object o : list) {
                Map<String, Object> w = Store.find(a.widgets, "id", Json.lng(o, "id", 0));
                if (w != null && a.widgets.remove(w)) n++;
            }
            c.ok("count", (long) n);
        } else {
            throw Call.notFound("E_NOT_FOUND", "No such dashboard call");
        }
        return true;
    }

    private static Map<String, Object> widget(Store.Account a, Object id) {
        Map<String, Object> w = Store.find(a.widgets, "id", id);
        if (w == null) throw Call.notFound("E_NOT_FOUND", "No note " + id);
        return w;
    }

    /** A notes folder id (directory folders of module 3); the first notes folder (type 4) when none is given. */
    private static Object folder(Store.Account a, Object id) {
        Map<String, Object> f = Store.find(a.dirFolders, "id", id);
        if (f != null && Json.lng(f, "moduleId", 0) == 3) return f.get("id");
        if (id != null && Json.toLong(id, -1) > 0) throw Call.notFound("E_NOT_FOUND", "No notes folder " + id);
        for (Map<String, Object> x : a.dirFolders) if (Json.lng(x, "moduleId", 0) == 3 && Json.lng(x, "typeId", 0) == 4) return x.get("id");
        throw Call.notFound("E_NOT_FOUND", "No notes folder");
    }

    private static void apply(Map<String, Object> w, Map<String, Object> in) {
        if (in.containsKey("subject")) w.put("subject", Json.str(in, "subject", ""));
        if (in.containsKey("body")) {
            String body = Json.str(in, "body", null);
            if (body != null) {
                try {
                    java.util.Base64.getMimeDecoder().decode(body);
                } catch (IllegalArgumentException e) {
                    throw Call.bad("E_INVALID_BODY", "The note body must be base64");
                }
            }
            w.put("body", body);
        }
        if (in.containsKey("isFavorite")) w.put("isFavorite", Json.bool(in, "isFavorite", false));
        touch(w);
    }

    private static void touch(Map<String, Object> w) {
        w.put("modified", Store.iso(System.currentTimeMillis()));
        w.put("checksum", Store.checksum(w.get("id"), w.get("subject"), w.get("body"), w.get("folderId")));
    }
}
