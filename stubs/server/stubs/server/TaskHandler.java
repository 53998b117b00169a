// Stand-in for the groupware server (used by the tests and by the README's run): to-dos in task
// lists (calendars of type 2): list with the app's virtual list filters, read, create, update,
// change state, delete (app/sync/TaskController.java, components/tasks/cache/TaskTable.java).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TaskHandler implements StandInServer.Handler {

    private static final long DAY = 86_400_000L;

    /** The fields XwTask.toJson sends and TaskTable / TaskController read back. */
    private static final String[] FIELDS = {"summary", "description", "toDoState", "status", "isPrivate", "priority",
            "percentComplete", "isCancelled", "organizer", "location", "duration", "class", "url", "categories",
            "attendeeList", "alarms", "comments", "contacts", "recurrenceRules", "requestStatuses", "tzId"};

    @Override
    public boolean handle(Call c) {
        String[] p = c.lpath.split("/");
        if (p.length == 0 || !p[0].equals("todo")) return false;
        Store.Account a = c.account();
        long now = System.currentTimeMillis();

        if (p.length == 2 && p[1].equals("todostate")) {
            // updateTodoState: the to-do JSON with the new toDoState.
            Map<String, Object> b = CalendarHandler.unwrap(c.obj(), "toDo");
            Map<String, Object> t = todo(a, b.get("toDoId"));
            state(t, Json.str(b, "toDoState", Json.str(t, "toDoState", "NEEDSACTION")));
            t.put("modifiedDate", Store.iso(now));
            c.ok("toDoId", t.get("toDoId"), "toDo", Json.copy(t));
        } else if (p.length == 4 && p[1].equals("todo") && "GET".equals(c.method)) {
            Map<String, Object> t = todo(a, p[3]);
            if (!Store.same(t.get("calendarId"), p[2])) throw Call.notFound("E_NOT_FOUND", "No to-do " + p[3] + " in list " + p[2]);
            c.ok("toDo", Json.copy(t));
        } else if (p.length == 1 && "POST".equals(c.method)) {
            Map<String, Object> b = CalendarHandler.unwrap(c.obj(), "toDo");
            Map<String, Object> list = taskList(a, b.get("calendarId"));
            if (Json.str(b, "summary", "").isBlank()) throw Call.bad("E_INVALID_SUMMARY", "A to-do needs a summary");
            Map<String, Object> t = Json.obj("toDoId", c.store.nextId(), "calendarId", list.get("calendarId"), "accountId", a.id,
                    "uid", Store.uuid(), "toDoState", "NEEDSACTION", "status", 0L, "priority", 0L, "isPrivate", false,
                    "percentComplete", 0L, "isCancelled", false, "class", "PUBLIC", "completed", null, "creationDate", Store.iso(now),
                    "dtStamp", Store.iso(now), "tzId", "UTC", "creator", a.id, "modifier", a.id, "sequenceNumber", 0L);
            apply(t, b);
            a.todos.add(t);
            c.ok("toDoId", t.get("toDoId"), "toDo", Json.copy(t));
        } else if (p.length == 1 && "PUT".equals(c.method)) {
            Map<String, Object> b = CalendarHandler.unwrap(c.obj(), "toDo");
            Map<String, Object> t = todo(a, b.get("toDoId"));
            if (b.get("calendarId") != null) t.put("calendarId", taskList(a, b.get("calendarId")).get("calendarId"));
            apply(t, b);
            t.put("modifier", a.id);
            c.ok("toDoId", t.get("toDoId"), "toDo", Json.copy(t));
        } else if (p.length == 3 && "DELETE".equals(c.method)) {
            Map<String, Object> t = todo(a, p[2]);
            if (!Store.same(t.get("calendarId"), p[1])) throw Call.notFound("E_NOT_FOUND", "No to-do " + p[2] + " in list " + p[1]);
            a.todos.remove(t);
            c.ok("toDoId", t.get("toDoId"));
        } else if (p.length == 2 && "GET".equals(c.method)) {
            list(c, a, p[1]);
        } else {
            throw Call.notFound("E_NOT_FOUND", "No such to-do call");
        }
        return true;
    }

    /**
     * getTodos / getTodoFilter3 / getTodoFilter4. calendarId 0 (or a virtual list id) means every
     * task list. filter (TaskController.updateRecurrence): 1 all, 2 high priority, 3 due today,
     * 4 due (open with a due date), 5 private, 6 overdue; none = the whole list.
     */
    private void list(Call c, Store.Account a, String calendarId) {
        long filter = c.qLong("filter", 0);
        long page = Math.max(1, c.qLong("page", 1)), size = Math.max(1, c.qLong("pageSize", 25));
        boolean oneList = Store.find(a.calendars, "calendarId", calendarId) != null;
        long now = System.currentTimeMillis(), endOfToday = (now / DAY + 1) * DAY;
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> t : a.todos) {
            Map<String, Object> cal = Store.find(a.calendars, "calendarId", t.get("calendarId"));
            if (cal == null) continue;
            if (oneList && !Store.same(t.get("calendarId"), calendarId)) continue;
            boolean open = !"COMPLETED".equalsIgnoreCase(Json.str(t, "toDoState", "")) && !"3".equals(Json.str(t, "toDoState", ""));
            long due = Store.time(t.get("due"));
            long prio = Json.lng(t, "priority", 0);
            boolean keep = switch ((int) filter) {
                case 2 -> prio > 0 && prio <= 4;
                case 3 -> open && due > 0 && due < endOfToday;
                case 4 -> open && due > 0;
                case 5 -> Json.bool(t, "isPrivate", false);
                case 6 -> open && due > 0 && due < now;
                default -> true;
            };
            if (keep) hits.add(t);
        }
        String sortField = c.q("sortField") == null ? "due" : c.q("sortField");
        Comparator<Map<String, Object>> order = "summary".equalsIgnoreCase(sortField)
                ? Comparator.comparing(t -> Json.str(t, "summary", "").toLowerCase(Locale.ROOT))
                : Comparator.comparingLong(t -> {
                    long d = Store.time(t.get("due".equalsIgnoreCase(sortField) ? "due" : "creationDate"));
                    return d == 0 ? Long.MAX_VALUE : d;
                });
        if ("DESC".equalsIgnoreCase(c.q("sortOrder"))) order = order.reversed();
        hits.sort(order);
        List<Object> out = new ArrayList<>();
        for (int i = (int) ((page - 1) * size); i < hits.size() && out.size() < size; i++) out.add(Json.copy(hits.get(i)));
        c.ok("toDoList", out, "count", (long) hits.size(), "page", page, "pageSize", size);
    }

    private static Map<String, Object> todo(Store.Account a, Object id) {
        Map<String, Object> t = Store.find(a.todos, "toDoId", id);
        if (t == null) throw Call.notFound("E_NOT_FOUND", "No to-do " + id);
        return t;
    }

    private static Map<String, Object> taskList(Store.Account a, Object id) {
        Map<String, Object> cal = Store.find(a.calendars, "calendarId", id);
        if (cal == null) {
            // No (or an unknown) list: the default task list.
            for (Map<String, Object> x : a.calendars) if (Json.lng(x, "calendarType", 1) == 2) return x;
            throw Call.notFound("E_NOT_FOUND", "No task list " + id);
        }
        return cal;
    }

    private static void apply(Map<String, Object> t, Map<String, Object> b) {
        for (String k : FIELDS) if (b.containsKey(k) && !"toDoState".equals(k)) t.put(k, b.get(k));
        for (String k : new String[]{"due", "dtStart"}) {
            if (!b.containsKey(k)) continue;
            long v = Store.time(b.get(k));
            t.put(k, v > 0 ? Store.iso(v) : null);
        }
        if (b.containsKey("toDoState")) state(t, Json.str(b, "toDoState", "NEEDSACTION"));
        long now = System.currentTimeMillis();
        t.put("modifiedDate", Store.iso(now));
        t.put("dtStamp", Store.iso(now));
        t.put("sequenceNumber", Json.lng(t, "sequenceNumber", 0) + 1);
    }

    /** Stores the state by name (NEEDSACTION / INPROCESS / COMPLETED, or 1/2/3) and keeps "completed" in step. */
    private static void state(Map<String, Object> t, String state) {
        String s = switch (state.trim().toUpperCase(Locale.ROOT)) {
            case "1", "NEEDSACTION" -> "NEEDSACTION";
            case "2", "INPROCESS" -> "INPROCESS";
            case "3", "COMPLETED" -> "COMPLETED";
            default -> throw Call.bad("E_INVALID_STATE", "Unknown to-do state " + state);
        };
        t.put("toDoState", s);
        boolean done = s.equals("COMPLETED");
        t.put("completed", done ? Store.iso(System.currentTimeMillis()) : null);
        t.put("percentComplete", done ? 100L : Json.lng(t, "percentComplete", 0) == 100 ? 0L : Json.lng(t, "percentComplete", 0));
    }
}
