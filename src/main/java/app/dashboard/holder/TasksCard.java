/*
 * Renders a dashboard card that lists the first tasks of a task summary and lets the user toggle a
 * task's completion or star from the card. loadContent starts a TaskController wired to
 * tasksListener. When the controller reports a selection, updateTasks fills the card's
 * LinearLayout, reusing existing rows by position, while status and task-update callbacks ask the
 * adapter listener to refresh the item. onClick handles the done and star buttons of each row. It
 * writes the change to the local task table first, then hands the task to a new controller that
 * shares the same listener, so results flow back into this card.
 */
package app.dashboard.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.core.DateFormatter;
import app.module.dashboard.ModuleAdapter;
import app.sync.BaseTaskListener;
import app.sync.MessageListCallbacks;
import app.sync.TaskController;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;
import de.almelor.project.android.xworks.components.tasks.cache.TaskTable;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TasksCard extends DashboardItemHolder {

    public TasksCard(View parentView, ModuleAdapter.ModuleItemListener listener) {
        super(parentView, listener);
    }

    /**
     * Rebuilds the card body from a summary. The body's children are addressed by position: index
     * 0 is the first task row, index 1 the second row and index 2 the overflow line, while a
     * TextView at index 0 marks the empty-state layout. Rows that already exist are updated in
     * place and only newly created views are added, so repeated callbacks keep the same views
     * instead of stacking new ones.
     */
    private void updateTasks(TaskController.TaskSummary taskSummary) {
        // Drops results for a holder whose view tag no longer equals the bound item's uid, so a
        // summary that arrives after the card was rebound to another item does not overwrite it.
        if (item == null || !item.getUid().equals(itemView.getTag())){
            return;
        }

        // Nothing changes when the body is not a LinearLayout or the summary is null.
        if (cardContent instanceof LinearLayout) {
            LinearLayout tasksContent = (LinearLayout)cardContent;
            if (taskSummary != null) {
                // tasksToday is only used below to choose the empty-state message.
                int tasksToday = taskSummary.getTaskCount();

                // The title here and the stored filter below both follow isAllToday, so the card
                // text and the item's arguments stay in step.
                titleLabel.setText((taskSummary.isAllToday() ? R.string.lblDashboardTasksToday : R.string.lblDashboardTasks));

                // The item at the current adapter position gets its arguments replaced with five
                // segments. The two branches differ only in the fourth segment, chosen by
                // isAllToday, and updateItem writes the changed item back at the same position.
                XwModuleDashboardItem adapterItem = itemAt(getAbsoluteAdapterPosition());
                if (adapterItem != null) {
                    // store the task filter matching the summary in the module args
                    if (taskSummary.isAllToday()) {
                        adapterItem.setArgs(XwModuleArgs.fromSegments(Arrays.asList("0", "0", "0", String.valueOf(9223372036854775794L), "0")));
                    } else {
                        adapterItem.setArgs(XwModuleArgs.fromSegments(Arrays.asList("0", "0", "0", String.valueOf(9223372036854775793L), "0")));
                    }
                    updateItem(getAbsoluteAdapterPosition(), adapterItem);
                }

                List<XwTask> recentTasks = taskSummary.getTasks();

                // For an empty list all children are cleared and replaced by a message and a link.
                // This leaves a TextView at index 0, which the list branch below detects and
                // clears once tasks arrive.
                if (recentTasks.isEmpty()) {
                    tasksContent.removeAllViews();

                    TextView emptyMessage = new TextView(context);
                    emptyMessage.setTextAppearance(R.style.XwTheme_Title);
                    emptyMessage.setTypeface(ResourcesCompat.getFont(context, R.font.app_font), Typeface.NORMAL);
                    // Example: no open tasks today but three completed gives the remaining-zero
                    // text, while zero completed gives the plain empty text.
                    emptyMessage.setText((tasksToday == 0 && taskSummary.getCompletedCount() > 0 ? R.string.lblDashboardTasksRemainingZero : R.string.lblDashboardTasksEmpty));
                    LinearLayout.LayoutParams emptyLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    emptyLayoutParams.setMargins(0, (int) context.getResources().getDimension(R.dimen.smallElementSpacing),0, 0);
                    tasksContent.addView(emptyMessage, emptyLayoutParams);

                    // open module link
                    View openLink = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_tasks_link, tasksContent, false);
                    // The link is tagged with the module rather than a task, so onClick passes its
                    // clicks on to the base class.
                    openLink.setTag(item.getModule());
                    openLink.setOnClickListener(TasksCard.this);
                    openLink.setFocusable(false);

                    TextView openLabel = openLink.findViewById(R.id.lbl_title);
                    openLabel.setText(context.getResources().getString(R.string.lblDashboardTasksEmptyLink));

                    LinearLayout.LayoutParams openLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    openLayoutParams.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.defaultElementSpacing));
                    openLayoutParams.gravity = Gravity.END;
                    tasksContent.addView(openLink, openLayoutParams);
                }
                else {
                    View msgView = null;
                    View taskView1 = null;
                    View taskView2 = null;
                    // getChildAt returns null for an empty layout, and null is not a TextView, so
                    // a fresh layout takes this branch with all three views left null; they are
                    // created below as needed.
                    if (!(tasksContent.getChildAt(0) instanceof TextView)) {
                        taskView1 = tasksContent.getChildAt(0);
                        if (tasksContent.getChildCount() > 1) {
                            taskView2 = tasksContent.getChildAt(1);
                        }
                        if (tasksContent.getChildCount() > 2) {
                            msgView = tasksContent.getChildAt(2);
                        }
                    }
                    else {
                        // The empty-state message and link are cleared so that the task rows start
                        // at index 0.
                        tasksContent.removeAllViews();
                    }
                    // Only the first two tasks get rows; the third only decides whether the
                    // overflow line is shown.
                    XwTask taskItem1 = (recentTasks.isEmpty() ? null : recentTasks.get(0));
                    XwTask taskItem2 = (recentTasks.size() <= 1 ? null : recentTasks.get(1));
                    XwTask taskItem3 = (recentTasks.size() <= 2 ? null : recentTasks.get(2));

                    // A new formatter is built on each update and shared by both rows.
                    DateFormatter formatter = new DateFormatter();

                    if (taskItem1 != null) {
                        Resources res = context.getResources();

                        // Inflated without attaching; it is added at the end of this block only
                        // while it has no parent.
                        if (taskView1 == null) {
                            taskView1 = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_tasks_item, tasksContent, false);
                        }
                        TextView lblTitle1 = taskView1.findViewById(R.id.lbl_title);
                        TextView lblSub11 = taskView1.findViewById(R.id.lbl_subtitle);
                        TextView lblSub12 = taskView1.findViewById(R.id.lbl_subtitle2);
                        ImageView iconTime11 = taskView1.findViewById(R.id.icon_time);
                        ImageView iconTime12 = taskView1.findViewById(R.id.icon_recurrence);
                        ImageButton btnDone1 = taskView1.findViewById(R.id.btn_done);
                        // Both buttons carry the task as their tag and this card as their click
                        // listener, which is how onClick finds the task to change.
                        btnDone1.setTag(taskItem1);
                        btnDone1.setOnClickListener(TasksCard.this);
                        ImageButton btnFlag1 = taskView1.findViewById(R.id.btn_flag);
                        btnFlag1.setTag(taskItem1);
                        btnFlag1.setOnClickListener(TasksCard.this);

                        // Reused rows keep earlier state, so the typeface and the strike-through
                        // flag added for completed tasks are reset before the text is set.
                        lblTitle1.setTypeface(lblTitle1.getTypeface(), Typeface.NORMAL);
                        lblTitle1.setPaintFlags(lblTitle1.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        lblTitle1.setText(taskItem1.getSummary());

                        // The subtitle source is chosen in this order: due date, then the
                        // modification date when it is above zero, then the creation date.
                        if (taskItem1.hasDue()) {
                            iconTime11.setVisibility(View.VISIBLE);
                            iconTime11.setImageResource(R.drawable.va_ic_time_black_32dp);
                            lblSub11.setVisibility(View.VISIBLE);
                            // With a due time, today's list shows only the clock time and other
                            // lists show the date and time. Without a due time, today's list shows
                            // the today label and other lists show the date only. The second
                            // subtitle line is used only in this due branch, for a recurrence
                            // rule.
                            if (taskItem1.hasDueTime()) {
                                if (taskSummary.isAllToday()) {
                                    lblSub11.setText(formatter.formatTime(res, taskItem1.getDue()));
                                }
                                else lblSub11.setText(formatter.formatDateTimeOptions(res, taskItem1.getDue(), true, true));
                            }
                            else {
                                lblSub11.setText((taskSummary.isAllToday() ? res.getString(R.string.lblTimestampToday) : formatter.formatDateTimeOptions(res, taskItem1.getDue(), false, true)));
                            }
                            if (taskItem1.hasRecurrenceRules()) {
                                iconTime12.setVisibility(View.VISIBLE);
                                iconTime12.setImageResource(R.drawable.va_ic_refresh_black_32dp);
                                lblSub12.setVisibility(View.VISIBLE);
                                lblSub12.setText(taskItem1.getRecurrenceRule().describe(res));
                            }
                            else {
                                iconTime12.setVisibility(View.GONE);
                                lblSub12.setVisibility(View.GONE);
                            }
                        }
                        else if (taskItem1.getModifiedDate() > 0) {
                            iconTime12.setVisibility(View.GONE);
                            lblSub12.setVisibility(View.GONE);
                            if (taskItem1.hasRecurrenceRules()) {
                                iconTime11.setVisibility(View.VISIBLE);
                                iconTime11.setImageResource(R.drawable.va_ic_refresh_black_32dp);
                                lblSub11.setText(taskItem1.getRecurrenceRule().describe(res));
                            }
                            else {
                                iconTime11.setVisibility(View.GONE);
                                lblSub11.setText(String.format(Locale.getDefault(), "%s: %s", res.getString(R.string.lblStateModified), formatter.formatDateTime(res, taskItem1.getModifiedDate(), false)));
                            }
                        }
                        else {
                            iconTime12.setVisibility(View.GONE);
                            lblSub12.setVisibility(View.GONE);
                            if (taskItem1.hasRecurrenceRules()) {
                                taskView1.findViewById(R.id.icon_recurrence).setVisibility(View.VISIBLE);
                                ((ImageView) taskView1.findViewById(R.id.icon_recurrence)).setImageResource(R.drawable.va_ic_refresh_black_32dp);
                                lblSub11.setText(taskItem1.getRecurrenceRule().describe(res));
                            }
                            else {
                                taskView1.findViewById(R.id.icon_recurrence).setVisibility(View.GONE);
                                lblSub11.setText(String.format(Locale.getDefault(), "%s: %s", res.getString(R.string.lblStateCreated), formatter.formatDateTime(res, taskItem1.getCreationDate(), false)));
                            }
                        }
                        // Applied after the reset above the title text, so a reused row loses the
                        // strike-through once its task is no longer completed.
                        if (taskItem1.isCompleted()) {
                            lblTitle1.setTypeface(lblTitle1.getTypeface(), Typeface.NORMAL);
                            lblTitle1.setPaintFlags(lblTitle1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            btnDone1.setImageResource(R.drawable.va_ic_check_circle_black_32dp);
                        }
                        else btnDone1.setImageResource(R.drawable.va_ic_check_circle_black_outlines_32dp);

                        // High priority shows a filled star tinted yellow; otherwise an outline
                        // star is tinted with the light text color.
                        if (taskItem1.isHighPriority()) {
                            btnFlag1.setImageResource(R.drawable.va_ic_star_filled_black_32dp);
                            btnFlag1.setImageTintList(ColorStateList.valueOf(res.getColor(R.color.colorYellow, context.getTheme())));
                        }
                        else {
                            btnFlag1.setImageResource(R.drawable.va_ic_star_black_32dp);
                            btnFlag1.setImageTintList(ColorStateList.valueOf(res.getColor(R.color.colorTextLight, context.getTheme())));
                        }
                        // Reused rows are already attached and keep their layout parameters; only
                        // new rows are added, with spacing above and below.
                        if (taskView1.getParent() == null) {
                            LinearLayout.LayoutParams taskLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            taskLayoutParams.setMargins(0, (int) context.getResources().getDimension(R.dimen.defaultElementSpacing), 0, (int) context.getResources().getDimension(R.dimen.defaultElementSpacing));
                            tasksContent.addView(taskView1, taskLayoutParams);
                        }
                    }
                    else {
                        return;
                    }
                    // The second row repeats the first row's steps on the second view and task,
                    // but when it is added it gets spacing above only.
                    if (taskItem2 != null) {
                        Resources res = context.getResources();

                        if (taskView2 == null) {
                            taskView2 = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_tasks_item, tasksContent, false);
                        }
                        TextView lblTitle2 = taskView2.findViewById(R.id.lbl_title);
                        TextView lblSub21 = taskView2.findViewById(R.id.lbl_subtitle);
                        TextView lblSub22 = taskView2.findViewById(R.id.lbl_subtitle2);
                        ImageView iconTime21 = taskView2.findViewById(R.id.icon_time);
                        ImageView iconTime22 = taskView2.findViewById(R.id.icon_recurrence);
                        ImageButton btnDone2 = taskView2.findViewById(R.id.btn_done);
                        btnDone2.setTag(taskItem2);
                        btnDone2.setOnClickListener(TasksCard.this);
                        ImageButton btnFlag2 = taskView2.findViewById(R.id.btn_flag);
                        btnFlag2.setTag(taskItem2);
                        btnFlag2.setOnClickListener(TasksCard.this);

                        // Reset before the text for the same reason as in the first row.
                        lblTitle2.setTypeface(lblTitle2.getTypeface(), Typeface.NORMAL);
                        lblTitle2.setPaintFlags(lblTitle2.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        lblTitle2.setText(taskItem2.getSummary());

                        if (taskItem2.hasDue()) {
                            iconTime21.setVisibility(View.VISIBLE);
                            iconTime21.setImageResource(R.drawable.va_ic_time_black_32dp);
                            lblSub21.setVisibility(View.VISIBLE);
                            // As in the first row, today's list shows only the clock time and
                            // other lists show the date, with the time when one is set.
                            if (taskItem2.hasDueTime()) {
                                if (taskSummary.isAllToday()) {
                                    lblSub21.setText(formatter.formatTime(res, taskItem2.getDue()));
                                }
                                else lblSub21.setText(formatter.formatDateTimeOptions(res, taskItem2.getDue(), true, true));
                            }
                            else {
                                lblSub21.setText((taskSummary.isAllToday() ? res.getString(R.string.lblTimestampToday) : formatter.formatDateTimeOptions(res, taskItem2.getDue(), false, true)));
                            }
                            if (taskItem2.hasRecurrenceRules()) {
                                iconTime22.setVisibility(View.VISIBLE);
                                iconTime22.setImageResource(R.drawable.va_ic_refresh_black_32dp);
                                lblSub22.setVisibility(View.VISIBLE);
                                lblSub22.setText(taskItem2.getRecurrenceRule().describe(res));
                            }
                            else {
                                iconTime22.setVisibility(View.GONE);
                                lblSub22.setVisibility(View.GONE);
                            }
                        }
                        else if (taskItem2.getModifiedDate() > 0) {
                            iconTime22.setVisibility(View.GONE);
                            lblSub22.setVisibility(View.GONE);
                            if (taskItem2.hasRecurrenceRules()) {
                                iconTime21.setVisibility(View.VISIBLE);
                                iconTime21.setImageResource(R.drawable.va_ic_refresh_black_32dp);
                                lblSub21.setText(taskItem2.getRecurrenceRule().describe(res));
                            }
                            else {
                                iconTime21.setVisibility(View.GONE);
                                lblSub21.setText(String.format(Locale.getDefault(), "%s: %s", res.getString(R.string.lblStateModified), formatter.formatDateTime(res, taskItem2.getModifiedDate(), false)));
                            }
                        }
                        else {
                            iconTime22.setVisibility(View.GONE);
                            lblSub22.setVisibility(View.GONE);
                            if (taskItem2.hasRecurrenceRules()) {
                                taskView2.findViewById(R.id.icon_recurrence).setVisibility(View.VISIBLE);
                                ((ImageView) taskView2.findViewById(R.id.icon_recurrence)).setImageResource(R.drawable.va_ic_refresh_black_32dp);
                                lblSub21.setText(taskItem2.getRecurrenceRule().describe(res));
                            }
                            else {
                                taskView2.findViewById(R.id.icon_recurrence).setVisibility(View.GONE);
                                lblSub21.setText(String.format(Locale.getDefault(), "%s: %s", res.getString(R.string.lblStateCreated), formatter.formatDateTime(res, taskItem2.getCreationDate(), false)));
                            }
                        }
                        if (taskItem2.isCompleted()) {
                            lblTitle2.setTypeface(lblTitle2.getTypeface(), Typeface.NORMAL);
                            lblTitle2.setPaintFlags(lblTitle2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            btnDone2.setImageResource(R.drawable.va_ic_check_circle_black_32dp);
                        }
                        else btnDone2.setImageResource(R.drawable.va_ic_check_circle_black_outlines_32dp);

                        if (taskItem2.isHighPriority()) {
                            btnFlag2.setImageResource(R.drawable.va_ic_star_filled_black_32dp);
                            btnFlag2.setImageTintList(ColorStateList.valueOf(res.getColor(R.color.colorYellow, context.getTheme())));
                        }
                        else {
                            btnFlag2.setImageResource(R.drawable.va_ic_star_black_32dp);
                            btnFlag2.setImageTintList(ColorStateList.valueOf(res.getColor(R.color.colorTextLight, context.getTheme())));
                        }
                        if (taskView2.getParent() == null) {
                            LinearLayout.LayoutParams taskLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            taskLayoutParams.setMargins(0, (int) context.getResources().getDimension(R.dimen.defaultElementSpacing), 0, 0);
                            tasksContent.addView(taskView2, taskLayoutParams);
                        }

                        // With a third task, the overflow line counts everything beyond the two
                        // rows. For example, five tasks give 5 - 2 = 3. An existing view at index
                        // 2 is reused and restyled on every update.
                        if (taskItem3 != null) {
                            if (msgView == null) {
                                TextView msgTextView = new TextView(context);
                                msgView = msgTextView;
                            }
                            TextView lblMsg = (TextView) msgView;
                            lblMsg.setTextAppearance(R.style.XwTheme_Subtitle);
                            lblMsg.setGravity(Gravity.END);
                            lblMsg.setText(String.format(res.getString(R.string.lblDashboardTasksOverflow), recentTasks.size() - 2));
                            if (msgView.getParent() == null) {
                                LinearLayout.LayoutParams taskLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The left margin is 44 dp converted to pixels for the current
                                // display, for example 88 px at a density of 2.
                                taskLayoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, res.getDisplayMetrics()),
                                        (int) context.getResources().getDimension(R.dimen.defaultElementSpacing), 0, 0);

                                tasksContent.addView(msgView, taskLayoutParams);
                            }
                        }
                        else {
                            // no more tasks, ensure overflow text removed
                            if (msgView != null) {
                                tasksContent.removeView(msgView);
                            }
                        }
                    }
                    else {
                        // only one task, remove second if present
                        if (taskView2 != null) {
                            // The overflow view at index 2 is removed as well.
                            tasksContent.removeView(taskView2);
                        }
                        // Without a second task there is no overflow line either.
                        if (msgView != null) {
                            tasksContent.removeView(msgView);
                        }
                    }
                }
            }
        }
     }

    /**
     * Shared by every controller this card creates, in loadContent and in onClick, so all their
     * callbacks reach this card. Status and task-update events only ask the adapter listener to
     * refresh the item at its current position. Selection events carry the summary that
     * updateTasks draws.
     */
    public final MessageListCallbacks tasksListener = new BaseTaskListener() {
        @Override
        public void onStatusChanged(boolean updating, String status) {
            if (listener != null) {
                listener.onItemRefresh(item, getAbsoluteAdapterPosition());
            }
        }

        @Override
        public void onTaskUpdated(XwTask task, String uid) {
            if (listener != null) {
                listener.onItemRefresh(item, getAbsoluteAdapterPosition());
            }
        }

        @Override
        public void onSelectionChanged(TaskController.TaskSummary taskSummary, boolean endReached) {
            updateTasks(taskSummary);
        }
    };

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean load) {
        if (load) {
            // Nothing is requested when load is false. Each load builds a new controller for the
            // key of the item's module.
            TaskController controller = new TaskController(context);
            controller.setListener(tasksListener);
            controller.setCalendarUidAndLoad(true, item.getModule().getKey());
        }
    }

    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }

    @Override
    public void onClick(View v) {
        // Only image buttons tagged with a task are handled here; every other click, such as the
        // open-module link, goes to the base class.
        if (v instanceof ImageButton && v.getTag() instanceof XwTask) {
            XwTask task = (XwTask) v.getTag();

            // Without a signed-in user, or with a user id of zero or below, the click does
            // nothing.
            long accountId = (SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId());
            if (accountId <= 0) {
                return;
            }

            TaskTable table = new TaskTable();
            // The cached copy is looked up by the user's id and the task id. When it is null, only
            // the controller receives the change.
            XwTask localTask = table.findTask(context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), task.getId());

            if (v.getId() == R.id.btn_done) {
                // done
                XwTask.TaskStatus newStatus = (task.isCompleted() ? XwTask.TaskStatus.NEEDSACTION : XwTask.TaskStatus.COMPLETED);
                String newStatusString = String.valueOf(newStatus.getValue());

                task.setState(newStatusString);

                // The cached copy is written before the controller call, so the local table holds
                // the new state at once.
                if (localTask != null) {
                    localTask.setState(task.getState());
                    table.updateState(context, SessionManager.getWritableDatabase(), accountId, localTask);
                }

                // A new controller with the shared listener loads the task instance and then sends
                // the status change.
                TaskController controller = new TaskController(context);
                controller.setListener(tasksListener);
                controller.loadTaskInstance(false, task, String.valueOf(15));
                controller.updateTask(task, newStatusString);
            }
            else if (v.getId() == R.id.btn_flag) {
                // flag
                task.setPriority((task.getPriority()) == 0 ? 1 : 0);

                if (localTask != null) {
                    localTask.setPriority(task.getPriority());
                    // The priority change goes through the same updateState call used for the
                    // status change.
                    table.updateState(context, SessionManager.getWritableDatabase(), accountId, localTask);
                }

                TaskController controller = new TaskController(context);
                controller.setListener(tasksListener);
                controller.loadTaskInstance(false, task, String.valueOf(15));
                controller.saveTaskChanges(task);
            }
        }
        else super.onClick(v);
    }
}
