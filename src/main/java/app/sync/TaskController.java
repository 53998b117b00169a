/*
 * Coordinates task, calendar and summary data between the REST API, the local cache and one
 * listener. Public methods store the ids they are given in fields. They then start background
 * loaders that read those fields, or build ApiRequest2 calls that report back to this object's
 * onResponse or onResult with a request id. onResponse hands payloads to response tasks or
 * loaders, and both the callbacks and the loaders end in the notify methods, which forward to the
 * listener only when one is set. The setXAndLoad methods first read the local cache and query the
 * server only for the current account.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;
import app.core.Paginator;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.tasks.cache.TaskTable;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller-Klasse für die Aufgabe:
 * - Datenabfrage für Remote Aufgaben
 * - Datenabfrage für lokal gecachte Aufgaben
 */
public class TaskController extends ApiOperation {

	/**
	 * taskId, calendarId, listKey, calendarUid and accountUid are read by the loaders on
	 * background threads when those run. Callers therefore set them before starting a loader, and
	 * each later call overwrites them.
	 */
	public long taskId;
    public String listKey;
    public long calendarId;
    public String calendarUid;
	/**
	 * Used only for the page count and page size in updateRecurrence, where it must be non-null
	 * whenever the server request is sent.
	 */
	public Paginator paginator;
    public String accountUid;
    /**
     * Set by updateRecurrence and cleared by reloadCurrentTask when notify is true.
     */
    public XwTask currentTask;

    /**
     * Task-Zusammenfassung (Modul) aus der Cloud
     */
    public static class TaskSummary {
    	
    	/**
    	 * Counts the entries whose state is not COMPLETED. It starts at the array length and drops
    	 * by one for each completed entry: with three entries of which one is COMPLETED, taskCount
    	 * is 2 and completedCount is 1. Hidden tasks are still counted.
    	 */
    	public int taskCount;
        public int completedCount;
        /**
         * Holds only the tasks that isHidden does not report as hidden, so its size can be smaller
         * than taskCount plus completedCount.
         */
        public List<XwTask> tasks;
        /**
         * True only when tasks is non-empty and every task's due date falls on the current day.
         */
        public boolean allToday;

        public static int taskCountOf(TaskController.TaskSummary summary) {
            return summary.taskCount;
        }

		/**
		 * @return the taskCount
		 */
		public int getTaskCount() {
			return taskCount;
		}

        /**
         * @return the tasksCompleted
         */
        public int getCompletedCount() {
            return completedCount;
        }
        
        public List<XwTask> getTasks() {
			return tasks;
		}

		public boolean isAllToday() {
			return allToday;
		}

        /**
         * Zusammenfassung aus JSON laden
         */
        public static TaskController.TaskSummary fromJson(Context context, JSONObject json) {

            TaskController.TaskSummary module = new TaskController.TaskSummary();
            module.taskCount = 0;
            module.completedCount = 0;
            module.tasks = new ArrayList<XwTask>();
            module.allToday = false;

            // Taken once before the loop, so all due dates are compared against the same day.
            Calendar nowCal = Calendar.getInstance(Locale.getDefault());

            if(!json.isNull("toDoList")) {
                try {

                    CalendarTable calendarTable = new CalendarTable();

                    JSONArray jsoTaskList    = json.getJSONArray("toDoList");

                    module.taskCount = jsoTaskList.length();

                    for(int i = 0; i < jsoTaskList.length(); i++) {

                        JSONObject jsoTask = jsoTaskList.getJSONObject(i);

                        // Looks up the local calendar of each entry to copy its color.
                        // SessionManager.getCurrentUser() must be non-null here, or the resulting
                        // exception ends parsing in the catch below.
                        XwCalendar calendar = calendarTable.findById(context, SessionManager.getWritableDatabase(), jsoTask.optLong("calendarId"), SessionManager.getCurrentUser().getId());

                        XwTask task = new XwTask();
                        task.setId(jsoTask.optLong("toDoId"));
                        task.setCalendarId(jsoTask.optLong("calendarId"));
                        task.setCreator(jsoTask.optLong("creator"));
                        task.setModifier(jsoTask.optLong("modifier"));
                        task.setUserId(jsoTask.optLong("accountId"));
                        task.setUid(jsoTask.optString("uid"));
                        task.setSummary(jsoTask.optString("summary"));

                        // The description is set only when the key is present and not JSON null;
                        // otherwise the task keeps its default.
                        if (!jsoTask.isNull("description"))  task.setDescription(jsoTask.optString("description"));

                        task.setPriority(jsoTask.optInt("priority", 0));
                        task.setPrivate(jsoTask.optBoolean("isPrivate", false));

                        // A calendar that is not found locally gives the task a null color.
                        task.setColor(calendar == null ? null : calendar.getColorHex());

                        // Every date field is parsed with the entry's own tzId.
                        task.setCreationDate(DateUtils.parseDateWithZone(jsoTask.optString("creationDate"), jsoTask.optString("tzId")));
                        task.setModifiedDate(DateUtils.parseDateWithZone(jsoTask.optString("modifiedDate"), jsoTask.optString("tzId")));
                        task.setDtStamp(DateUtils.parseDateWithZone(jsoTask.optString("dtStamp"), jsoTask.optString("tzId")));
                        task.setDtStart(DateUtils.parseDateWithZone(jsoTask.optString("dtStart"), jsoTask.optString("tzId")));
                        task.setDue(DateUtils.parseDateWithZone(jsoTask.optString("due"), jsoTask.optString("tzId")));

                        if (!jsoTask.isNull("recurrenceRules")) task.setRecurrenceRules(jsoTask.getJSONArray("recurrenceRules").toString());
                        task.setSequenceNumber(jsoTask.optInt("sequenceNumber", 0));

                        // Wert für Aufgabenstatus
                        // Der Status wird als Name geliefert:
                        // "NEEDSACTION", "INPROCESS", "COMPLETED"
                        // Hier erfolgt die Umwandlung auf einen numerischen Enum-Wert.
                        String state = jsoTask.optString("toDoState", "1");
                        // The fallback "1" applies only when the key is missing. A name that
                        // matches none of the three states is stored unchanged.
                        if (state.equalsIgnoreCase(XwTask.TaskStatus.NEEDSACTION.name())) {
                            state = String.valueOf(XwTask.TaskStatus.NEEDSACTION.getValue());
                        } else if (state.equalsIgnoreCase(XwTask.TaskStatus.INPROCESS.name())) {
                            state = String.valueOf(XwTask.TaskStatus.INPROCESS.getValue());
                        } else if (state.equalsIgnoreCase(XwTask.TaskStatus.COMPLETED.name())) {
                            state = String.valueOf(XwTask.TaskStatus.COMPLETED.getValue());

                            // Completed entries move from the open count to the completed count,
                            // and Math.max keeps taskCount from going below zero.
                            module.taskCount = Math.max(0, module.taskCount - 1);
                            module.completedCount++;
                        }

                        task.setState(state);

                        if (!task.isHidden()) {
                            module.tasks.add(task);
                        }
                    }
                } catch(Exception ex) {
                    // Any exception ends parsing at the failing entry. Tasks added before it stay
                    // in the list, and the counts keep whatever values they had reached.
                    ex.printStackTrace();
                }

                // Prüfen, ob alle Aufgaben auf den heutigen Tag fallen
                int todayCount = 0;

                // Compares day, month and year separately, so the time of day does not matter.
                for (XwTask todo : module.tasks) {

                    Calendar cal = todo.getDueCalendar();

                    if (cal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH) &&
                        cal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH) &&
                        cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)) 
                    {
                        todayCount++;
                    }
                }

                module.allToday = !module.tasks.isEmpty() &&
                        todayCount == module.tasks.size();
            }

            return module;
        }

        /**
         * Unlike fromJson, this does not touch the calendar table or the session. allToday stays
         * at its default of false.
         */
        public static TaskController.TaskSummary createEmpty(Context context) {
            TaskController.TaskSummary module = new TaskController.TaskSummary();

            module.taskCount = 0;
            module.completedCount = 0;
            module.tasks = new ArrayList<XwTask>();

            return module;
        }
    }

    /**
     * Geladene Aufgaben an den Listener weitergeben
     *
     * @param todoList
     * @param manual
     */
    public void notifyTaskListFetched(List todoList, boolean manual)
    {
        // Every notify method drops the event silently when no listener is set.
        if (this.listener != null)
        {
            this.listener.onListRefreshed(todoList, manual, null);
        }
    }
	
	/**
	 * Geladene Kalender an den Listener weitergeben
	 * 
	 * @param messages
	 * @param manual
	 */
	public void notifyListLoaded(List messages, boolean manual)
	{
		if (this.listener != null) 
		{
			this.listener.onListLoaded(messages, manual, null);
		}
	}

    /**
     * Always passes a null error to onTaskUpdated.
     */
    public void notifyTaskLoaded(XwTask task) {
        if (this.listener != null) {
            this.listener.onTaskUpdated(task, null);
        }
    }
	
	/**
	 * Zusammenfassung wurde geladen
	 * 
	 * @param module
	 * @param manual
	 */
	public void notifySummaryLoaded(TaskController.TaskSummary module, boolean manual)
	{
		if (this.listener != null)
		{
			// The summary reaches the listener as onSelectionChanged. A null summary from
			// CachedSummaryLoader is passed on as it is.
			this.listener.onSelectionChanged(module, manual);
		}
	}

	public long getCalendarId() {
		return calendarId;
	}
	
	public String getListKey() {
		return listKey;
	}

    /**
     * Liefert den Schlüssel, unter dem das Modul lokal gecacht ist
     *
     * @return
     */
    public String getCalendarUid() {
        // Also overwritten by loadTaskInstance with its third argument.
        return this.calendarUid;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getAccountUid() {
        return accountUid;
    }

    public XwTask getCurrentTask() {
        return currentTask;
    }

    /**************************************************************
     * Konstruktor
     *
     * @param context
     */
    public TaskController(Context context) {
        super(context);
    }

    /**
     * Interface für das Empfangen von Ereignissen
     */
    public MessageListCallbacks listener;
    /**
     * Only one listener is held. Setting another replaces it, and setting null turns off every
     * callback.
     */
    public void setListener(MessageListCallbacks listener)
    {
        this.listener = listener;
    }

	/**************************************************
     * API Callbacks
     * 
     */

	/**
	 * Verarbeitet erfolgreiche API-Antworten
	 * 
	 * @param requestId
	 * @param request
	 * @param json
	 */
	@Override
	public void onResponse(int requestId, String request, JSONObject json)
	{
		
		// The request id decides how a successful payload is handled. Some ids go to response
		// tasks on the thread pool, some only signal the listener, and ids not listed are ignored.
		switch(requestId) {
        
            case 130:
                    new CalendarListResponseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
                    break;

            case 131:
            // These ids report onError with a null message even when the request succeeds.
            case 132:
            case 133:
                    if (this.listener != null) {
                        this.listener.onError(null);
                    }
                    break;

            case 134:
                    new CalendarResponseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
                    break;

            case 145:
                    // The payload is parsed here only to test the open count. Zero open tasks, for
                    // example when every entry is completed, triggers a second request whose
                    // answer comes back into onResponse. Otherwise the payload is handed on for
                    // full processing.
                    if (TaskSummary.taskCountOf(TaskSummary.fromJson(context, json)) == 0) {
                        // Keine offenen Aufgaben: alternative Zusammenfassung anfordern
                        ApiRequest2.newBuilder(this.context)
                                .getTodoFilter4()
                                .withJsonListener(this)
                                .withResultListener(this)
                                .withDefaultToken()
                                .build()
                                .executeAsync();
                    } else {
                        new SummaryResponseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
                    }
                    break;

            case 146:
                    new SummaryResponseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
                    break;

            case 147:
                    new TodoListResponseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
                    break;

            case 148:
                    new TodoResponseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
                    break;

            case 149:
                    if (this.listener != null) this.listener.onStatusChanged(true, null);
                    break;

            case 150:
                    if (this.listener != null) this.listener.onStatusChanged(false, null);
                    break;

            case 151:
                    // After this request succeeds, the task is reloaded from the local cache using
                    // the ids stored on the controller and delivered as a single task.
                    new SingleTaskLoader(this, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

            case 152:
                    if (this.listener != null) this.listener.onItemRemoved(null);
                    break;
		}
	}

	/**
	 * Verarbeitet fehlgeschlagene API-Anfragen
	 * 
	 * @param requestId
	 * @param request
	 * @param result
	 */
	@Override
	public void onResult(int requestId, String request, ApiCallback result)
	{
		// Handles failed requests. Ids without a case get no listener callback.
		switch(requestId)
		{
            case 147:

                // 0 here means no logged-in user, which skips the deletion below.
                long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();

                // Bei fehlenden Berechtigungen die lokal gecachten Aufgaben des Benutzers verwerfen
                if (userId > 0 && "E_INSUFFICIENT_PERMISSIONS".equals(result.getErrorCode())) {

                    // Removes the user's cached tasks only when there is a real user and the error
                    // code is exactly this one.
                    TaskTable.deleteByUser(userId);
                }

                // For this request id the listener always gets an empty list, manual set to true
                // and the error code, whether or not the cache was cleared.
                if (this.listener != null) this.listener.onListRefreshed(new ArrayList<XwTask>(), true, result.getErrorCode());
                    break;

            case 131:
            case 132:
            case 133:

                // Error-Handling
                if (this.listener != null) this.listener.onError(result.getErrorCode());

                    break;

            case 149:
                    if (this.listener != null) this.listener.onStatusChanged(true, result.getErrorCode());
                    break;

            case 150:
            // Failures of 151 are reported in the same way as 150, with false.
            case 151:
                    if (this.listener != null) this.listener.onStatusChanged(false, result.getErrorCode());
                    break;

            case 152:
                    if (this.listener != null) this.listener.onItemRemoved(result.getErrorCode());
                    break;
		}
	}

    /**
     * Setzt den Modul-Schlüssel und startet die Verarbeitung der Aufgabe im Hintergrund
     *
     * @param currentAccount
     * @param startDate
     */
    public void loadTaskInstance(boolean currentAccount, XwTask todo, String startDate) {
        // The third argument is stored as calendarUid before the update task starts, so
        // getCalendarUid returns it afterwards.
        this.calendarUid = startDate;
        new ToDoUpdateTask(this, todo, currentAccount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Aktualisiert eine Aufgabe
     *
     * @param todo
     * @param timezone
     */
    public void updateTask(XwTask todo, String timezone) {

        // Stored so that later loaders reading getTaskId and getCalendarId see this task.
        this.taskId     = todo.getId();
        this.calendarId = todo.getCalendarId();

        ApiRequest2.newBuilder(this.context)
                .updateTodoState(todo.toJson(timezone))
                .withJsonListener(this)
                .withResultListener(this)
                .enableLogging()
                .withDefaultToken()
                .build()
                .executeAsync();
    }

    /**
     * Erzeugt einen neuen Kalender mit dem gegebenen Namen.
     *
     * @param name
     */
    public void createCalendar(String name)
    {
        // Sends a new calendar with id 0 and type 2, the same type value used by getCalendars and
        // the local list query.
        ApiRequest2.newBuilder(this.context)
                .createCalendar(XwCalendar.toJson(0L, name, 2))
                .withJsonListener(this)
                .withResultListener(this)
                .withDefaultToken()
                .build()
                .executeAsync();
    }

    /**
     * Synchronisiert eine Aufgabe mit der Cloud.
     *
     * @param todo
     */
    public void syncTask(XwTask todo) {

        // Stored before sending, like the other task methods, so later local loads read this
        // task's id.
        this.taskId     = todo.getId();
        // The task is created in the calendar it carries.
        this.calendarId = todo.getCalendarId();

        ApiRequest2.newBuilder(this.context)
                .createTodo(todo.toJson(null))
                .withJsonListener(this)
                .withResultListener(this)
                .enableLogging()
                .withDefaultToken()
                .build()
                .executeAsync();

    }

    /**
     * Löscht einen Kalender.
     *
     * @param calendarId
     */
    public void deleteTask(long calendarId) {

        // Sends deleteCalendar for the given id. Unlike the task methods, it leaves the stored ids
        // unchanged.
        ApiRequest2.newBuilder(this.context)
                .deleteCalendar(calendarId)
                .withJsonListener(this)
                .withResultListener(this)
                .withDefaultToken()
                .build()
                .executeAsync();

    }

    /**
     * Löscht die Aufgabe in der Cloud
     *
     * @param todo
     */
    public void rescheduleTask(XwTask todo) {

        this.taskId     = todo.getId();
        this.calendarId = todo.getCalendarId();

        // The ids stored just above are the ones passed to deleteTodo, so the fields and the
        // request match.
        ApiRequest2.newBuilder(this.context)
                .deleteTodo(this.calendarId, this.taskId)
                .withJsonListener(this)
                .withResultListener(this)
                .enableLogging()
                .withDefaultToken()
                .build()
                .executeAsync();
    }

    /**
     * Aktualisiert einen Kalender mit dem gegebenen Namen.
     *
     * @param calendarId
     */
    public void createCalendarEntry(long calendarId, String summary) {

        // Sends updateCalendar with the given id, the summary as the name, and type 2.
        ApiRequest2.newBuilder(this.context)
                .updateCalendar(XwCalendar.toJson(calendarId, summary, 2))
                .withJsonListener(this)
                .withResultListener(this)
                .withDefaultToken()
                .build()
                .executeAsync();
    }
    
	/**
	 * Aktualisiert die Aufgabe.
	 *
     * @param todo
     */
    public void saveTaskChanges(XwTask todo) {

        this.taskId     = todo.getId();
        this.calendarId = todo.getCalendarId();

        // Passes the stored calendar id together with the task JSON built without a timezone.
        ApiRequest2.newBuilder(this.context)
                .updateTodo(this.calendarId, todo.toJson(null))
                .withJsonListener(this)
                .withResultListener(this)
                .enableLogging()
                .withDefaultToken()
                .build()
                .executeAsync();
    }

    /**********************************************
    * Datenabfrage für lokal gecachte Daten
    *
    */

	
	/**
	 * Lädt einen Kalender asynchron.
     *
     * @param notify
	 */
	public void loadCalendar(boolean notify) 
	{
		new CalendarLoader(this, notify).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    /**
     * Lädt alle Aufgabenlisten asynchron.
     *
     * @param notify
     */
    public void loadTasksForCalendar(boolean notify) 
    {
        new TaskListLoader(this, notify).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Lädt ein Modul asynchron.
     *
     * @param notify
	 */
	public void loadCalendarModule(boolean notify) 
	{
		new CachedSummaryLoader(this, notify).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Lädt eine Aufgabe asynchron.
     *
     * @param notify
     */
    public void loadSingleTask(boolean notify) {
        new SingleTaskLoader(this, notify).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lädt die aktuelle Aufgabe neu
     *
     * @param notify
     */
    public void reloadCurrentTask(boolean notify) {

        // With notify true the current task is dropped before reloading. With false, as when
        // called from updateRecurrence, it is kept.
        if (notify) {
            this.currentTask = null;
        }

        new TaskListLoader2(this, notify).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Setzt den Modul-Schlüssel und lädt die Zusammenfassung
     *
     * @param currentAccount
     * @param calendarUid
     */
    public void setCalendarUidAndLoad(boolean currentAccount, String calendarUid) {

        // Set before the loader starts, because CachedSummaryLoader reads it on its own thread.
        this.calendarUid = calendarUid;

        // The cached summary is loaded with notify false, so the listener receives manual=false.
        // The server request below is sent only for the current account, and its answer arrives in
        // onResponse.
        this.loadCalendarModule(false);

        if (currentAccount) {

            ApiRequest2.newBuilder(this.context)
                    .getTodoFilter3()
                    .withJsonListener(this)
                    .withResultListener(this)
                    .withDefaultToken()
                    .build()
                    .executeAsync();

        }
    }

    /**
     * Setzt die Kalendar-ID und lädt den Kalender
     *
     * @param currentAccount
     * @param calendarId
     */
    public void setCalendarIdAndLoad(boolean currentAccount, long calendarId) {

        this.calendarId = calendarId;

        // Cache first with manual=false. For the current account the server's calendar is then
        // requested as well.
        this.loadCalendar(false);

        if (currentAccount) {

            ApiRequest2.newBuilder(this.context)
                    .getCalendar(calendarId)
                    .withJsonListener(this)
                    .withResultListener(this)
                    .enableLogging()
                    .withDefaultToken()
                    .build()
                    .executeAsync();

        }
    }

    /**
     * Setzt den Listen-Schlüssel und lädt die Aufgabenlisten
     *
     * @param currentAccount
     * @param listKey
     */
    public void setListKeyAndLoad(boolean currentAccount, String listKey) {

        this.listKey = listKey;

        // Cached lists are reported first with manual=false. For the current account the server's
        // calendars of type 2 are then requested.
        this.loadTasksForCalendar(false);

        if (currentAccount) {
            ApiRequest2.newBuilder(this.context)
                    .getCalendars(2)
                    .withJsonListener(this)
                    .withResultListener(this)
                    .withDefaultToken()
                    .build()
                    .executeAsync();

        }
    }

    /**
     * Setzt die Aufgaben-ID und lädt die Aufgabe
     *
     * @param currentAccount
     *
     * @param taskId
     */
    public void setCalendarAndTask(boolean currentAccount, long calendarId, long taskId, String accountUid) {

        this.taskId = taskId;
        // Controls SingleTaskLoader's query: null leaves out the extra condition, and any other
        // value adds a third bound argument.
        this.accountUid = accountUid;
        this.calendarId = calendarId;

        // The local copy is loaded before the server request, so the listener can receive the
        // cached task first.
        this.loadSingleTask(false);

        if (currentAccount) {
            // Aktuelle Aufgabe per REST API abrufen
            ApiRequest2.newBuilder(this.context)
                    .getTodo(calendarId, taskId)
                    .withJsonListener(this)
                    .withResultListener(this)
                    .enableLogging()
                    .withDefaultToken()
                    .build()
                    .executeAsync();
        }
    }

    /**
     * Setzt die Aufgabenliste und lädt deren Aufgaben
     *
     * @param currentAccount
     * @param calendarId
     * @param paginator
     */
    public void updateRecurrence(boolean currentAccount, long calendarId, Paginator paginator, XwTask task, String listKey) {

        this.currentTask = task;
        this.listKey = listKey;
        this.calendarId = calendarId;
        this.paginator = paginator;

        // The cache reload keeps currentTask because notify is false.
        this.reloadCurrentTask(false);

        if (currentAccount) {

            // Spezielle Listen-IDs auf den Listentyp der API abbilden
            int taskListId = 0;

            if (calendarId == 9223372036854775797L) {
                taskListId = 1;
            } else if (calendarId == 9223372036854775796L) {
                taskListId = 2;
            } else if (calendarId == 9223372036854775794L) {
                taskListId = 3;
            } else if (calendarId == 9223372036854775793L) {
                taskListId = 4;
            } else if (calendarId == 9223372036854775795L) {
                taskListId = 5;
            } else if (calendarId == 9223372036854775792L) {
                taskListId = 6;
            }

            // Math.max turns a negative calendar id into 0 and leaves the special ids above
            // unchanged. paginator must be non-null here.
            ApiRequest2.newBuilder(this.context)
                    .getTodos(Math.max(0, this.calendarId), taskListId, paginator.getPageCount(), paginator.getPageSize())
                    .withJsonListener(this)
                    .withResultListener(this)
                    .withDefaultToken()
                    .build()
                    .executeAsync();
        }
    }
    
}
