// Stand-in for the groupware server (used by the tests and by the README's run): cloud files and
// folders: browse, sync by checksums, search, upload (raw body), download, thumbnails, rename,
// move, delete, favourites, offline marks, tags (status bits from 1024 up), shares with public
// links, attributes, full text, activity log and quota (app/cloud/sync/*, components/cloud/**).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CloudHandler implements StandInServer.Handler {

    @Override
    public boolean handle(Call c) {
        if (c.lpath.startsWith("share/") && c.parts.length == 2) {
            publicShare(c);
            return true;
        }
        if (!c.lpath.startsWith("cloud/")) return false;
        Store s = c.store;
        Store.Account a = c.account();
        Map<String, Object> b = "GET".equals(c.method) || c.is("cloud/Upload") ? null : c.obj();
        long now = System.currentTimeMillis();
        String op = c.lpath.substring("cloud/".length());
        if (op.startsWith("deletetag/")) {
            // GET cloud/DeleteTag/<tagId>: the tag goes, and its bit leaves every file's status.
            Map<String, Object> t = Store.find(a.tags, "id", c.parts[c.parts.length - 1]);
            if (t == null) throw Call.notFound("E_NOT_FOUND", "No tag " + c.parts[c.parts.length - 1]);
            a.tags.remove(t);
            long bit = Json.lng(t, "id", 0);
            for (Map<String, Object> f : a.cloudFiles) {
                if ((Json.lng(f, "status", 0) & bit) == 0) continue;
                f.put("status", Json.lng(f, "status", 0) & ~bit);
                touch(f);
            }
            c.ok("id", bit);
            return true;
        }

        switch (op) {
            case "getfolderlist" -> {
                // SyncFoldersTask: folderList, each folder's children in "folder".
                String parent = c.q("parentId");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> f : a.cloudFolders)
                    if (parent == null ? f.get("parentId") == null : Store.same(f.get("parentId"), parent)) out.add(tree(a, f));
                if (parent != null) folder(a, parent);
                c.ok("folderList", out);
            }
            case "getfolderinfo" -> c.ok("folder", Json.copy(folder(a, c.q("id"))));
            case "getfileinfo" -> c.ok("file", Json.copy(file(a, c.q("id"))));
            case "getfilelist" -> fileList(c, a, b);
            case "searchfilelist" -> search(c, a, b);
            case "upload" -> upload(c, a);
            case "download" -> {
                Map<String, Object> f = file(a, c.q("fileId"));
                c.send(200, mime(f), (byte[]) f.get("_data"));
            }
            case "getgalleryimage", "getthumbnail" -> {
                Map<String, Object> f = file(a, c.q("id"));
                int size = (int) Math.max(c.qLong("width", 0), c.qLong("height", 0));
                byte[] img = Images.thumbnail((byte[]) f.get("_data"), size > 0 ? size : 2048);
                if (img == null && op.equals("getthumbnail")) img = Images.label(Math.max(64, Math.min(size, 512)),
                        Images.colourOf((String) f.get("contentType")), ext((String) f.get("name")), "jpg");
                if (img == null) throw Call.notFound("E_NOT_FOUND", "The file is no picture");
                c.send(200, "image/jpeg", img);
            }
            case "createfolder" -> {
                String name = name(b);
                Map<String, Object> parent = folder(a, Json.str(b, "parentId", null));
                unique(a, parent.get("id"), name, null);
                Map<String, Object> f = s.cloudFolder(a, (String) parent.get("id"), name, false);
                f.put("category", Json.lng(b, "category", 0));
                s.cloudEvent(a, (String) f.get("id"), "1", "Folder " + name + " was created");
                c.ok("id", f.get("id"), "folder", Json.copy(f));
            }
            case "renamefolder" -> {
                Map<String, Object> f = changeable(folder(a, Json.str(b, "id", null)));
                String name = name(b);
                unique(a, f.get("parentId"), name, f.get("id"));
                s.cloudEvent(a, (String) f.get("id"), "2", "Folder " + f.get("name") + " was renamed to " + name);
                f.put("name", name);
                touch(f);
                c.ok("folder", Json.copy(f));
            }
            case "movefolder" -> {
                Map<String, Object> target = folder(a, Json.str(b, "parentId", null));
                List<Object> result = new ArrayList<>();
                for (Object id : ids(b, "idList")) {
                    Map<String, Object> f = changeable(folder(a, id));
                    for (Map<String, Object> t = target; t != null; t = Store.find(a.cloudFolders, "id", t.get("parentId")))
                        if (t == f) throw Call.bad("E_INVALID_TARGET", "A folder cannot move into itself");
                    f.put("parentId", target.get("id"));
                    touch(f);
                    s.cloudEvent(a, (String) f.get("id"), "3", "Folder " + f.get("name") + " was moved to " + target.get("name"));
                    result.add(Json.obj("id", f.get("id"), "state", "SUCCESS"));
                }
                c.ok("resultList", result);
            }
            case "deletefolder" -> {
                Map<String, Object> f = changeable(folder(a, c.q("id")));
                deleteFolder(a, f);
                c.ok("id", f.get("id"));
            }
            case "changefoldercategory" -> {
                Map<String, Object> f = folder(a, Json.str(b, "id", null));
                f.put("category", Json.lng(b, "category", 0));
                touch(f);
                c.ok("folder", Json.copy(f));
            }
            case "markfolderasfavorite", "markfileasfavorite", "markfolderasavailableoffline", "markfileasavailableoffline" -> {
                // FolderFavoriteTask / SetFavoriteTask {idList,isFavorite}; FileOfflineTask (folders) /
                // SetFilesEnabledTask (files) {idList,enable}: answer resultList.
                boolean folders = op.contains("folder");
                String key = op.contains("favorite") ? "isFavorite" : "isOffline";
                boolean value = op.contains("favorite") ? Json.bool(b, "isFavorite", true) : Json.bool(b, "enable", true);
                List<Object> result = new ArrayList<>();
                for (Object id : ids(b, "idList")) {
                    Map<String, Object> x = folders ? folder(a, id) : file(a, id);
                    x.put(key, value);
                    touch(x);
                    result.add(Json.obj("id", x.get("id"), "state", "SUCCESS"));
                }
                c.ok("resultList", result);
            }
            case "renamefile" -> {
                Map<String, Object> f = file(a, Json.str(b, "id", null));
                String name = name(b);
                unique(a, f.get("folderId"), name, f.get("id"));
                s.cloudEvent(a, (String) f.get("id"), "2", "File " + f.get("name") + " was renamed to " + name);
                f.put("name", name);
                touch(f);
                c.ok("file", Json.copy(f));
            }
            case "movefile" -> {
                Map<String, Object> target = folder(a, Json.str(b, "folderId", null));
                List<Object> result = new ArrayList<>();
                for (Object id : ids(b, "idList")) {
                    Map<String, Object> f = file(a, id);
                    f.put("folderId", target.get("id"));
                    f.put("name", free(a, target.get("id"), (String) f.get("name"), f.get("id")));
                    touch(f);
                    s.cloudEvent(a, (String) f.get("id"), "3", "File " + f.get("name") + " was moved to " + target.get("name"));
                    result.add(Json.obj("id", f.get("id"), "state", "SUCCESS"));
                }
                c.ok("resultList", result);
            }
            case "deletefile" -> {
                // ExpungeFilesTask {idList, expunge}: expunge deletes for good, otherwise the file
                // goes to the "Recycle Bin" folder (and is deleted when it is already there).
                boolean expunge = Json.bool(b, "expunge", false);
                List<Object> result = new ArrayList<>();
                for (Object id : ids(b, "idList")) {
                    Map<String, Object> f = file(a, id);
                    Map<String, Object> bin = expunge ? null : recycleBin(c, a);
                    if (bin == null || Store.same(f.get("folderId"), bin.get("id"))) {
                        a.cloudFiles.remove(f);
                        unshare(c.store, f);
                    } else {
                        f.put("folderId", bin.get("id"));
                        f.put("name", free(a, bin.get("id"), (String) f.get("name"), f.get("id")));
                        touch(f);
                    }
                    s.cloudEvent(a, (String) f.get("id"), "6", "File " + f.get("name") + " was deleted");
                    result.add(Json.obj("id", f.get("id"), "state", "SUCCESS"));
                }
                c.ok("resultList", result);
            }
            case "copyemailattachment" -> {
                // CopyFileTask {folderId, id (message id), overwriteOption:"Rename", indexList}
                Map<String, Object> target = folder(a, Json.str(b, "folderId", null));
                Map<String, Object> m = Store.find(a.messages, "id", Json.str(b, "id", null));
                if (m == null) m = Store.find(a.messages, "intId", Json.str(b, "id", null));
                if (m == null) throw Call.notFound("E_NOT_FOUND", "No message " + Json.str(b, "id", null));
                @SuppressWarnings("unchecked") List<byte[]> files = (List<byte[]>) m.get("_files");
                List<Object> parts = Json.arr(m, "bodyParts");
                List<Object> out = new ArrayList<>();
                for (Object ix : ids(b, "indexList")) {
                    int i = (int) Json.toLong(ix, -1);
                    if (i < 0 || i >= files.size()) throw Call.notFound("E_NOT_FOUND", "No attachment " + ix);
                    Map<String, Object> part = MailHandler.cast(parts.get(i));
                    String name = free(a, target.get("id"), Json.str(part, "fileName", "attachment"), null);
                    out.add(Json.copy(s.cloudFile(a, (String) target.get("id"), name, Json.str(part, "contentType", null), files.get(i))));
                }
                c.ok("fileList", out);
            }
            case "createfileshare" -> {
                // RefreshSharesTask {fileIdList, userList}: one share per user, or a public link.
                List<Object> users = b.get("userList") instanceof List ? Json.arr(b, "userList") : new ArrayList<>();
                List<Object> out = new ArrayList<>();
                for (Object id : ids(b, "fileIdList")) {
                    Map<String, Object> f = file(a, id);
                    if (users.isEmpty()) share(c, a, f, "_file", null);
                    for (Object u : users) share(c, a, f, "_file", String.valueOf(u));
                    out.add(Json.copy(f));
                }
                c.ok("fileList", out);
            }
            case "deletefileshare" -> {
                // SyncShareTask {shareId, fileId, crcFlags}: answers the file with its shareList.
                Map<String, Object> f = file(a, Json.str(b, "fileId", null));
                removeShare(c.store, f, Json.str(b, "shareId", null));
                c.ok("file", Json.copy(f));
            }
            case "createfoldershare" -> {
                // FileUnshareTask {folderId, userList, crcFlags}: one share per user, or a public
                // link when the list is empty; answers the folder with its shareList.
                Map<String, Object> f = folder(a, Json.str(b, "folderId", null));
                List<Object> users = b.get("userList") instanceof List ? Json.arr(b, "userList") : new ArrayList<>();
                if (users.isEmpty()) share(c, a, f, "_folder", null);
                for (Object u : users) share(c, a, f, "_folder", String.valueOf(u));
                c.ok("folder", Json.copy(f));
            }
            case "deletefoldershare" -> {
                // FolderShareTask {shareId, folderId, crcFlags}: answers the folder with its shareList.
                Map<String, Object> f = folder(a, Json.str(b, "folderId", null));
                removeShare(c.store, f, Json.str(b, "shareId", null));
                c.ok("folder", Json.copy(f));
            }
            case "gettaglist" -> c.ok("tagList", Json.copy(a.tags));
            case "getavailabletagcolourlist" -> {
                String[] colours = {"#E53935", "#FB8C00", "#FDD835", "#43A047", "#1E88E5", "#8E24AA", "#6D4C41", "#757575"};
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < colours.length; i++) out.add(Json.obj("index", (long) i, "colour", colours[i]));
                c.ok("tagColourList", out);
            }
            case "createtag" -> {
                long bit = 1024;
                while (bit <= 536870912L && Store.find(a.tags, "id", bit) != null) bit <<= 1;
                if (bit > 536870912L) throw Call.bad("E_TAG_LIMIT", "No more tags can be created");
                Map<String, Object> t = Json.obj("id", bit, "name", name(b), "color", Json.lng(b, "color", 0),
                        "menuDisplay", Json.lng(b, "menuDisplay", 0), "created", Store.iso(now), "modified", Store.iso(now));
                a.tags.add(t);
                c.ok("id", bit, "tag", Json.copy(t));
            }
            case "updatetag" -> {
                Map<String, Object> t = Store.find(a.tags, "id", Json.lng(b, "id", 0));
                if (t == null) throw Call.notFound("E_NOT_FOUND", "No tag " + b.get("id"));
                if (b.containsKey("name")) t.put("name", name(b));
                if (b.containsKey("color")) t.put("color", Json.lng(b, "color", 0));
                if (b.containsKey("menuDisplay")) t.put("menuDisplay", Json.lng(b, "menuDisplay", 0));
                t.put("modified", Store.iso(now));
                c.ok("id", t.get("id"), "tag", Json.copy(t));
            }
            case "assigntag", "unassigntag" -> {
                // TagFilesTask {fileIdList, tagId}: a tag is a status bit of the file.
                long tag = Json.lng(b, "tagId", 0);
                if (Store.find(a.tags, "id", tag) == null) throw Call.notFound("E_NOT_FOUND", "No tag " + tag);
                List<Object> out = new ArrayList<>();
                for (Object id : ids(b, "fileIdList")) {
                    Map<String, Object> f = file(a, id);
                    long st = Json.lng(f, "status", 0);
                    f.put("status", op.equals("assigntag") ? st | tag : st & ~tag);
                    touch(f);
                    s.cloudEvent(a, (String) f.get("id"), "5", "Tag " + Store.find(a.tags, "id", tag).get("name") + (op.equals("assigntag") ? " was added" : " was removed"));
                    out.add(Json.copy(f));
                }
                c.ok("fileList", out);
            }
            case "changefileattributes" -> {
                // UpdateAttributesTask {add:[{name,value}], remove:[name], id, trigger}
                Map<String, Object> f = file(a, Json.str(b, "id", null));
                List<Object> attrs = Json.arr(f, "attributeList");
                List<Object> remove = Json.arr(b, "remove");
                if (remove != null) for (Object r : remove) {
                    String name = r instanceof Map ? Json.str(r, "name", null) : String.valueOf(r);
                    attrs.removeIf(x -> Store.same(Json.str(x, "name", null), name));
                }
                List<Object> add = Json.arr(b, "add");
                if (add != null) for (Object r : add) {
                    attrs.removeIf(x -> Store.same(Json.str(x, "name", null), Json.str(r, "name", null)));
                    attrs.add(Json.obj("name", Json.str(r, "name", ""), "value", Json.str(r, "value", "")));
                }
                touch(f);
                c.ok("file", Json.copy(f));
            }
            case "getfilecontentfulltext" -> {
                Map<String, Object> f = file(a, c.q("id"));
                boolean text = "text".equals(f.get("contentType")) || String.valueOf(f.get("contentSubtype")).matches("json|xml|csv|javascript");
                c.ok("fullText", text ? new String((byte[]) f.get("_data"), StandardCharsets.UTF_8) : "", "id", f.get("id"));
            }
            case "geteventlog" -> {
                String id = c.q("objectId");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> e : a.cloudEvents) if (Store.same(e.get("_object"), id)) out.add(Json.copy(e));
                if (!"false".equalsIgnoreCase(c.q("isSortDesc"))) java.util.Collections.reverse(out);
                c.ok("eventList", out);
            }
            case "getaccountinfo" -> {
                long used = 0;
                for (Map<String, Object> f : a.cloudFiles) used += Json.lng(f, "size", 0);
                c.ok("accountInfo", Json.obj("diskSpace", a.cloudQuotaMb * 1024 * 1024, "usedDisKSpace", used,
                        "objectCount", (long) (a.cloudFiles.size() + a.cloudFolders.size()), "fileCount", (long) a.cloudFiles.size(),
                        "folderCount", (long) a.cloudFolders.size()));
            }
            default -> throw Call.notFound("E_NOT_FOUND", "No such cloud call: " + c.path);
        }
        return true;
    }

    // ---- lists

    /** GetFileList: {folderId?, idList:[{id,checksum}], offset, count, sort{field,order}, offline?}. */
    private void fileList(Call c, Store.Account a, Map<String, Object> b) {
        boolean offline = Json.bool(b, "offline", false);
        String folderId = Json.str(b, "folderId", null);
        if (folderId != null) folder(a, folderId);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> f : a.cloudFiles) {
            if (folderId != null && !Store.same(f.get("folderId"), folderId)) continue;
            if (offline && !Json.bool(f, "isOffline", false) && !Json.bool(Store.find(a.cloudFolders, "id", f.get("folderId")), "isOffline", false)) continue;
            hits.add(f);
        }
        sort(hits, Json.map(b, "sort"));
        long offset = Json.lng(b, "offset", 0), count = Json.lng(b, "count", 9999);
        List<Object> known = Json.arr(b, "idList");
        List<Object> fresh = new ArrayList<>(), changed = new ArrayList<>(), deleted = new ArrayList<>(), page = new ArrayList<>();
        for (int i = (int) Math.max(0, offset); i < hits.size() && page.size() < count; i++) {
            Map<String, Object> f = hits.get(i);
            page.add(Json.copy(f));
            Object mine = null;
            if (known != null) for (Object k : known) if (Store.same(k instanceof Map ? ((Map<?, ?>) k).get("id") : k, f.get("id"))) mine = k;
            if (mine == null) fresh.add(Json.copy(f));
            else if (!(mine instanceof Map) || !Store.same(((Map<?, ?>) mine).get("checksum"), f.get("checksum"))) changed.add(Json.copy(f));
        }
        if (known != null) for (Object k : known) {
            Object id = k instanceof Map ? ((Map<?, ?>) k).get("id") : k;
            boolean present = false;
            for (Map<String, Object> f : hits) present |= Store.same(f.get("id"), id);
            if (!present) deleted.add(String.valueOf(id));
        }
        c.ok("new", fresh, "changed", changed, "deleted", deleted, "fileList", page, "count", (long) hits.size());
    }

    /** SearchFileList: searchFilter{pattern{rules[{field:"search",data}],groupOp}, type, dateFrom, dateTo, tags, excludedTags}. */
    private void search(Call c, Store.Account a, Map<String, Object> b) {
        Map<String, Object> filter = Json.map(b, "searchFilter");
        Map<String, Object> pattern = Json.map(filter, "pattern");
        List<Object> rules = Json.arr(pattern, "rules");
        boolean or = Json.lng(pattern, "groupOp", 0) == 1;
        String type = Json.str(filter, "type", "0").toLowerCase(Locale.ROOT);
        long from = Store.time(Json.str(filter, "dateFrom", null)), to = Store.time(Json.str(filter, "dateTo", null));
        List<Object> tags = Json.arr(filter, "tags"), without = Json.arr(filter, "excludedTags");
        String folderId = Json.str(b, "folderId", null);
        boolean deep = Json.bool(b, "includeSubfolders", true);
        List<Object> folders = new ArrayList<>();
        if (folderId != null) collect(a, folder(a, folderId).get("id"), deep, folders);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> f : a.cloudFiles) {
            if (folderId != null && !folders.contains(f.get("folderId"))) continue;
            String hay = (f.get("name") + " " + attributes(f)).toLowerCase(Locale.ROOT);
            if (rules != null && !rules.isEmpty()) {
                boolean all = true, any = false;
                for (Object r : rules) {
                    boolean hit = hay.contains(Json.str(r, "data", "").toLowerCase(Locale.ROOT));
                    all &= hit;
                    any |= hit;
                }
                if (or ? !any : !all) continue;
            }
            String ct = String.valueOf(f.get("contentType"));
            if (!type.equals("0") && !(type.equals("text") ? ct.equals("text") || ct.equals("application") : ct.equals(type))) continue;
            long mod = Store.time(f.get("modified"));
            if ((from > 0 && mod < from) || (to > 0 && mod > to)) continue;
            long st = Json.lng(f, "status", 0);
            boolean ok = true;
            if (tags != null) for (Object t : tags) ok &= (st & Json.toLong(t, 0)) != 0;
            if (without != null) for (Object t : without) ok &= (st & Json.toLong(t, 0)) == 0;
            if (ok) hits.add(f);
        }
        sort(hits, Json.map(b, "sort"));
        long offset = Json.lng(b, "offset", 0), count = Json.lng(b, "count", 50);
        List<Object> out = new ArrayList<>();
        for (int i = (int) Math.max(0, offset); i < hits.size() && out.size() < count; i++) out.add(Json.copy(hits.get(i)));
        c.ok("fileList", out, "count", (long) hits.size());
    }

    private static void collect(Store.Account a, Object folderId, boolean deep, List<Object> out) {
        out.add(folderId);
        if (!deep) return;
        for (Map<String, Object> f : a.cloudFolders) if (Store.same(f.get("parentId"), folderId)) collect(a, f.get("id"), true, out);
    }

    private static void sort(List<Map<String, Object>> files, Map<String, Object> sort) {
        String field = Json.str(sort, "field", "Modified").toLowerCase(Locale.ROOT);
        Comparator<Map<String, Object>> cmp = field.equals("name")
                ? Comparator.comparing(f -> String.valueOf(f.get("name")).toLowerCase(Locale.ROOT))
                : Comparator.comparingLong(f -> Store.time(f.get(field.equals("created") ? "created" : "modified")));
        if ("DESC".equalsIgnoreCase(Json.str(sort, "order", "DESC"))) cmp = cmp.reversed();
        files.sort(cmp);
    }

    // ---- upload / public share

    /** POST cloud/Upload?folderId=&fileName=&option=Rename with the raw file as body -> "state" + "file". */
    private void upload(Call c, Store.Account a) {
        Map<String, Object> target = folder(a, c.q("folderId"));
        String name = c.q("fileName");
        if (name == null || name.isBlank() || name.contains("/")) throw Call.bad("E_INVALID_NAME", "fileName is missing or invalid");
        String type = c.header("Content-Type");
        if (type == null || type.isBlank() || type.startsWith("application/x-www-form-urlencoded")) type = guess(name);
        Map<String, Object> existing = null;
        for (Map<String, Object> f : a.cloudFiles)
            if (Store.same(f.get("folderId"), target.get("id")) && name.equalsIgnoreCase((String) f.get("name"))) existing = f;
        Map<String, Object> f;
        if (existing != null && "overwrite".equalsIgnoreCase(c.q("option"))) {
            f = existing;
            f.put("_data", c.body);
            f.put("size", (long) c.body.length);
            f.put("version", Json.lng(f, "version", 1) + 1);
            touch(f);
        } else {
            if (existing != null && !"rename".equalsIgnoreCase(c.q("option")) && c.q("option") != null)
                throw Call.bad("E_FILE_EXISTS", "A file with this name exists");
            f = c.store.cloudFile(a, (String) target.get("id"), free(a, target.get("id"), name, null), type, c.body);
        }
        c.ok("file", Json.copy(f));
    }

    private void publicShare(Call c) {
        Map<String, Object> share = c.store.shares.get(c.parts[1]);
        if (share == null) throw Call.notFound("E_NOT_FOUND", "This link does not exist (any more)");
        Store.Account a = c.store.accounts.get((Long) share.get("_account"));
        if (share.get("_file") != null) {
            Map<String, Object> f = Store.find(a.cloudFiles, "id", share.get("_file"));
            if (f == null) throw Call.notFound("E_NOT_FOUND", "The shared file was deleted");
            c.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.get("name") + "\"");
            c.send(200, mime(f), (byte[]) f.get("_data"));
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Shared folder</title></head><body><ul>");
        for (Map<String, Object> f : a.cloudFiles)
            if (Store.same(f.get("folderId"), share.get("_folder")))
                html.append("<li>").append(MailHandler.escape(String.valueOf(f.get("name")))).append(" (").append(f.get("size")).append(" bytes)</li>");
        c.text(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
    }

    private static void share(Call c, Store.Account a, Map<String, Object> item, String kind, String user) {
        String id = Store.uuid();
        long now = System.currentTimeMillis();
        Map<String, Object> share = Json.obj("id", id, "link", c.server.getBaseUrl() + "share/" + id, "type", user == null ? 1L : 2L,
                "user", user, "permission", 1L, "created", Store.iso(now), "expires", Store.iso(now + 30L * 86_400_000L));
        list(item).add(share);
        item.put("isShared", true);
        touch(item);
        c.store.shares.put(id, Json.obj("_account", a.id, kind, item.get("id")));
        c.store.cloudEvent(a, (String) item.get("id"), "4", "Shared " + (user == null ? "by link" : "with " + user));
    }

    private static void removeShare(Store s, Map<String, Object> item, String shareId) {
        if (!list(item).removeIf(x -> Store.same(Json.str(x, "id", null), shareId)))
            throw Call.notFound("E_NOT_FOUND", "No share " + shareId);
        s.shares.remove(shareId);
        item.put("isShared", !list(item).isEmpty());
        touch(item);
    }

    private static void unshare(Store s, Map<String, Object> item) {
        for (Object sh : list(item)) s.shares.remove(Json.str(sh, "id", null));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> item) {
        Object l = item.get("shareList");
        if (!(l instanceof List)) item.put("shareList", l = new ArrayList<>());
        return (List<Object>) l;
    }

    // ---- helpers

    /** The ids of a body list: plain ids or {"id": ...} objects; a missing list is empty. */
    private static List<Object> ids(Map<String, Object> b, String key) {
        List<Object> out = new ArrayList<>();
        List<Object> in = Json.arr(b, key);
        if (in != null) for (Object o : in) out.add(o instanceof Map ? ((Map<?, ?>) o).get("id") : o);
        return out;
    }

    private static Map<String, Object> folder(Store.Account a, Object id) {
        Map<String, Object> f = id == null ? null : Store.find(a.cloudFolders, "id", id);
        if (f == null && (id == null || "".equals(id) || "0".equals(String.valueOf(id)))) {
            for (Map<String, Object> x : a.cloudFolders) if (x.get("parentId") == null) return x;
        }
        if (f == null) throw Call.notFound("E_NOT_FOUND", "No folder " + id);
        return f;
    }

    private static Map<String, Object> file(Store.Account a, Object id) {
        Map<String, Object> f = id == null ? null : Store.find(a.cloudFiles, "id", id);
        if (f == null) throw Call.notFound("E_NOT_FOUND", "No file " + id);
        return f;
    }

    private static Map<String, Object> changeable(Map<String, Object> f) {
        if (Json.bool(f, "isProtected", false) || Json.bool(f, "isReadOnly", false))
            throw Call.forbidden("E_FOLDER_PROTECTED", "This folder cannot be changed");
        return f;
    }

    private static Map<String, Object> recycleBin(Call c, Store.Account a) {
        Map<String, Object> root = folder(a, null);
        for (Map<String, Object> f : a.cloudFolders)
            if (Store.same(f.get("parentId"), root.get("id")) && "Recycle Bin".equals(f.get("name"))) return f;
        return c.store.cloudFolder(a, (String) root.get("id"), "Recycle Bin", false);
    }

    private static void deleteFolder(Store.Account a, Map<String, Object> f) {
        for (Map<String, Object> child : new ArrayList<>(a.cloudFolders))
            if (Store.same(child.get("parentId"), f.get("id"))) deleteFolder(a, child);
        a.cloudFiles.removeIf(x -> Store.same(x.get("folderId"), f.get("id")));
        a.cloudFolders.remove(f);
    }

    private static Map<String, Object> tree(Store.Account a, Map<String, Object> f) {
        Map<String, Object> o = MailHandler.cast(Json.copy(f));
        // The app knows the top folder by its all-zero parent id (CloudFolderTable, CloudListFragment).
        if (f.get("parentId") == null) o.put("parentId", "00000000-0000-0000-0000-000000000000");
        List<Object> kids = new ArrayList<>();
        for (Map<String, Object> x : a.cloudFolders) if (Store.same(x.get("parentId"), f.get("id"))) kids.add(tree(a, x));
        if (!kids.isEmpty()) o.put("folder", kids);
        return o;
    }

    private static String name(Map<String, Object> b) {
        String n = Json.str(b, "name", "").trim();
        if (n.isEmpty() || n.contains("/")) throw Call.bad("E_INVALID_NAME", "A name must not be empty or contain '/'");
        return n;
    }

    private static void unique(Store.Account a, Object parent, String name, Object self) {
        for (Map<String, Object> x : a.cloudFolders)
            if (Store.same(x.get("parentId"), parent) && name.equalsIgnoreCase((String) x.get("name")) && !Store.same(x.get("id"), self))
                throw Call.bad("E_NAME_EXISTS", "The name exists in this folder");
        for (Map<String, Object> x : a.cloudFiles)
            if (Store.same(x.get("folderId"), parent) && name.equalsIgnoreCase((String) x.get("name")) && !Store.same(x.get("id"), self))
                throw Call.bad("E_NAME_EXISTS", "The name exists in this folder");
    }

    /** option=Rename: "a.txt" becomes "a (1).txt", "a (2).txt", ... while the name is taken. */
    private static String free(Store.Account a, Object folderId, String name, Object self) {
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String candidate = name;
        for (int n = 1; ; n++) {
            boolean taken = false;
            for (Map<String, Object> x : a.cloudFiles)
                taken |= Store.same(x.get("folderId"), folderId) && candidate.equalsIgnoreCase((String) x.get("name")) && !Store.same(x.get("id"), self);
            if (!taken) return candidate;
            candidate = base + " (" + n + ")" + ext;
        }
    }

    private static void touch(Map<String, Object> x) {
        x.put("modified", Store.iso(System.currentTimeMillis()));
        x.put("checksum", Store.checksum(x.get("id"), x.get("name"), x.get("size"), x.get("status")));
    }

    private static String attributes(Map<String, Object> f) {
        StringBuilder b = new StringBuilder();
        List<Object> attrs = Json.arr(f, "attributeList");
        if (attrs != null) for (Object x : attrs) b.append(Json.str(x, "value", "")).append(' ');
        return b.toString();
    }

    static String mime(Map<String, Object> f) {
        return f.get("contentType") + "/" + f.get("contentSubtype");
    }

    private static String ext(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "FILE" : name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    static String guess(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt") || n.endsWith(".md")) return "text/plain";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
