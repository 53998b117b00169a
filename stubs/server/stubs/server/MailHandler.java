// Stand-in for the groupware server (used by the tests and by the README's run): mail folders,
// message lists, search, flags, move/delete, attachments, sending, replies, forwards and drafts
// (app/messages/sync/*, app/folders/*, app/compose2/*, app/attachment/*, app/notification/task/*).
package stubs.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MailHandler implements StandInServer.Handler {

    @Override
    public boolean handle(Call c) {
        if (!c.lpath.startsWith("message")) return false;
        Store s = c.store;
        // MessageComposer.postSendResult: success is "status":"OK" with "messageId"; a failure's
        // top-level "status" is shown as the error code (MailboxComposeFragment.showSendError).
        c.codeAsStatus = c.is("Message/CreateNewMessage") || c.is("Message/CreateReplyMessage")
                || c.is("Message/CreateForwardMessage") || c.is("Message/SaveDraft");
        Store.Account a = c.account();

        if (c.is("MessageFolder/GetFolderList")) {
            // MessageSyncTask reads "messageFolder"; children go into "messageFolderList". The
            // mailbox itself is the root: id 0, parentId -1, a custom folder (the drawer's section
            // row, XwMessageFolder.getType 20); top-level folders hang under it (parentId 0).
            Map<String, Object> root = Json.obj("id", 0L, "moduleId", 1L, "name", a.email, "type", Store.CUSTOM,
                    "parentId", -1L, "status", "5", "messageFolderList", folderTree(a, 0L));
            c.ok("messageFolder", List.of(root));
        } else if (c.is("MessageFolder/GetFolderStatus")) {
            // FolderSyncTask -> MessageFolderTable.updateCounts matches each entry by its id.
            List<Object> ids = Json.arr(c.obj(), "folderIdList");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> f : a.mailFolders) {
                if (ids != null && !ids.isEmpty() && !contains(ids, f.get("id"))) continue;
                Map<String, Object> st = counts(a, f);
                st.put("id", f.get("id"));
                st.put("parentId", f.get("parentId"));
                out.add(st);
            }
            c.ok("folderList", out);
        } else if (c.is("MessageFolder/CreateFolder")) {
            Map<String, Object> b = c.obj();
            String name = Json.str(b, "folderName", Json.str(b, "name", "")).trim();
            long parent = Json.lng(b, "parentId", 0);
            if (name.isEmpty()) throw Call.bad("E_INVALID_NAME", "A folder needs a name");
            if (parent > 0 && Store.find(a.mailFolders, "id", parent) == null) throw Call.notFound("E_NOT_FOUND", "No parent folder " + parent);
            for (Map<String, Object> f : a.mailFolders)
                if (Store.same(f.get("parentId"), parent) && name.equalsIgnoreCase((String) f.get("name")))
                    throw Call.bad("E_FOLDER_EXISTS", "A folder with this name exists");
            Map<String, Object> f = s.addMailFolder(a, name, Store.CUSTOM, parent);
            c.ok("id", f.get("id"), "folder", Json.copy(f));
        } else if (c.is("MessageFolder/RenameFolder")) {
            Map<String, Object> b = c.obj();
            Map<String, Object> f = customFolder(a, Json.lng(b, "folderId", 0));
            String name = Json.str(b, "folderName", Json.str(b, "name", "")).trim();
            if (name.isEmpty()) throw Call.bad("E_INVALID_NAME", "A folder needs a name");
            f.put("name", name);
            f.put("modified", Store.iso(System.currentTimeMillis()));
            c.ok("folder", Json.copy(f));
        } else if (c.is("MessageFolder/MoveFolder")) {
            Map<String, Object> b = c.obj();
            Map<String, Object> f = customFolder(a, Json.lng(b, "folderId", 0));
            long parent = Json.lng(b, "parentId", 0);
            if (parent != 0 && Store.find(a.mailFolders, "id", parent) == null) throw Call.notFound("E_NOT_FOUND", "No target folder");
            for (long p = parent; p != 0; p = Json.lng(Store.find(a.mailFolders, "id", p), "parentId", 0))
                if (Store.same(p, f.get("id"))) throw Call.bad("E_INVALID_TARGET", "A folder cannot move into itself");
            f.put("parentId", parent);
            c.ok("folder", Json.copy(f));
        } else if (c.is("MessageFolder/DeleteFolder")) {
            Map<String, Object> f = customFolder(a, c.qLong("folderId", 0));
            deleteFolder(a, f);
            c.ok();
        } else if (c.is("Message/GetMessageList") || c.is("Message/SearchMessageList")) {
            list(c, a);
        } else if (c.is("Message/GetMessage")) {
            Map<String, Object> m = message(a, c.q("messageId"));
            c.ok("messageInfo", Json.copy(m), "body", m.get("body"));
        } else if (c.is("Message/GetMessagePreview")) {
            c.ok("preview", message(a, c.q("messageId")).get("preview"));
        } else if (c.is("Message/GetMessageInfo")) {
            Map<String, Object> info = cast(Json.copy(message(a, c.q("messageId"))));
            info.remove("body");
            c.ok("messageInfo", info);
        } else if (c.lpath.startsWith("message/convertintid/")) {
            // Request code 93: the app wraps the plain-text answer as {"status":"OK","result":...}.
            Map<String, Object> m = Store.find(a.messages, "intId", c.parts[c.parts.length - 1]);
            if (m == null) throw Call.notFound("E_NOT_FOUND", "No message with this number");
            c.text(200, "text/plain; charset=utf-8", (String) m.get("id"));
        } else if (c.is("Message/SetMessageFlag") || c.is("Message/UnsetMessageFlag")) {
            Map<String, Object> b = c.obj();
            long flag = Json.lng(b, "status", 0);
            boolean set = c.is("Message/SetMessageFlag");
            int n = 0;
            for (Map<String, Object> m : messages(a, Json.arr(b, "messageIdList"))) {
                long st = Json.toLong(m.get("status"), 0);
                m.put("status", String.valueOf(set ? st | flag : st & ~flag));
                m.put("modified", Store.iso(System.currentTimeMillis()));
                n++;
            }
            c.ok("count", (long) n);
        } else if (c.is("Message/MoveMessageList")) {
            // MessageBatchTask: {"messageIdList":[{messageId,feature}],"folderId"}; "status":"OK" moves locally.
            Map<String, Object> b = c.obj();
            Map<String, Object> target = Store.find(a.mailFolders, "id", b.get("folderId"));
            if (target == null) throw Call.notFound("E_NOT_FOUND", "No target folder");
            int n = 0;
            for (Map<String, Object> m : messages(a, Json.arr(b, "messageIdList"))) {
                m.put("folderId", target.get("id"));
                n++;
            }
            c.ok("count", (long) n);
        } else if (c.is("Message/DeleteMessageList")) {
            // DeleteMessagesTask: deleteMode "1" deletes for good, "0" moves to Trash.
            Map<String, Object> b = c.obj();
            boolean purge = "1".equals(Json.str(b, "deleteMode", "0"));
            Map<String, Object> trash = a.folderOfType(Store.TRASH);
            int n = 0;
            for (Map<String, Object> m : messages(a, Json.arr(b, "messageIdList"))) {
                if (purge || Store.same(m.get("folderId"), trash.get("id"))) a.messages.remove(m);
                else m.put("folderId", trash.get("id"));
                n++;
            }
            c.ok("count", (long) n);
        } else if (c.is("Message/GetAttachment")) {
            Map<String, Object> m = message(a, c.q("messageId"));
            @SuppressWarnings("unchecked") List<byte[]> files = (List<byte[]>) m.get("_files");
            int idx = (int) c.qLong("attachmentId", -1);
            if (idx < 0 || idx >= files.size()) throw Call.notFound("E_NOT_FOUND", "No such attachment");
            Map<String, Object> part = cast(Json.arr(m, "bodyParts").get(idx));
            c.send(200, Json.str(part, "contentType", "application/octet-stream"), files.get(idx));
        } else if (c.is("Message/GetAccountInfo")) {
            Map<String, Object> info = stats(a);
            Map<String, Object> out = Json.obj("accountInfo", info);
            out.putAll(info);
            c.ok(out);
        } else if (c.is("Message/CreateNewMessage") || c.is("Message/CreateReplyMessage")
                || c.is("Message/CreateForwardMessage") || c.is("Message/SaveDraft")) {
            compose(c, a);
        } else if (c.is("Message/CreateQuickReply")) {
            // app/messages/sync/ReplyMessageTask: {"originalId","replyMessage"} -> "messageId".
            Map<String, Object> b = c.obj();
            Map<String, Object> orig = message(a, Json.str(b, "originalId", null));
            String to = (String) (orig.get("replyTo") != null && !"".equals(orig.get("replyTo")) ? orig.get("replyTo") : orig.get("from"));
            String text = Json.str(b, "replyMessage", "");
            String subject = String.valueOf(orig.get("subject"));
            if (!subject.toLowerCase(Locale.ROOT).startsWith("re:")) subject = "Re: " + subject;
            Map<String, Object> sent = send(s, a, to, "", "", subject, "<p>" + escape(text).replace("\n", "<br>") + "</p>", new ArrayList<>(), "3");
            orig.put("status", String.valueOf(Json.toLong(orig.get("status"), 0) | Store.ANSWERED));
            c.ok("messageId", sent.get("id"));
        } else {
            return false;
        }
        return true;
    }

    // ---- folders

    private List<Object> folderTree(Store.Account a, Object parent) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : a.mailFolders) {
            if (!Store.same(Json.lng(f, "parentId", 0), parent)) continue;
            Map<String, Object> o = cast(Json.copy(f));
            o.putAll(counts(a, f));
            List<Object> kids = folderTree(a, f.get("id"));
            if (!kids.isEmpty()) o.put("messageFolderList", kids);
            out.add(o);
        }
        return out;
    }

    private static Map<String, Object> counts(Store.Account a, Map<String, Object> f) {
        long all = 0, unread = 0;
        for (Map<String, Object> m : a.messages) {
            if (!Store.same(m.get("folderId"), f.get("id"))) continue;
            all++;
            if ((Json.toLong(m.get("status"), 0) & Store.READ) == 0) unread++;
        }
        return Json.obj("unread", unread, "objCount", all);
    }

    private static Map<String, Object> customFolder(Store.Account a, long id) {
        Map<String, Object> f = Store.find(a.mailFolders, "id", id);
        if (f == null) throw Call.notFound("E_NOT_FOUND", "No folder " + id);
        if (!Store.CUSTOM.equals(f.get("type"))) throw Call.forbidden("E_FOLDER_PROTECTED", "System folders cannot be changed");
        return f;
    }

    private static void deleteFolder(Store.Account a, Map<String, Object> f) {
        for (Map<String, Object> child : new ArrayList<>(a.mailFolders))
            if (Store.same(child.get("parentId"), f.get("id"))) deleteFolder(a, child);
        a.messages.removeIf(m -> Store.same(m.get("folderId"), f.get("id")));
        a.mailFolders.remove(f);
    }

    // ---- messages

    private void list(Call c, Store.Account a) {
        Map<String, Object> b = c.obj();
        long folderId = Json.lng(b, "folderId", Json.toLong(c.q("folderId"), 0));
        Map<String, Object> page = Json.map(b, "page");
        long size = page != null ? Json.lng(page, "size", 50) : Json.lng(b, "count", Json.lng(b, "pageSize", 50));
        long offset = page != null ? (Math.max(1, Json.lng(page, "page", 1)) - 1) * size : Json.lng(b, "offset", 0);
        boolean asc = "ASC".equalsIgnoreCase(Json.str(b, "order", "DESC"));
        long dayLimit = Json.lng(b, "dayLimit", 0);
        Map<String, Object> filter = Json.map(b, "searchFilter");
        List<Object> rules = Json.arr(filter, "searchFilterRules");
        boolean and = Json.lng(filter, "logicalOperator", 0) == 1;
        long now = System.currentTimeMillis();

        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> m : a.messages) {
            if (folderId > 0 && !Store.same(m.get("folderId"), folderId)) continue;
            if (dayLimit > 0 && dayLimit < 9999 && Store.time(m.get("date")) < now - dayLimit * 86_400_000L) continue;
            if (rules != null && !rules.isEmpty() && !matches(m, rules, and)) continue;
            hits.add(m);
        }
        hits.sort(Comparator.comparingLong(m -> Store.time(m.get("date"))));
        if (!asc) java.util.Collections.reverse(hits);
        List<Object> out = new ArrayList<>();
        for (int i = (int) Math.max(0, offset); i < hits.size() && out.size() < size; i++) out.add(Json.copy(hits.get(i)));
        c.ok("messageList", out, "count", (long) hits.size(), "offset", offset, "pageSize", size);
    }

    /** comparator 0: text contains; 8: status flag set; 9: status flag not set. */
    private static boolean matches(Map<String, Object> m, List<Object> rules, boolean and) {
        boolean any = false, all = true;
        for (Object r : rules) {
            String field = Json.str(r, "field", "");
            String data = Json.str(r, "data", "");
            long cmp = Json.lng(r, "comparator", 0);
            boolean hit;
            if ("status".equalsIgnoreCase(field)) {
                long flag = Json.toLong(data, 0);
                boolean isSet = (Json.toLong(m.get("status"), 0) & flag) != 0;
                hit = cmp == 9 ? !isSet : isSet;
            } else {
                String text = "search".equalsIgnoreCase(field)
                        ? m.get("subject") + " " + m.get("from") + " " + m.get("to") + " " + m.get("preview")
                        : String.valueOf(m.get(field));
                hit = text.toLowerCase(Locale.ROOT).contains(data.toLowerCase(Locale.ROOT));
            }
            any |= hit;
            all &= hit;
        }
        return and ? all : any;
    }

    private static Map<String, Object> message(Store.Account a, String id) {
        Map<String, Object> m = Store.find(a.messages, "id", id);
        if (m == null) m = Store.find(a.messages, "intId", id);
        if (m == null) throw Call.notFound("E_NOT_FOUND", "No message " + id);
        return m;
    }

    /** The messages named in a messageIdList of {messageId} objects or plain ids. */
    private static List<Map<String, Object>> messages(Store.Account a, List<Object> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (ids == null) return out;
        for (Object o : ids) {
            Object id = o instanceof Map ? ((Map<?, ?>) o).get("messageId") : o;
            Map<String, Object> m = Store.find(a.messages, "id", id);
            if (m == null) m = Store.find(a.messages, "intId", id);
            if (m != null && !out.contains(m)) out.add(m);
        }
        return out;
    }

    static Map<String, Object> stats(Store.Account a) {
        long used = 0, unread = 0;
        for (Map<String, Object> m : a.messages) {
            used += Json.lng(m, "size", 0);
            if ((Json.toLong(m.get("status"), 0) & Store.READ) == 0) unread++;
        }
        return Json.obj("diskSpace", a.mailQuotaMb * 1024 * 1024, "usedDisKSpace", used, "unreadMessageCount", unread,
                "messageCount", (long) a.messages.size());
    }

    // ---- compose

    /** MessageComposeTask.buildPayload: subject, body, from/replyTo{email,displayName}, toList/ccList/bccList,
     *  attachmentList[{filename,contentType,body(base64)}], cloudFileIdAttachmentList, originalId, formerId. */
    private void compose(Call c, Store.Account a) {
        Store s = c.store;
        Map<String, Object> b = c.obj();
        boolean draft = c.is("Message/SaveDraft");
        String to = recipients(Json.arr(b, "toList")), cc = recipients(Json.arr(b, "ccList")), bcc = recipients(Json.arr(b, "bccList"));
        if (!draft && to.isEmpty() && cc.isEmpty() && bcc.isEmpty())
            throw Call.bad("E_MESSAGE_INVALID_RECIPIENT", "A message needs at least one recipient");
        List<Map<String, Object>> parts = new ArrayList<>();
        List<Object> atts = Json.arr(b, "attachmentList");
        if (atts != null) {
            for (Object o : atts) {
                byte[] data;
                try {
                    data = Base64.getMimeDecoder().decode(Json.str(o, "body", ""));
                } catch (IllegalArgumentException e) {
                    throw Call.bad("E_MESSAGE_PAYLOAD_FORMAT", "An attachment is not base64");
                }
                parts.add(Json.obj("fileName", Json.str(o, "filename", Json.str(o, "fileName", "attachment")),
                        "contentType", Json.str(o, "contentType", "application/octet-stream"), "_data", data));
            }
        }
        List<Object> cloudIds = Json.arr(b, "cloudFileIdAttachmentList");
        if (cloudIds != null) {
            for (Object id : cloudIds) {
                Map<String, Object> f = Store.find(a.cloudFiles, "id", id);
                if (f == null) throw Call.notFound("E_NOT_FOUND", "No cloud file " + id);
                parts.add(Json.obj("fileName", f.get("name"), "contentType", f.get("contentType") + "/" + f.get("contentSubtype"), "_data", f.get("_data")));
            }
        }
        String subject = Json.str(b, "subject", "");
        String body = Json.str(b, "body", "");
        if (!Json.bool(b, "isHtmlMessage", true)) body = "<pre>" + escape(body) + "</pre>";
        String priority = Json.str(b, "priority", "3");
        Map<String, Object> from = Json.map(b, "from");
        String fromAddr = Store.address(Json.str(from, "displayName", a.displayName()), Json.str(from, "email", a.email));

        Map<String, Object> former = Store.find(a.messages, "id", b.get("formerId"));
        if (former != null && Store.same(former.get("folderId"), a.folderOfType(Store.DRAFTS).get("id"))) a.messages.remove(former);

        Map<String, Object> result;
        if (draft) {
            result = s.addMessage(a, a.folderOfType(Store.DRAFTS), fromAddr, to, cc, bcc, subject, body, parts, Store.DRAFT | Store.READ, priority);
        } else {
            result = send(s, a, to, cc, bcc, subject, body, parts, priority);
            result.put("from", fromAddr);
            Map<String, Object> orig = Store.find(a.messages, "id", b.get("originalId"));
            if (orig != null) {
                long flag = c.is("Message/CreateForwardMessage") ? Store.FORWARDED : Store.ANSWERED;
                orig.put("status", String.valueOf(Json.toLong(orig.get("status"), 0) | flag));
            }
        }
        c.ok("messageId", result.get("id"), "message", Json.copy(result));
    }

    /** Files the message in Sent and delivers a copy to the Inbox of every local recipient. */
    static Map<String, Object> send(Store s, Store.Account a, String to, String cc, String bcc, String subject, String body,
                                    List<Map<String, Object>> parts, String priority) {
        for (String addr : (to + "," + cc + "," + bcc).split(",")) {
            String email = emailOf(addr);
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw Call.bad("E_MESSAGE_INVALID_RECIPIENT", "Not an e-mail address: " + addr.trim());
        }
        String from = Store.address(a.displayName(), a.email);
        Map<String, Object> sent = s.addMessage(a, a.folderOfType(Store.SENT), from, to, cc, "", subject, body, parts, Store.READ, priority);
        sent.put("bcc", bcc);
        List<Store.Account> delivered = new ArrayList<>();
        // Addresses with no local account get no copy. This stub puts mail only into in-memory
        // accounts, while a real mail server would pass such mail on to the recipient's own
        // server.
        for (String addr : (to + "," + cc + "," + bcc).split(",")) {
            Store.Account r = s.byEmail(emailOf(addr));
            if (r == null || delivered.contains(r)) continue;
            delivered.add(r);
            s.addMessage(r, r.folderOfType(Store.INBOX), from, to, cc, "", subject, body, parts, 0, priority);
        }
        return sent;
    }

    private static String recipients(List<Object> list) {
        StringBuilder b = new StringBuilder();
        if (list == null) return "";
        for (Object o : list) {
            String email = o instanceof Map ? Json.str(o, "email", "") : String.valueOf(o);
            if (email.isBlank()) continue;
            if (b.length() > 0) b.append(", ");
            b.append(Store.address(o instanceof Map ? Json.str(o, "displayName", null) : null, email.trim()));
        }
        return b.toString();
    }

    static String emailOf(String addr) {
        String t = addr == null ? "" : addr.trim();
        int lt = t.lastIndexOf('<'), gt = t.lastIndexOf('>');
        return (lt >= 0 && gt > lt ? t.substring(lt + 1, gt) : t).trim();
    }

    static String escape(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean contains(List<Object> ids, Object id) {
        for (Object o : ids) if (Store.same(o instanceof Double ? (Object) ((Double) o).longValue() : o, id)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }
}
