// Stand-in for the groupware server (used by the tests and by the README's run): calendars
// (calendar2, also the task lists), events with weekly/daily/monthly/yearly recurrence, event
// attachments and the calendar summary (app/calendar/*, app/sync/TaskController.java).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CalendarHandler implements StandInServer.Handler {

    private static final long DAY = 86_400_000L;

    @Override
    public boolean handle(Call c) {
        String[] p = c.lpath.split("/");
        if (p.length == 0 || !(p[0].equals("calendar2") || p[0].equals("event"))) return false;
        Store.Account a = c.account();
        if (p[0].equals("calendar2")) calendars(c, a, p);
        else events(c, a, p);
        return true;
    }

    // ---- calendar2

    private void calendars(Call c, Store.Account a, String[] p) {
        if (p.length == 1 && "GET".equals(c.method)) {
            long type = c.qLong("calendarType", 0);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> cal : a.calendars)
                if (type <= 0 || Json.lng(cal, "calendarType", 1) == type) out.add(Json.copy(cal));
            c.ok("calendarList", out);
        } else if (p.length == 1 && "POST".equals(c.method)) {
            Map<String, Object> b = unwrap(c.obj(), "calendar");
            String name = name(b);
            if (name.isEmpty()) throw Call.bad("E_INVALID_NAME", "A calendar needs a name");
            long type = Json.lng(b, "calendarType", Json.lng(b, "type", 1));
            Map<String, Object> cal = c.store.calendar(a, name, type, false);
            c.ok("calendarId", cal.get("calendarId"), "calendar", Json.copy(cal));
        } else if (p.length == 1 && "PUT".equals(c.method)) {
            Map<String, Object> b = unwrap(c.obj(), "calendar");
            Map<String, Object> cal = calendar(a, b.containsKey("calendarId") ? b.get("calendarId") : b.get("id"));
            String name = name(b);
            if (name.isEmpty()) throw Call.bad("E_INVALID_NAME", "A calendar needs a name");
            cal.put("commonName", name);
            cal.put("modifier", a.id);
            c.ok("calendarId", cal.get("calendarId"), "calendar", Json.copy(cal));
        } else if (p.length == 2 && "GET".equals(c.method)) {
            c.ok("calendar", Json.copy(calendar(a, p[1])));
        } else if (p.length == 2 && "DELETE".equals(c.method)) {
            Map<String, Object> cal = calendar(a, p[1]);
            if (Json.bool(cal, "isProtected", false)) throw Call.forbidden("E_CALENDAR_PROTECTED", "The default calendar cannot be deleted");
            a.calendars.remove(cal);
            a.events.removeIf(e -> Store.same(e.get("calendarId"), cal.get("calendarId")));
            a.todos.removeIf(t -> Store.same(t.get("calendarId"), cal.get("calendarId")));
            c.ok("calendarId", cal.get("calendarId"));
        } else {
            throw Call.notFound("E_NOT_FOUND", "No such calendar call");
        }
    }

    static Map<String, Object> calendar(Store.Account a, Object id) {
        Map<String, Object> cal = Store.find(a.calendars, "calendarId", id);
        if (cal == null) throw Call.notFound("E_NOT_FOUND", "No calendar " + id);
        return cal;
    }

    private static Map<String, Object> defaultCalendar(Store.Account a) {
        for (Map<String, Object> cal : a.calendars) if (Json.lng(cal, "calendarType", 1) == 1) return cal;
        throw Call.notFound("E_NOT_FOUND", "No calendar");
    }

    private static String name(Map<String, Object> b) {
        for (String k : new String[]{"commonName", "name", "summary", "displayName"}) {
            String v = Json.str(b, k, null);
            if (v != null && !v.isBlank()) return v.trim();
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> unwrap(Map<String, Object> b, String key) {
        return b.get(key) instanceof Map ? (Map<String, Object>) b.get(key) : b;
    }

    // ---- event

    private void events(Call c, Store.Account a, String[] p) {
        Store s = c.store;
        long now = System.currentTimeMillis();
        if (p.length == 2 && p[1].equals("getaccountinfo")) {
            // ModuleSyncTask stores this for EventSummary.fromJson: countEventsToday + eventList.
            long today = now / DAY * DAY;
            List<Map<String, Object>> todays = instances(a, null, today, today + DAY);
            List<Map<String, Object>> upcoming = instances(a, null, now, today + 7 * DAY);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> e : upcoming) {
                if (list.size() >= 10) break;
                list.add(Json.obj("eventId", e.get("eventId"), "calendarId", e.get("calendarId"), "uid", e.get("uid"),
                        "summary", e.get("summary"), "description", e.get("description"), "dtStart", e.get("dtStart"),
                        "dtEnd", e.get("dtEnd"), "tzId", e.get("tzId")));
            }
            c.ok("countEventsToday", (long) todays.size(), "eventList", list);
        } else if (p.length == 1 && "GET".equals(c.method)) {
            // getEvents: calendarIds=1&calendarIds=2&start=&end= (device-local time without zone,
            // read as UTC; the range is widened by a day on each side to cover any zone).
            List<String> ids = new ArrayList<>();
            if (c.q("calendarIds") != null) for (String id : c.q("calendarIds").split(",")) if (!id.isBlank()) ids.add(id.trim());
            long start = Store.time(c.q("start")), end = Store.time(c.q("end"));
            if (end <= 0) end = start + 42 * DAY;
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : instances(a, ids, start - DAY, end + DAY)) out.add(Json.copy(e));
            c.ok("eventList", out);
        } else if (p.length == 1 && "POST".equals(c.method)) {
            Map<String, Object> b = unwrap(c.obj(), "event");
            Map<String, Object> cal = b.get("calendarId") == null ? defaultCalendar(a) : calendar(a, b.get("calendarId"));
            Map<String, Object> e = s.event(a, cal.get("calendarId"), Json.str(b, "summary", ""), Json.str(b, "description", ""),
                    Json.str(b, "location", ""), now, now + 3_600_000L);
            apply(e, b);
            a.events.add(e);
            c.ok("eventId", e.get("eventId"), "event", Json.copy(e));
        } else if (p.length == 1 && "PUT".equals(c.method)) {
            update(c, a, unwrap(c.obj(), "event"));
        } else if (p.length >= 3) {
            Map<String, Object> e = event(a, p[1], p[2]);
            if (p.length == 3 && "GET".equals(c.method)) {
                c.ok("event", Json.copy(e));
            } else if (p.length == 3 && "DELETE".equals(c.method)) {
                delete(c, a, e);
            } else if (p.length >= 4 && p[3].equals("attachment")) {
                attachments(c, a, e, p);
            } else {
                throw Call.notFound("E_NOT_FOUND", "No such event call");
            }
        } else {
            throw Call.notFound("E_NOT_FOUND", "No such event call");
        }
    }

    private static Map<String, Object> event(Store.Account a, String calendarId, String eventId) {
        // Event ids are unique per account; calendar 0 stands for "any".
        Map<String, Object> e = Store.find(a.events, "eventId", eventId);
        if (e == null || !(Store.same(e.get("calendarId"), calendarId) || "0".equals(calendarId)))
            throw Call.notFound("E_NOT_FOUND", "No event " + eventId);
        return e;
    }

    private static final String[] FIELDS = {"summary", "description", "location", "tzId", "status", "priority", "private",
            "eventType", "eventState", "organizer", "url", "categories", "attendeeList", "alarms", "comments", "ressources",
            "relatedTo", "timeTransparency", "recurrenceRules", "recurrenceDates", "exceptionDates"};

    /** Copies the event fields the app sends (the same names the app reads back). */
    private static void apply(Map<String, Object> e, Map<String, Object> b) {
        for (String k : FIELDS) if (b.containsKey(k)) e.put(k, b.get(k));
        long start = Store.time(b.get("dtStart")), end = Store.time(b.get("dtEnd"));
        if (start > 0) e.put("dtStart", Store.iso(start));
        if (end > 0) e.put("dtEnd", Store.iso(end));
        if (Store.time(e.get("dtEnd")) < Store.time(e.get("dtStart"))) e.put("dtEnd", e.get("dtStart"));
        long now = System.currentTimeMillis();
        e.put("modifiedDate", Store.iso(now));
        e.put("dtStamp", Store.iso(now));
        e.put("sequenceNumber", Json.lng(e, "sequenceNumber", 0) + 1);
    }

    // Recurrence modes of updateEvent's updateRecurrence and deleteEvent's deleteRecurrence, as
    // EditSaveDialog codes them (option_1 "only this" -> 2, option_2 "this and following" -> 3,
    // option_3 "all" -> 1); 0 (no dialog) and 1 mean the whole event.
    private static final long ONLY_THIS = 2, THIS_AND_FOLLOWING = 3;

    /** updateEvent: PUT event?oldCalendarId=&updateRecurrence= with the event (recurrenceId for modes 2 and 3). */
    private void update(Call c, Store.Account a, Map<String, Object> b) {
        Object id = b.containsKey("eventId") ? b.get("eventId") : b.get("id");
        Map<String, Object> e = Store.find(a.events, "eventId", id);
        if (e == null) throw Call.notFound("E_NOT_FOUND", "No event " + id);
        Object target = b.get("calendarId") != null ? b.get("calendarId") : e.get("calendarId");
        calendar(a, target);
        long mode = c.qLong("updateRecurrence", 0);
        String recurrenceId = Json.str(b, "recurrenceId", null);
        long instance = Store.time(recurrenceId);
        if ((mode == ONLY_THIS || mode == THIS_AND_FOLLOWING) && instance > 0 && isRecurring(e)
                && (mode == ONLY_THIS || instance > Store.time(e.get("dtStart")))) {
            // Only this: the instance leaves the series as an event of its own. This and following:
            // the series ends before the instance and a new series starts with the changes.
            Map<String, Object> split = c.store.event(a, target, "", "", "", 0, 0);
            for (String k : FIELDS) if (e.containsKey(k)) split.put(k, Json.copy(e.get(k)));
            split.put("dtStart", e.get("dtStart"));
            split.put("dtEnd", e.get("dtEnd"));
            split.put("referenceEventId", e.get("eventId"));
            if (mode == ONLY_THIS) {
                split.put("recurrenceRules", new ArrayList<>());
                split.put("exceptionDates", new ArrayList<>());
                apply(split, b);
                split.put("recurrenceRules", new ArrayList<>());
                exclude(e, recurrenceId);
            } else {
                apply(split, b);
                endBefore(e, instance);
            }
            split.remove("recurrenceId");
            a.events.add(split);
            c.ok("eventId", split.get("eventId"), "event", Json.copy(split));
            return;
        }
        e.put("calendarId", Store.find(a.calendars, "calendarId", target).get("calendarId"));
        apply(e, b);
        c.ok("eventId", e.get("eventId"), "event", Json.copy(e));
    }

    /** deleteEvent: DELETE event/<cal>/<evt>[?recurrenceId=&deleteRecurrence=]. */
    private void delete(Call c, Store.Account a, Map<String, Object> e) {
        long mode = c.qLong("deleteRecurrence", 0);
        String rid = c.q("recurrenceId");
        long instance = Store.time(rid);
        if (mode == ONLY_THIS && instance > 0 && isRecurring(e)) {
            exclude(e, rid);
            e.put("modifiedDate", Store.iso(System.currentTimeMillis()));
        } else if (mode == THIS_AND_FOLLOWING && instance > Store.time(e.get("dtStart")) && isRecurring(e)) {
            endBefore(e, instance);
        } else {
            a.events.remove(e);
        }
        c.ok("eventId", e.get("eventId"));
    }

    /** Lets a series end just before the given instance. */
    private static void endBefore(Map<String, Object> e, long instance) {
        MailHandler.cast(Json.arr(e, "recurrenceRules").get(0)).put("until", Store.iso(instance - 1000));
        e.put("modifiedDate", Store.iso(System.currentTimeMillis()));
    }

    private static void exclude(Map<String, Object> e, String recurrenceId) {
        List<Object> ex = Json.arr(e, "exceptionDates");
        if (ex == null) e.put("exceptionDates", ex = new ArrayList<>());
        ex.add(Store.iso(Store.time(recurrenceId)));
    }

    private static boolean isRecurring(Map<String, Object> e) {
        List<Object> rules = Json.arr(e, "recurrenceRules");
        if (rules == null || rules.isEmpty()) return false;
        long f = Json.lng(rules.get(0), "frequency", 0);
        return f >= 4 && f <= 7;
    }

    /** The event instances overlapping [from, to), recurring events expanded (RecurrenceRule codes 4..7). */
    static List<Map<String, Object>> instances(Store.Account a, List<String> calendarIds, long from, long to) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : a.events) {
            Map<String, Object> cal = Store.find(a.calendars, "calendarId", e.get("calendarId"));
            if (cal == null) continue;
            if (calendarIds != null && !calendarIds.isEmpty()) {
                if (!calendarIds.contains(String.valueOf(e.get("calendarId")))) continue;
            } else if (Json.lng(cal, "calendarType", 1) != 1) {
                continue;
            }
            long start = Store.time(e.get("dtStart")), end = Store.time(e.get("dtEnd"));
            long length = Math.max(0, end - start);
            if (!isRecurring(e)) {
                if (start < to && Math.max(end, start + 1) > from) out.add(e);
                continue;
            }
            Map<String, Object> rule = MailHandler.cast(Json.arr(e, "recurrenceRules").get(0));
            long freq = Json.lng(rule, "frequency", 5), interval = Math.max(1, Json.lng(rule, "interval", 1));
            long until = Store.time(Json.str(rule, "until", null));
            if (until <= 0 || Json.str(rule, "until", "").startsWith("0001")) until = Long.MAX_VALUE;
            long count = Json.lng(rule, "count", 0);
            List<Long> skip = new ArrayList<>();
            List<Object> ex = Json.arr(e, "exceptionDates");
            if (ex != null) for (Object x : ex) skip.add(Store.time(x));
            java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(start).atZone(java.time.ZoneOffset.UTC);
            for (int n = 0; n < 5000; n++) {
                long s = t.toInstant().toEpochMilli();
                if (s >= to || s > until || (count > 0 && n >= count)) break;
                if (s + Math.max(length, 1) > from && !skip.contains(s)) {
                    Map<String, Object> inst = MailHandler.cast(Json.copy(e));
                    inst.put("dtStart", Store.iso(s));
                    inst.put("dtEnd", Store.iso(s + length));
                    inst.put("recurrenceId", Store.iso(s));
                    out.add(inst);
                }
                t = freq == 4 ? t.plusDays(interval) : freq == 5 ? t.plusWeeks(interval) : freq == 6 ? t.plusMonths(interval) : t.plusYears(interval);
            }
        }
        out.sort(Comparator.comparingLong(e -> Store.time(e.get("dtStart"))));
        return out;
    }

    // ---- event attachments (CalendarDetailFragment: AttachmentRequest; EventDetailFragment:
    // AttachmentRemoveRequest, CloudAttachmentUploadRequest, which reads the top-level "attachments")

    private void attachments(Call c, Store.Account a, Map<String, Object> e, String[] p) {
        List<Object> list = Json.arr(e, "attachments");
        if (list == null) e.put("attachments", list = new ArrayList<>());
        @SuppressWarnings("unchecked")
        Map<String, byte[]> files = (Map<String, byte[]>) e.computeIfAbsent("_files", k -> new java.util.LinkedHashMap<String, byte[]>());
        if (p.length == 4 && "GET".equals(c.method)) {
            byte[] data = files.get(c.q("fileUri"));
            if (data == null) throw Call.notFound("E_NOT_FOUND", "No such attachment");
            Map<String, Object> att = Store.find(castList(list), "uri", c.q("fileUri"));
            c.send(200, att == null ? "application/octet-stream" : Json.str(att, "formatType", "application/octet-stream"), data);
            return;
        }
        List<Object> added = new ArrayList<>();
        if (p.length == 4 && "DELETE".equals(c.method)) {
            // {"fileUris":[uri]}
            List<Object> uris = Json.arr(c.obj(), "fileUris");
            if (uris != null) for (Object u : uris) {
                files.remove(String.valueOf(u));
                list.removeIf(x -> Store.same(Json.str(x, "uri", null), u));
            }
        } else if (p.length == 5 && p[4].equals("uploadfromcloud") && "POST".equals(c.method)) {
            // {"fileIds":[cloud file id]}
            List<Object> ids = Json.arr(c.obj(), "fileIds");
            if (ids != null) for (Object id : ids) {
                Map<String, Object> f = Store.find(a.cloudFiles, "id", id);
                if (f == null) throw Call.notFound("E_NOT_FOUND", "No cloud file " + id);
                added.add(add(list, files, (String) f.get("name"), f.get("contentType") + "/" + f.get("contentSubtype"), (byte[]) f.get("_data")));
            }
        } else if (p.length == 5 && p[4].equals("uploadfromdisk") && "POST".equals(c.method)) {
            // ?fileName= with the file as the body; its type is guessed from the stream, else the name.
            String name = c.q("fileName");
            if (name == null || name.isBlank()) throw Call.bad("E_INVALID_NAME", "fileName is missing");
            String type = c.header("Content-Type");
            if (type == null || type.isBlank() || type.startsWith("application/x-www-form-urlencoded")) type = CloudHandler.guess(name);
            added.add(add(list, files, name, type, c.body));
        } else {
            throw Call.notFound("E_NOT_FOUND", "No such attachment call");
        }
        e.put("modifiedDate", Store.iso(System.currentTimeMillis()));
        c.ok("attachments", added, "event", Json.copy(e));
    }

    private static Map<String, Object> add(List<Object> list, Map<String, byte[]> files, String name, String type, byte[] data) {
        String uri = "attachment/" + Store.uuid() + "/" + name;
        files.put(uri, data);
        Map<String, Object> att = Json.obj("uri", uri, "fileName", name, "formatType", type, "valueEncoding", "BINARY", "size", (long) data.length);
        list.add(att);
        return att;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> castList(List<Object> l) {
        return (List<Map<String, Object>>) (List<?>) l;
    }
}
