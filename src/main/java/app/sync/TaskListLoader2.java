package app.sync;

import android.database.Cursor;
import android.os.AsyncTask;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.core.Paginator;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Asynchroner Lader der gecachten Aufgaben einer Liste
 *
 * Loads the tasks of the controller's list, one page of the paginator: open tasks first (by due
 * date, those without one last), then an expander row (type 2) that folds away the completed
 * tasks after it. The fixed views near Long.MAX_VALUE filter all lists: all tasks, high priority,
 * private, due today, due from now on, overdue. While a recurring task just completed is the
 * controller's current task, a row (type 3) stands for its next occurrence being created.
 */
public class TaskListLoader2 extends AsyncTask<Void, Void, List> {

    public final WeakReference<TaskController> controllerRef;
    public final boolean notifyUi;

    public TaskListLoader2(TaskController controller, boolean notify)
    {
        controllerRef = new WeakReference<TaskController>(controller);
        notifyUi = notify;
    }

	@Override
	public List doInBackground(Void ... arg0)
	{
		XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();

        if (controller == null || user == null) {
            return null;
        }

        long calendarId = controller.getCalendarId();
        // Without the controller's paginator, a fresh Paginator's page size and offset are used.
        Paginator paginator = controller.paginator == null ? new Paginator() : controller.paginator;

        Calendar today = Calendar.getInstance(Locale.getDefault());
        // Local midnight. Adding one DATE below gives the next midnight even on 23- or 25-hour
        // days, where adding 86400000 ms would not.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        today.add(Calendar.DATE, 1);
        long tomorrowStart = today.getTimeInMillis();
        long now = System.currentTimeMillis();
        // The state column holds the status value as text, so the completed value is compared as a
        // string.
        String completed = String.valueOf(XwTask.TaskStatus.COMPLETED.getValue());

        // The order of args must match the placeholders: user, then the filter's values, then the
        // completed state for ORDER BY, then LIMIT and OFFSET.
        List<String> args = new ArrayList<>();
        args.add(Long.toString(user.getId()));

        String filter;
        if (calendarId == 9223372036854775797L) {
            filter = "";
        } else if (calendarId == 9223372036854775796L) {
            filter = " AND tbl_task.priority = 1";
        } else if (calendarId == 9223372036854775795L) {
            filter = " AND tbl_task.private = 1";
        } else if (calendarId == 9223372036854775794L) {
            // A half-open range [todayStart, tomorrowStart), so a task due exactly at the next
            // midnight belongs to tomorrow.
            filter = " AND tbl_task.due >= ? AND tbl_task.due < ?";
            args.add(Long.toString(todayStart));
            args.add(Long.toString(tomorrowStart));
        } else if (calendarId == 9223372036854775793L) {
            // A task without a due date stores 0, which is below now, so "due from now on" leaves
            // it out.
            filter = " AND tbl_task.due >= ?";
            args.add(Long.toString(now));
        } else if (calendarId == 9223372036854775792L) {
            // due > 0 keeps undated tasks out of "overdue", and completed tasks are excluded.
            filter = " AND tbl_task.due > 0 AND tbl_task.due < ? AND tbl_task.state != ?";
            args.add(Long.toString(now));
            args.add(completed);
        } else {
            filter = " AND tbl_task.calendar_fk = ?";
            args.add(Long.toString(calendarId));
        }

        // (state = completed) is 0 for open tasks and 1 for completed ones, so open tasks sort
        // first. (due = 0) then puts undated tasks after dated ones.
        args.add(completed);
        // The page is cut after sorting. One page can hold both open and completed tasks, and the
        // expander counts only the completed tasks of this page.
        args.add(Integer.toString(paginator.getPageSize()));
        args.add(Integer.toString(paginator.getOffset()));

        String query = "SELECT tbl_task._id,tbl_task.uid,tbl_task.task_id,tbl_task.calendar_fk,tbl_task.state,"+
                "tbl_task.summary,tbl_task.description,tbl_task.private,tbl_task.priority,tbl_task.start,"+
                "tbl_task.due,tbl_task.completed,tbl_task.created,tbl_task.modified,tbl_task.recurrence_rules,"+
                "tbl_task.recurrence_index,tbl_task.categories,tbl_task.timestamp,tbl_calendar.color,tbl_calendar.name "+
                "FROM tbl_task "+
                "JOIN tbl_calendar ON tbl_calendar._id = tbl_task.calendar_fk "+
                "WHERE tbl_task.user_fk = ? AND tbl_task.cancelled = 0" + filter + " "+
                "ORDER BY (tbl_task.state = ?), (tbl_task.due = 0), tbl_task.due, tbl_task.summary "+
                "LIMIT ? OFFSET ?;";

        List<XwTask> open = new ArrayList<>();
        List<XwTask> done = new ArrayList<>();

        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(query, args.toArray(new String[0]));

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                try
                {
                    XwTask todo = new XwTask();
                    // Column indexes follow the SELECT list. Keep them in step when columns
                    // change.
                    todo.setKey(cursor.getString(0));
                    todo.setUid(cursor.getString(1));
                    todo.setId(cursor.getLong(2));
                    todo.setCalendarId(cursor.getLong(3));
                    todo.setState(cursor.getString(4));
                    todo.setSummary(cursor.getString(5));
                    todo.setDescription(cursor.getString(6));
                    todo.setPrivate(cursor.getInt(7) > 0);
                    todo.setPriority(cursor.getInt(8));
                    todo.setDtStart(cursor.getLong(9));
                    todo.setDue(cursor.getLong(10));
                    todo.setCompleted(cursor.getLong(11));
                    todo.setCreationDate(cursor.getLong(12));
                    todo.setModifiedDate(cursor.getLong(13));
                    todo.setRecurrenceRules(cursor.getString(14));
                    todo.setSequenceNumber(cursor.getInt(15));
                    todo.setCategories(cursor.getString(16));
                    todo.setTimestamp(cursor.getLong(17));
                    todo.setColor(cursor.getString(18));
                    todo.setListName(cursor.getString(19));

                    // The split uses isCompleted, so the expander groups exactly the tasks the
                    // task itself counts as done.
                    if (todo.isCompleted())
                        done.add(todo);
                    else
                        open.add(todo);

                } catch(Exception ex) {ex.printStackTrace();}
            }
            while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();

        List<XwTask> list = new ArrayList<>();

        XwTask current = controller.getCurrentTask();
        // The placeholder row comes before the open tasks.
        if (current != null && current.hasRecurrenceRules() && current.isCompleted()) {
            XwTask creating = new XwTask();
            creating.setType(3);
            // The "new" prefix keeps the placeholder's key and uid distinct from the completed
            // task's own, while id and list are kept.
            creating.setKey("new" + current.getKey());
            creating.setUid("new" + current.getUid());
            creating.setId(current.getId());
            creating.setCalendarId(current.getCalendarId());
            creating.setSummary(current.getSummary());
            list.add(creating);
        }

        list.addAll(open);

        if (!done.isEmpty()) {
            XwTask expander = new XwTask();
            expander.setType(2);
            expander.setKey("expander");
            expander.setUid("expander");
            expander.setChildCount(done.size());
            // For example, three completed tasks give the done label followed by " (3)".
            expander.setSummary(String.format(Locale.getDefault(), "%s (%d)",
                    controller.getContext().getString(R.string.lblStateDone), done.size()));
            list.add(expander);
            list.addAll(done);
        }

		return list;
	}

	 @Override
	public void onPostExecute(List todos)
	{
		super.onPostExecute(todos);

        TaskController controller = controllerRef.get();
        if (controller != null) {
            controller.notifyTaskListFetched(todos, this.notifyUi);
        }
	}
}
