// Stand-in for the groupware server (used by the tests and by the README's run): contacts
// (contact2), contact photos, the user's own (primary) contact and avatar, and the folder trees of
// the contacts and notes modules (directory/*) (app/contacts/*, contacts/db/*, app/avatar/*,
// app/list/ContactsFragment.java, app/list/FolderFragment.java, app/folders3/*).
package stubs.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ContactHandler implements StandInServer.Handler {

    private static final String[] FIELDS = {"folderId", "prefix", "firstName", "lastName", "middleName", "nickName", "company",
            "jobTitle", "note", "birthday", "contactType", "kind"};
    /** Property arrays and the key holding each entry's value. */
    private static final String[][] PROPS = {{"emails", "address"}, {"numbers", "number"}, {"urls", "url"},
            {"instantMessagings", "instantMessaging"}, {"addresses", "street"}, {"fields", "value"}};

    @Override
    public boolean handle(Call c) {
        String[] p = c.lpath.split("/");
        if (c.is("customer/GetPrimaryContact")) {
            // AvatarFetchTask / AvatarLoadTask: contact.image.data (base64); no "address", whose
            // http imageUrl the app would rewrite to https.
            Store.Account a = c.account();
            Map<String, Object> me = Store.find(a.contacts, "id", a.contactId);
            if (me == null) throw Call.notFound("E_NOT_FOUND", "The primary contact was deleted");
            Map<String, Object> out = MailHandler.cast(Json.copy(me));
            byte[] img = (byte[]) me.get("_image");
            if (img != null) out.put("image", Json.obj("data", Base64.getEncoder().encodeToString(img), "type", "image/jpeg"));
            c.ok("contact", out);
            return true;
        }
        if (p.length > 0 && p[0].equals("contact2")) {
            contacts(c, c.account(), p);
            return true;
        }
        if (p.length > 0 && p[0].equals("directory")) {
            directory(c, c.account());
            return true;
        }
        return false;
    }

    // ---- contact2

    private void contacts(Call c, Store.Account a, String[] p) {
        long now = System.currentTimeMillis();
        if (p.length == 1 && "GET".equals(c.method)) {
            // listContacts: ?[folderId=]&page=&pageSize=&propertyName=lastName+direction=ASC -> contactList
            long folder = c.qLong("folderId", 0);
            long page = Math.max(1, c.qLong("page", 1)), size = Math.max(1, c.qLong("pageSize", 50));
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> x : a.contacts) if (folder <= 0 || Store.same(x.get("folderId"), folder)) hits.add(x);
            hits.sort(Comparator.comparing((Map<String, Object> x) -> Json.str(x, "lastName", "").toLowerCase(Locale.ROOT))
                    .thenComparing(x -> Json.str(x, "firstName", "").toLowerCase(Locale.ROOT)));
            if (c.q("propertyName") != null && c.q("propertyName").toUpperCase(Locale.ROOT).contains("DESC")) java.util.Collections.reverse(hits);
            List<Object> out = new ArrayList<>();
            for (int i = (int) ((page - 1) * size); i < hits.size() && out.size() < size; i++) out.add(Json.copy(hits.get(i)));
            c.ok("contactList", out, "count", (long) hits.size(), "page", page, "pageSize", size);
        } else if (p.length == 1 && "PUT".equals(c.method)) {
            Map<String, Object> b = CalendarHandler.unwrap(c.obj(), "contact");
            Map<String, Object> x = c.store.contact(folder(a, b.get("folderId")).get("id"), "", "", null, null);
            x.put("company", "");
            apply(x, b);
            if (Json.str(x, "firstName", "").isBlank() && Json.str(x, "lastName", "").isBlank() && Json.str(x, "company", "").isBlank())
                throw Call.bad("E_INVALID_CONTACT", "A contact needs a name or a company");
            a.contacts.add(x);
            c.ok("id", x.get("id"), "contact", Json.copy(x));
        } else if (p.length == 1 && "DELETE".equals(c.method)) {
            int n = 0;
            for (Object o : c.list()) {
                Map<String, Object> x = Store.find(a.contacts, "id", o instanceof Map ? ((Map<?, ?>) o).get("id") : o);
                if (x != null && a.contacts.remove(x)) n++;
            }
            c.ok("count", (long) n);
        } else if (p.length == 3 && p[1].equals("_") && p[2].equals("folder")) {
            // moveContactsToFolder: PATCH, target in the Destination header, ids in the body.
            Map<String, Object> target = folder(a, c.header("Destination"));
            int n = 0;
            for (Object o : c.list()) {
                Map<String, Object> x = Store.find(a.contacts, "id", o instanceof Map ? ((Map<?, ?>) o).get("id") : o);
                if (x == null) continue;
                x.put("folderId", target.get("id"));
                x.put("modifiedDate", Store.iso(now));
                n++;
            }
            c.ok("count", (long) n);
        } else if (p.length == 2) {
            Map<String, Object> x = contact(a, p[1]);
            if ("GET".equals(c.method)) {
                c.ok("contact", Json.copy(x));
            } else if ("PUT".equals(c.method)) {
                apply(x, CalendarHandler.unwrap(c.obj(), "contact"));
                c.ok("id", x.get("id"), "contact", Json.copy(x));
            } else {
                throw Call.notFound("E_NOT_FOUND", "No such contact call");
            }
        } else if (p.length == 3 && p[2].equals("image")) {
            Map<String, Object> x = contact(a, p[1]);
            if ("GET".equals(c.method)) {
                byte[] img = (byte[]) x.get("_image");
                if (img == null) throw Call.notFound("E_NOT_FOUND", "The contact has no photo");
                long size = c.qLong("size", 0);
                byte[] out = size > 0 ? Images.thumbnail(img, (int) size) : null;
                c.send(200, "image/jpeg", out != null ? out : img);
            } else if ("DELETE".equals(c.method)) {
                x.remove("_image");
                x.put("modifiedDate", Store.iso(now));
                c.ok("id", x.get("id"));
            } else {
                // updateContactImage: PATCH with the JPEG as the body.
                if (c.body.length == 0 || Images.thumbnail(c.body, 64) == null) throw Call.bad("E_INVALID_IMAGE", "The body is no picture");
                x.put("_image", c.body);
                x.put("modifiedDate", Store.iso(now));
                c.ok("id", x.get("id"));
            }
        } else {
            throw Call.notFound("E_NOT_FOUND", "No such contact call");
        }
    }

    private static Map<String, Object> contact(Store.Account a, String id) {
        Map<String, Object> x = Store.find(a.contacts, "id", id);
        if (x == null) throw Call.notFound("E_NOT_FOUND", "No contact " + id);
        return x;
    }

    /** The contacts folder with this id, or the module's first folder when none is given. */
    private static Map<String, Object> folder(Store.Account a, Object id) {
        Map<String, Object> f = Store.find(a.dirFolders, "id", id);
        if (f != null && Json.lng(f, "moduleId", 0) == 2) return f;
        if (id != null && Json.toLong(id, 0) > 0) throw Call.notFound("E_NOT_FOUND", "No contacts folder " + id);
        for (Map<String, Object> x : a.dirFolders) if (Json.lng(x, "moduleId", 0) == 2) return x;
        throw Call.notFound("E_NOT_FOUND", "No contacts folder");
    }

    /** XwContact.toJson: the live property entries come first; an entry with an empty value marks a deleted one. */
    private static void apply(Map<String, Object> x, Map<String, Object> b) {
        for (String k : FIELDS) if (b.containsKey(k) && !"folderId".equals(k)) x.put(k, b.get(k));
        for (String[] prop : PROPS) {
            List<Object> in = Json.arr(b, prop[0]);
            if (in == null) continue;
            List<Object> kept = new ArrayList<>();
            for (Object o : in) {
                boolean empty = "addresses".equals(prop[0])
                        ? (Json.str(o, "street", "") + Json.str(o, "city", "") + Json.str(o, "zipCode", "") + Json.str(o, "country", "")).isBlank()
                        : Json.str(o, prop[1], "").isBlank();
                if (!empty) kept.add(o);
            }
            x.put(prop[0], kept);
        }
        x.put("modifiedDate", Store.iso(System.currentTimeMillis()));
    }

    // ---- directory folders (contacts: module 2, notes: module 3)

    private void directory(Call c, Store.Account a) {
        if (c.is("directory/GetFolderList")) {
            // FolderSync.withParent -> SaveFoldersTask: folderList, children in "folder".
            long module = c.qLong("moduleId", -1), parent = c.qLong("parentId", -1);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> f : a.dirFolders) {
                boolean top = module >= 0 ? Json.lng(f, "moduleId", 0) == module && Json.lng(f, "parentId", 0) == 0
                        : parent >= 0 ? Json.lng(f, "parentId", 0) == parent : Json.lng(f, "parentId", 0) == 0;
                if (top) out.add(tree(a, f));
            }
            c.ok("folderList", out);
        } else if (c.is("directory/CreateFolder")) {
            // {"name","parentId","moduleId"}
            Map<String, Object> b = c.obj();
            String name = Json.str(b, "name", "").trim();
            if (name.isEmpty()) throw Call.bad("E_INVALID_NAME", "A folder needs a name");
            long parentId = Json.lng(b, "parentId", 0);
            Map<String, Object> parent = Store.find(a.dirFolders, "id", parentId);
            long module = Json.lng(b, "moduleId", parent == null ? 0 : Json.lng(parent, "moduleId", 0));
            if (parentId > 0 && parent == null) throw Call.notFound("E_NOT_FOUND", "No parent folder " + parentId);
            if (module != 2 && module != 3) throw Call.bad("E_INVALID_MODULE", "Folders exist for modules 2 and 3");
            Map<String, Object> f = Json.obj("id", c.store.nextId(), "moduleId", module, "typeId", module == 2 ? 1L : 4L, "parentId", parent == null ? 0L : parentId,
                    "name", name, "isProtected", false, "isPop3", false);
            a.dirFolders.add(f);
            c.ok("id", f.get("id"), "folder", Json.copy(f));
        } else if (c.is("directory/RenameFolder")) {
            Map<String, Object> b = c.obj();
            Map<String, Object> f = own(a, b.get("folderId"));
            String name = Json.str(b, "name", "").trim();
            if (name.isEmpty()) throw Call.bad("E_INVALID_NAME", "A folder needs a name");
            f.put("name", name);
            c.ok("folder", Json.copy(f));
        } else if (c.is("directory/MoveFolder")) {
            Map<String, Object> b = c.obj();
            Map<String, Object> f = own(a, b.get("folderId"));
            long dest = Json.lng(b, "destFolderId", 0);
            Map<String, Object> target = Store.find(a.dirFolders, "id", dest);
            if (target == null || !Store.same(target.get("moduleId"), f.get("moduleId"))) throw Call.notFound("E_NOT_FOUND", "No target folder " + dest);
            for (Map<String, Object> t = target; t != null; t = Store.find(a.dirFolders, "id", t.get("parentId")))
                if (t == f) throw Call.bad("E_INVALID_TARGET", "A folder cannot move into itself");
            f.put("parentId", dest);
            c.ok("folder", Json.copy(f));
        } else if (c.is("directory/DeleteFolder")) {
            Map<String, Object> f = own(a, c.q("folderId"));
            boolean used = false;
            for (Map<String, Object> x : a.dirFolders) used |= Store.same(x.get("parentId"), f.get("id"));
            for (Map<String, Object> x : a.contacts) used |= Store.same(x.get("folderId"), f.get("id"));
            for (Map<String, Object> x : a.widgets) used |= Store.same(x.get("folderId"), f.get("id"));
            if (used) throw Call.bad("E_FOLDER_NOT_EMPTY", "The folder is not empty");
            a.dirFolders.remove(f);
            c.ok("folderId", f.get("id"));
        } else {
            throw Call.notFound("E_NOT_FOUND", "No such directory call");
        }
    }

    private static Map<String, Object> own(Store.Account a, Object id) {
        Map<String, Object> f = Store.find(a.dirFolders, "id", id);
        if (f == null) throw Call.notFound("E_NOT_FOUND", "No folder " + id);
        if (Json.bool(f, "isProtected", false)) throw Call.forbidden("E_FOLDER_PROTECTED", "This folder cannot be changed");
        return f;
    }

    private static Map<String, Object> tree(Store.Account a, Map<String, Object> f) {
        Map<String, Object> o = MailHandler.cast(Json.copy(f));
        List<Object> kids = new ArrayList<>();
        for (Map<String, Object> x : a.dirFolders) if (Store.same(x.get("parentId"), f.get("id"))) kids.add(tree(a, x));
        if (!kids.isEmpty()) o.put("folder", kids);
        return o;
    }
}
