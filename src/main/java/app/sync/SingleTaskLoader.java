/*
 * Loads one cached task row from the local database, joined with its calendar's color and name,
 * and delivers it to the controller. The row is chosen by the current user and the controller's
 * task id, with an extra condition when the controller holds an account uid. Depending on
 * deliverAsSingle, onPostExecute reports the task alone through notifyTaskLoaded (listener
 * onTaskUpdated) or as a list of zero or one tasks through notifyTaskListFetched (listener
 * onListRefreshed). The controller's onResponse uses the single form after one kind of successful
 * request.
 */
package app.sync;

import android.database.Cursor;
import android.os.AsyncTask;

import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asynchroner Lader der gecachten Aufgabe
 */
public class SingleTaskLoader extends AsyncTask<Void, Void, XwTask> {

    public final WeakReference<TaskController> controllerRef;

    /**
     * Forwarded as the manual flag of the list callback. It is ignored when deliverAsSingle is
     * set, because notifyTaskLoaded takes no such flag.
     */
    public final boolean notifyUi;
    /**
     * Chooses which controller callback is used. The two-argument constructor leaves it false.
     */
    public final boolean deliverAsSingle;


    public SingleTaskLoader(TaskController controller, boolean notify) {
        this(controller, notify, false);
    }

    public SingleTaskLoader(TaskController controller, boolean notify, boolean deliverAsSingle)
    {
        controllerRef = new WeakReference<TaskController>(controller);

        this.notifyUi = notify;
        this.deliverAsSingle = deliverAsSingle;
    }

	/**
	 * Aufgabe im Hintergrund-Thread laden
	 * @param arg0
	 * @return
	 */
	@Override
	public XwTask doInBackground(Void ... arg0)
	{
		XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();
        // Stays null when the controller or user is missing or no row matches.
        XwTask todo = null;

        if (controller != null && user != null)
        {
            // Both values are read from the controller on this background thread, so they reflect
            // what the controller holds when the task starts running, not when it was created.
            long taskId         = controller.getTaskId();
            String accountUid   = controller.getAccountUid();

            // The column order in this SELECT fixes the cursor indices used below: 0 to 40 are
            // task columns, 41 is the calendar color and 42 the calendar name. Adding or moving a
            // column means shifting every later index. ORDER BY modified DESC with LIMIT 1 keeps
            // only the most recently modified match.
            String query = "SELECT "+
                    "tbl_task._id,tbl_task.uid,tbl_task.task_id,tbl_task.user_fk,tbl_task.calendar_fk,"+
                    "tbl_task.state,tbl_task.type,tbl_task.timezone,tbl_task.status,tbl_task.description,"+
                    "tbl_task.summary,tbl_task.organizer,tbl_task.location,tbl_task.private,tbl_task.priority,"+
                    "tbl_task.v_task,tbl_task.creator,tbl_task.modifier,tbl_task.date,tbl_task.start,"+
                    "tbl_task.completed,tbl_task.duration,tbl_task.categories,tbl_task.created,tbl_task.modified,"+
                    "tbl_task.attendees,tbl_task.completed_percent,tbl_task.recurrence_rules,tbl_task.recurrence_index,"+
                    "tbl_task.cancelled,tbl_task.due,tbl_task.request_status,tbl_task.alarms,tbl_task.resources,"+
                    "tbl_task.relationships,tbl_task.comments,tbl_task.geo_position,tbl_task.attachments,"+
                    "tbl_task.contacts,tbl_task.cal_file_id,tbl_task.url,tbl_calendar.color,tbl_calendar.name "+
                    "FROM tbl_task "+
                    "JOIN tbl_calendar ON tbl_calendar._id = tbl_task.calendar_fk "+
                    "WHERE tbl_task.user_fk = ? AND tbl_task.task_id = ?"+
                    (accountUid == null ? "" : " AND tbl_task._id = ?")+" "+
                    "ORDER BY tbl_task.modified DESC "+
                    "LIMIT 1;";

            // The argument array must match the placeholders in the same order as the WHERE
            // clause: two values without the optional condition and three with it.
            Cursor cursor = SessionManager.getWritableDatabase().rawQuery(query,
                            (accountUid == null ?
                                    new String[]{Long.toString(user.getId()), Long.toString(taskId)} :
                                    new String[]{Long.toString(user.getId()), Long.toString(taskId), accountUid}));

            // Because of LIMIT 1 the do-while runs at most once. With more rows, only the task
            // from the last row would be kept.
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    try
                    {
                        // The task object exists before any getter runs. If one getter throws, the
                        // catch keeps the partly filled task and it is still returned.
                        todo = new XwTask();
                        todo.setKey(cursor.getString(0));
                        todo.setUid(cursor.getString(1));
                        todo.setId(cursor.getLong(2));
                        todo.setUserId(cursor.getLong(3));
                        todo.setCalendarId(cursor.getLong(4));
                        todo.setState(cursor.getString(5));
                        todo.setClassification(cursor.getString(6));
                        todo.setTzId(cursor.getString(7));
                        todo.setStatus(cursor.getString(8));
                        todo.setDescription(cursor.getString(9));
                        todo.setSummary(cursor.getString(10));
                        todo.setOrganizer(cursor.getString(11));
                        todo.setLocation(cursor.getString(12));
                        // Flags stored as integers become booleans by testing for a value greater
                        // than zero.
                        todo.setPrivate(cursor.getInt(13) > 0);
                        todo.setPriority(cursor.getInt(14));
                        todo.setVTask(cursor.getString(15));
                        todo.setCreator(cursor.getLong(16));
                        todo.setModifier(cursor.getLong(17));
                        todo.setDtStamp(cursor.getLong(18));
                        todo.setDtStart(cursor.getLong(19));
                        // Index 21 (duration) is read from the stored duration column.
                        todo.setCompleted(cursor.getLong(20));
                        todo.setDuration(cursor.getLong(21));
                        todo.setCategories(cursor.getString(22));
                        todo.setCreationDate(cursor.getLong(23));
                        todo.setModifiedDate(cursor.getLong(24));
                        todo.setAttendeeList(cursor.getString(25));
                        todo.setPercentComplete(cursor.getInt(26));
                        todo.setRecurrenceRules(cursor.getString(27));
                        todo.setSequenceNumber(cursor.getInt(28));
                        todo.setCancelled(cursor.getInt(29)>0);
                        todo.setDue(cursor.getLong(30));
                        todo.setRequestStatuses(cursor.getString(31));
                        todo.setAlarms(cursor.getString(32));
                        todo.setResources(cursor.getString(33));
                        todo.setRelatedTo(cursor.getString(34));
                        todo.setComments(cursor.getString(35));
                        todo.setGeographicalPosition(cursor.getString(36));
                        todo.setAttachments(cursor.getString(37));
                        todo.setContacts(cursor.getString(38));
                        todo.setICalFileId(cursor.getString(39));
                        todo.setUrl(cursor.getString(40));
                        todo.setColor(cursor.getString(41));
                        todo.setListName(cursor.getString(42));

                    } catch(Exception ex) {ex.printStackTrace();}
                }
                while (cursor.moveToNext());
            }

            // Closed once reading is finished; the cursor is not used after this point.
            if (cursor != null) cursor.close();

        }

		return todo;
	}

	/**
	 * Aufgabe im Hauptthread zurückgeben
     *
     * @param todo
	 */

	 @Override
	public void onPostExecute(XwTask todo)
	{
		super.onPostExecute(todo);

        TaskController controller = controllerRef.get();
        // Single delivery needs a live controller. Otherwise the list path is taken, again only
        // when the controller is still alive.
        if (controller != null && this.deliverAsSingle) {
            controller.notifyTaskLoaded(todo);
        } else if (controller != null) {
            // Null becomes an empty list, so list receivers never see null from this loader.
            controller.notifyTaskListFetched(todo == null ? new ArrayList<XwTask>() :
                                        Arrays.asList(todo), this.notifyUi);
        }
	}
}
