// Stand-in for the groupware server (used by the tests and by the README's run): the in-memory
// data of all accounts (mail, calendar, tasks, contacts, notes, cloud, push subscriptions), the
// session tokens and the seed content the README users start with. Records are plain maps in the
// JSON shape the app reads; keys starting with "_" (file bytes, images) never leave the server.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {

    // Folder types as the app's FolderType enum spells them.
    public static final String INBOX = "1", SENT = "4", DRAFTS = "8", SPAM = "16", TRASH = "32", ARCHIVE = "64", CUSTOM = "256";
    // Message flags (MessageFlag) used by the server.
    public static final long READ = 8, ANSWERED = 2, FORWARDED = 4, FLAGGED = 128, DRAFT = 256;

    /** One account: a user who signs in, or a team room reached through GetExternalToken. */
    public static final class Account {
        public final long id;
        public final String email;
        public String password;
        public String firstName;
        public String lastName;
        public String salutation = "";
        public String question;
        public String answer;
        /** MfaType: 0 off, 1 TOTP, 2 SMS. */
        public int mfa;
        public long productId = 1;
        public String product = "Groupware Basic";
        public long contactId;
        /** Accounts this login may open through customer/GetAccountList and auth/GetExternalToken. */
        public final List<Long> teamIds = new ArrayList<>();
        public long mailQuotaMb = 1024, cloudQuotaMb = 2048;
        public long backgroundChanged;
        public final List<Map<String, Object>> aliases = new ArrayList<>();
        public final List<Map<String, Object>> mailFolders = new ArrayList<>();
        public final List<Map<String, Object>> messages = new ArrayList<>();
        public final List<Map<String, Object>> dirFolders = new ArrayList<>();
        public final List<Map<String, Object>> contacts = new ArrayList<>();
        public final List<Map<String, Object>> widgets = new ArrayList<>();
        public final List<Map<String, Object>> calendars = new ArrayList<>();
        public final List<Map<String, Object>> events = new ArrayList<>();
        public final List<Map<String, Object>> todos = new ArrayList<>();
        public final List<Map<String, Object>> cloudFolders = new ArrayList<>();
        public final List<Map<String, Object>> cloudFiles = new ArrayList<>();
        public final List<Map<String, Object>> tags = new ArrayList<>();
        /** Cloud activity log entries, each with "_object" = the file or folder id. */
        public final List<Map<String, Object>> cloudEvents = new ArrayList<>();
        public final Map<String, Map<String, Object>> subscriptions = new LinkedHashMap<>();
        public final List<Map<String, Object>> webEntries = new ArrayList<>();
        public final List<Map<String, Object>> settings = new ArrayList<>();

        Account(long id, String email, String password, String first, String last) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.firstName = first;
            this.lastName = last;
        }

        public String displayName() {
            return (firstName + " " + lastName).trim();
        }

        public Map<String, Object> folderOfType(String type) {
            for (Map<String, Object> f : mailFolders) if (type.equals(f.get("type"))) return f;
            return null;
        }
    }

    /** A token the server handed out. */
    public static final class Session {
        public final long accountId;
        public final long expires;
        /** Set for the first step of an MFA login: the token only buys auth/mfa/ValidateCode. */
        public final boolean mfaPending;

        Session(long accountId, long expires, boolean mfaPending) {
            this.accountId = accountId;
            this.expires = expires;
            this.mfaPending = mfaPending;
        }
    }

    private final AtomicLong ids = new AtomicLong(5000);
    private final SecureRandom random = new SecureRandom();
    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Session> tokens = new LinkedHashMap<>();
    /** Last MFA code sent per e-mail address (the server prints it; tests read it here). */
    public final Map<String, String> mfaCodes = new LinkedHashMap<>();
    /** Public share links: share id to {"_account", "_file" or "_folder"}. */
    public final Map<String, Map<String, Object>> shares = new LinkedHashMap<>();
    public final List<Map<String, Object>> wiki = new ArrayList<>();
    /** The weather module's city (customer/GetModuleSettings of module 13) and the cities the weather stand-in knows. */
    public String weatherCity = "Berlin", weatherCountry = "DE";
    public final List<Map<String, Object>> weatherCities = new ArrayList<>(List.of(
            Json.obj("name", "Berlin", "country", "DE", "lat", 52.52, "lon", 13.41, "temp", 18.0)));
    public String currentVersion = "6.2.2.9";
    public String minimumVersion = "6.0.0.0";
    public String baseUrl = "http://127.0.0.1/";

    public Store() {
        Account demo = add(new Account(1001, "demo@example.com", "demo", "Demo", "User"));
        demo.question = "What is the name of the demo town?";
        demo.answer = "Springfield";
        Account alex = add(new Account(1002, "alex@example.com", "alex", "Alex", "Example"));
        alex.question = "Which colour has the demo logo?";
        alex.answer = "Blue";
        alex.product = "Groupware Premium";
        alex.productId = 2;
        Account team = add(new Account(1003, "team@example.com", null, "Demo", "Team"));
        Account mfa = add(new Account(1004, "mfa@example.com", "mfa", "Mia", "Factor"));
        mfa.mfa = 1;
        // A login reaches its own account and the team room; the team room is no login of its own.
        demo.teamIds.add(demo.id);
        demo.teamIds.add(team.id);
        alex.teamIds.add(alex.id);
        mfa.teamIds.add(mfa.id);
        for (Account a : accounts.values()) seed(a);
        long now = System.currentTimeMillis();
        wiki.add(Json.obj("id", "getting-started", "date", iso(now - 86_400_000L * 3), "title", "Getting started",
                "description", "How to find your way around mail, calendar, tasks and files.", "link", "getting-started",
                "_html", "<h1>Getting started</h1><p>Open a module from the home screen. Mail, calendar, tasks, contacts, notes and files are kept on this server.</p>"));
        wiki.add(Json.obj("id", "sync", "date", iso(now - 86_400_000L), "title", "Keeping data in sync",
                "description", "Pull down a list to fetch the newest data from the server.", "link", "sync",
                "_html", "<h1>Keeping data in sync</h1><p>Every list refreshes with a pull-down gesture; changes you make are sent at once.</p>"));
    }

    private Account add(Account a) {
        accounts.put(a.id, a);
        return a;
    }

    // ---- ids, times

    public long nextId() {
        return ids.incrementAndGet();
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** The server's date format: yyyy-MM-dd'T'HH:mm:ssZ in UTC, e.g. 2024-05-01T10:00:00+0000. */
    public static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Reads the dates the app sends: epoch millis, ISO with or without zone/millis, +0000 offsets. */
    public static long time(Object v) {
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return 0;
        if (s.matches("-?\\d{9,}")) return Long.parseLong(s);
        // A "+" offset that reached the server unencoded in a query arrives as a space.
        s = s.replaceAll("(\\d\\d:\\d\\d(?:\\.\\d+)?) (\\d\\d:?\\d\\d)$", "$1+$2");
        String t = s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        try {
            return OffsetDateTime.parse(t).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return Instant.parse(t).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return LocalDate.parse(t.length() >= 10 ? t.substring(0, 10) : t).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception ignored) {
        }
        return 0;
    }

    // ---- accounts and tokens

    public Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    public String issueToken(Account a, long validDays, boolean mfaPending) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        long days = validDays > 0 ? Math.min(validDays, 3650) : 180;
        tokens.put(t.toString(), new Session(a.id, System.currentTimeMillis() + (mfaPending ? 600_000L : days * 86_400_000L), mfaPending));
        return t.toString();
    }

    public Session session(String token) {
        Session s = token == null ? null : tokens.get(token);
        if (s != null && s.expires < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        return s;
    }

    /** The account of a full (not MFA-pending) token, else E_EMPTY_TOKEN / E_INVALID_TOKEN. */
    public Account accountForToken(String token) {
        if (token == null || token.isBlank() || "[empty]".equals(token) || "null".equals(token))
            throw new Call.ApiError(401, "E_EMPTY_TOKEN", "E_UNAUTHORIZED", "No session token was sent");
        Session s = session(token);
        if (s == null || s.mfaPending)
            throw new Call.ApiError(401, "E_INVALID_TOKEN", "E_UNAUTHORIZED", "The session token is unknown or expired");
        return accounts.get(s.accountId);
    }

    public String newMfaCode(Account a) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        mfaCodes.put(a.email, code);
        System.out.println("[stand-in server] MFA code for " + a.email + ": " + code);
        return code;
    }

    // ---- list helpers

    /** The record whose key equals id (compared as text, so 12 and "12" match). */
    public static Map<String, Object> find(List<Map<String, Object>> list, String key, Object id) {
        if (id == null) return null;
        String want = String.valueOf(id instanceof Double ? (Object) ((Double) id).longValue() : id);
        for (Map<String, Object> m : list) if (want.equals(String.valueOf(m.get(key)))) return m;
        return null;
    }

    public static boolean same(Object a, Object b) {
        return Objects.equals(a == null ? null : String.valueOf(a), b == null ? null : String.valueOf(b));
    }

    public static String checksum(Object... parts) {
        return Integer.toHexString(Objects.hash(parts)) + Long.toHexString(System.nanoTime() & 0xffff);
    }

    // ---- mail records

    public Map<String, Object> addMailFolder(Account a, String name, String type, long parentId) {
        long now = System.currentTimeMillis();
        Map<String, Object> f = Json.obj("id", nextId(), "moduleId", 1L, "name", name, "type", type, "parentId", parentId,
                "status", "4", "uidValidity", 1L, "uidNext", 1L, "created", iso(now), "modified", iso(now));
        a.mailFolders.add(f);
        return f;
    }

    /** Files a message; parts are {fileName, contentType, _data}. */
    public Map<String, Object> addMessage(Account a, Map<String, Object> folder, String from, String to, String cc, String bcc,
                                          String subject, String html, List<Map<String, Object>> parts, long status, String priority) {
        long now = System.currentTimeMillis();
        List<Object> bodyParts = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        long size = html == null ? 0 : html.getBytes(StandardCharsets.UTF_8).length;
        if (parts != null) {
            for (Map<String, Object> p : parts) {
                byte[] data = (byte[]) p.get("_data");
                bodyParts.add(Json.obj("index", (long) files.size(), "fileName", p.get("fileName"), "contentType", p.get("contentType"), "size", (long) data.length));
                files.add(data);
                size += data.length;
            }
        }
        String uuid = uuid();
        Map<String, Object> m = Json.obj("id", uuid, "intId", nextId(), "folderId", folder.get("id"), "type", "1",
                "feature", files.isEmpty() ? "0" : "1", "date", iso(now), "from", from, "to", to, "cc", cc == null ? "" : cc,
                "bcc", bcc == null ? "" : bcc, "replyTo", from, "subject", subject == null ? "" : subject,
                "priority", priority == null ? "3" : priority, "size", size, "checkSum", checksum(uuid, subject),
                "status", String.valueOf(status), "created", iso(now), "modified", iso(now), "preview", preview(html),
                "body", html == null ? "" : html, "bodyParts", bodyParts);
        m.put("_files", files);
        a.messages.add(m);
        return m;
    }

    public static String preview(String html) {
        if (html == null) return "";
        String t = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
        return t.length() > 160 ? t.substring(0, 160) : t;
    }

    public static String address(String name, String email) {
        return name == null || name.isBlank() ? email : "\"" + name + "\" <" + email + ">";
    }

    // ---- seed content

    private void seed(Account a) {
        long now = System.currentTimeMillis();
        a.backgroundChanged = now;
        a.aliases.add(Json.obj("address", a.email, "displayName", a.displayName(), "type", 2L));
        String local = a.email.substring(0, a.email.indexOf('@'));
        a.aliases.add(Json.obj("address", local + ".alias@example.com", "displayName", a.displayName(), "type", 1L));

        Map<String, Object> inbox = addMailFolder(a, "Inbox", INBOX, 0);
        addMailFolder(a, "Drafts", DRAFTS, 0);
        addMailFolder(a, "Sent", SENT, 0);
        addMailFolder(a, "Spam", SPAM, 0);
        addMailFolder(a, "Trash", TRASH, 0);
        addMailFolder(a, "Archive", ARCHIVE, 0);
        List<Map<String, Object>> parts = new ArrayList<>();
        parts.add(Json.obj("fileName", "welcome.txt", "contentType", "text/plain",
                "_data", ("Hello " + a.firstName + ",\nthis file came with your first message.\n").getBytes(StandardCharsets.UTF_8)));
        addMessage(a, inbox, address("Groupware Team", "team@example.com"), address(a.displayName(), a.email), "", "",
                "Welcome to your mailbox",
                "<p>Hello " + a.firstName + ",</p><p>welcome! This message was put here by the stand-in server.</p>", parts, 0, "3");
        addMessage(a, inbox, address("Alex Example", "alex@example.com"), address(a.displayName(), a.email), "", "",
                "Lunch on Friday?", "<p>Shall we meet for lunch on Friday at noon?</p>", null, READ, "2");

        // The contacts and notes roots are their drawers' section rows (type 20, with the folder
        // menu); the folders under them are contacts folders (type 1) and notes folders (type 4,
        // FolderTable.listFolders for modules 2 and 3). Notes are listed per notes folder.
        Map<String, Object> contactsRoot = Json.obj("id", nextId(), "moduleId", 2L, "typeId", 20L, "parentId", 0L, "name", "Contacts",
                "isProtected", true, "isPop3", false);
        Map<String, Object> notesRoot = Json.obj("id", nextId(), "moduleId", 3L, "typeId", 20L, "parentId", 0L, "name", "Notes",
                "isProtected", true, "isPop3", false);
        Map<String, Object> myNotes = Json.obj("id", nextId(), "moduleId", 3L, "typeId", 4L, "parentId", notesRoot.get("id"), "name", "My notes",
                "isProtected", false, "isPop3", false);
        a.dirFolders.add(contactsRoot);
        a.dirFolders.add(notesRoot);
        a.dirFolders.add(myNotes);

        Map<String, Object> self = contact(contactsRoot.get("id"), a.firstName, a.lastName, a.email, "+49 30 1234 " + (a.id % 1000));
        self.put("_image", Images.label(256, Images.colourOf(a.email), initials(a.firstName, a.lastName), "jpg"));
        a.contactId = (Long) self.get("id");
        a.contacts.add(self);
        for (Account other : accounts.values()) {
            if (other != a && other.password != null)
                a.contacts.add(contact(contactsRoot.get("id"), other.firstName, other.lastName, other.email, null));
        }

        a.widgets.add(Json.obj("id", nextId(), "type", 4L, "folderId", myNotes.get("id"), "subject", "Welcome note",
                "body", java.util.Base64.getEncoder().encodeToString("Notes are kept on the server in **Markdown**.".getBytes(StandardCharsets.UTF_8)),
                "checksum", checksum("note", a.id), "modified", iso(now), "isFavorite", false, "uid", uuid(), "changed", false, "deleted", false));

        Map<String, Object> cal = calendar(a, "Calendar", 1, true);
        Map<String, Object> tasks = calendar(a, "Tasks", 2, true);
        long day = 86_400_000L;
        long tomorrow = (now / day + 1) * day;
        a.events.add(event(a, cal.get("calendarId"), "Team meeting", "Weekly planning", "Room 1", tomorrow + 9 * 3_600_000L, tomorrow + 10 * 3_600_000L));
        Map<String, Object> jf = event(a, cal.get("calendarId"), "Jour fixe", "Every week", "Online", (now / day) * day + 14 * 3_600_000L, (now / day) * day + 15 * 3_600_000L);
        jf.put("recurrenceRules", Json.list(Json.obj("recurrenceRuleId", nextId(), "frequency", 5L, "interval", 1L, "until", "0001-01-01T00:00:00+00:00")));
        a.events.add(jf);
        Map<String, Object> todo = Json.obj("toDoId", nextId(), "calendarId", tasks.get("calendarId"), "accountId", a.id, "uid", uuid(),
                "summary", "Try the stand-in server", "description", "Create, complete and delete a task.", "toDoState", "NEEDSACTION",
                "status", 0L, "priority", 0L, "isPrivate", false, "percentComplete", 0L, "isCancelled", false, "class", "PUBLIC",
                "dtStart", iso(now), "due", iso(tomorrow + 17 * 3_600_000L), "completed", null, "creationDate", iso(now),
                "modifiedDate", iso(now), "dtStamp", iso(now), "tzId", "UTC", "creator", a.id, "modifier", a.id, "sequenceNumber", 0L);
        a.todos.add(todo);

        Map<String, Object> root = cloudFolder(a, null, "My Files", true);
        Map<String, Object> docs = cloudFolder(a, (String) root.get("id"), "Documents", false);
        Map<String, Object> photos = cloudFolder(a, (String) root.get("id"), "Photos", false);
        cloudFile(a, (String) docs.get("id"), "readme.txt", "text/plain",
                ("Files uploaded to " + a.email + " are kept in memory by the stand-in server.\n").getBytes(StandardCharsets.UTF_8));
        cloudFile(a, (String) photos.get("id"), "sample.jpg", "image/jpeg", Images.label(640, 0x1E88E5, "Sample", "jpg"));
        a.tags.add(Json.obj("id", 1024L, "name", "Important", "color", 2L, "menuDisplay", 1L, "created", iso(now), "modified", iso(now)));
        a.tags.add(Json.obj("id", 2048L, "name", "Archived", "color", 7L, "menuDisplay", 0L, "created", iso(now), "modified", iso(now)));

        a.settings.add(Json.obj("name", "language", "value", "en"));
        a.settings.add(Json.obj("name", "timezone", "value", "UTC"));
    }

    private static String initials(String first, String last) {
        return ((first == null || first.isEmpty() ? "" : first.substring(0, 1)) + (last == null || last.isEmpty() ? "" : last.substring(0, 1))).toUpperCase();
    }

    public Map<String, Object> contact(Object folderId, String first, String last, String email, String phone) {
        long now = System.currentTimeMillis();
        List<Object> emails = new ArrayList<>();
        if (email != null) emails.add(Json.obj("address", email, "status", 0L, "preference", 0L, "labels", Json.list("WORK")));
        List<Object> numbers = new ArrayList<>();
        if (phone != null) numbers.add(Json.obj("number", phone, "status", 0L, "preference", 0L, "labels", Json.list("WORK")));
        return Json.obj("id", nextId(), "folderId", folderId, "contactType", 0L, "kind", "individual", "prefix", "",
                "firstName", first, "lastName", last, "middleName", "", "nickName", "", "company", "Example Ltd.", "jobTitle", "",
                "note", "", "birthday", "", "emails", emails, "numbers", numbers, "addresses", new ArrayList<>(), "urls", new ArrayList<>(),
                "instantMessagings", new ArrayList<>(), "fields", new ArrayList<>(), "creationDate", iso(now), "modifiedDate", iso(now));
    }

    public Map<String, Object> calendar(Account a, String name, long type, boolean isDefault) {
        Map<String, Object> c = Json.obj("calendarId", nextId(), "commonName", name, "calendarType", type, "isProtected", isDefault,
                "creator", a.id, "modifier", a.id, "status", "ACTIVE", "version", "2.0", "method", "PUBLISH", "scale", "GREGORIAN",
                "timeZones", Json.list("UTC"));
        a.calendars.add(c);
        return c;
    }

    public Map<String, Object> event(Account a, Object calendarId, String summary, String description, String location, long start, long end) {
        long now = System.currentTimeMillis();
        return Json.obj("eventId", nextId(), "calendarId", calendarId, "uid", uuid(), "summary", summary, "description", description,
                "location", location, "dtStart", iso(start), "dtEnd", iso(end), "tzId", "UTC", "dtStamp", iso(now),
                "creationDate", iso(now), "modifiedDate", iso(now), "creator", a.id, "modifier", a.id, "organizer", a.email,
                "status", 0L, "priority", 0L, "private", 0L, "eventType", "0", "eventState", "0", "sequenceNumber", 0L,
                "attendeeList", new ArrayList<>(), "categories", new ArrayList<>(), "alarms", new ArrayList<>(),
                "attachments", new ArrayList<>(), "recurrenceRules", new ArrayList<>(), "exceptionDates", new ArrayList<>());
    }

    public Map<String, Object> cloudFolder(Account a, String parentId, String name, boolean isProtected) {
        long now = System.currentTimeMillis();
        Map<String, Object> f = Json.obj("id", uuid(), "parentId", parentId, "name", name, "typeId", 0L, "category", 0L,
                "isProtected", isProtected, "isReadOnly", false, "isFavorite", false, "isOffline", false, "isShared", false,
                "status", 0L, "created", iso(now), "modified", iso(now), "shareList", new ArrayList<>(), "attributeList", new ArrayList<>());
        a.cloudFolders.add(f);
        return f;
    }

    public Map<String, Object> cloudFile(Account a, String folderId, String name, String mime, byte[] data) {
        long now = System.currentTimeMillis();
        String[] mt = (mime == null || !mime.contains("/") ? "application/octet-stream" : mime).split("/", 2);
        String id = uuid();
        Map<String, Object> f = Json.obj("id", id, "folderId", folderId, "name", name, "contentType", mt[0], "contentSubtype", mt[1],
                "size", (long) data.length, "version", 1L, "typeId", 1L, "created", iso(now), "modified", iso(now),
                "isFavorite", false, "isShared", false, "isOffline", false, "status", 0L, "checksum", checksum(id, data.length),
                "folderRefId", null, "shareList", new ArrayList<>(), "attributeList", new ArrayList<>());
        f.put("_data", data);
        a.cloudFiles.add(f);
        cloudEvent(a, id, "1", "File " + name + " was uploaded");
        return f;
    }

    /** Adds an entry to the cloud activity log of a file or folder. */
    public void cloudEvent(Account a, String objectId, String type, String description) {
        long now = System.currentTimeMillis();
        Map<String, Object> user = Json.obj("firstName", a.firstName, "lastName", a.lastName);
        Map<String, Object> e = Json.obj("description", description, "eventLog", Json.obj("eventId", uuid(),
                "event", Json.obj("type", type, "timestamp", iso(now), "users", Json.list(user)),
                "customerDetails", Json.obj("mailAddress", a.email, "firstName", a.firstName, "lastName", a.lastName),
                "eventPrio", 0L, "status", 0L, "modifiedDate", iso(now)));
        e.put("_object", objectId);
        a.cloudEvents.add(e);
    }
}
