/*
 * Edits one task property per row of the task editor, writing the user's changes straight into the
 * shared XwTask held in entry and reporting each change through TaskPropertyCallbacks.
 * bindProperty chooses the row's look and which views listen by the property's type, and the
 * listeners later read that property back from savedState to know what to change. Listeners are
 * detached while values are filled in, so only user input reaches the task. A due date is picked
 * in two steps: the date fragment, then a time dialog, after which the row is rebound and the
 * change reported.
 */
package app.valrovik;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;

import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;
import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.dialog.DatePickerFragment;
import app.recycler.StatefulViewHolder;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds one row of the task editor and writes the user's changes into the task: the summary and
 * description fields, the task list choice, the due date (a date, then a time), the reminder and
 * private switches. Each change is reported through onPropertyChanged; a tap on the recurrence
 * text of the due row through onLabelClick.
 */
public class TaskPropertyHolder extends StatefulViewHolder implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {

	/**
	 * The host supplies the fragment manager for the date picker (a null one cancels the pick),
	 * receives taps on the recurrence text, and hears of every edit with the row's property and
	 * adapter position.
	 */
	public interface TaskPropertyCallbacks {
		
		FragmentManager getDialogManager(View view, XwTaskProperty property, int position);
		
		void onLabelClick(View view, XwTaskProperty property, int position);
		
		void onPropertyChanged(View view, XwTaskProperty property, int position);
		
	}
	
	public final Context context;
	public final TaskPropertyCallbacks callbacks;
	public final FileIconHelper stateFormatter;
	public final DateFormatter dateFormatter;
	/**
	 * Any View works here; only an ImageView gets the property's icon.
	 */
	public final View leadingIcon;
	/**
	 * findViewById gives null in row layouts without this field, and bindText then does nothing.
	 */
	public final TextInputLayout textLayout;
	public final TextView titleView;
	public final TextView subtitleView;
	public final CompoundButton toggleView;
	
	/**
	 * Every row writes into this one task; while it is null, binding and every listener return
	 * early.
	 */
	public XwTask entry;
	
	public TaskPropertyHolder(Context context, int viewType, View layout, XwTask task, TaskPropertyCallbacks callbacks, FileIconHelper stateFormatter, DateFormatter dateFormatter) {
		super(layout);
		this.context = context;
		this.callbacks = callbacks;
		this.entry = task;
		this.stateFormatter = stateFormatter;
		this.dateFormatter = dateFormatter;
		
		this.leadingIcon = layout.findViewById(R.id.icon_leading);
		this.textLayout = layout.findViewById(R.id.tfd_1);
		this.titleView = layout.findViewById(R.id.lbl_title);
		this.subtitleView = layout.findViewById(R.id.lbl_subtitle);
		this.toggleView = layout.findViewById(R.id.toggle_switch);
	}
	
	public void setTask(XwTask entry) {
		this.entry = entry;
	}
	
	@Override
	public void bindState(Parcelable state, int position, int viewType, Resources res) {
		// The state handed to a row must be an XwTaskProperty, or the cast throws.
		this.bindProperty((XwTaskProperty)state, position, viewType, res);
	}
	
	public void bindProperty(XwTaskProperty property, int position, int viewType, Resources res) {
		// The base class is given the property before the null checks, so it gets it even when
		// nothing else is bound.
		super.bindState(property, position, viewType, res);
		if ((property == null) || (this.entry == null))
			return;
		
		// Rows are recycled, so click listeners left by an earlier property type are cleared; only
		// the status and date rows set them again below.
		this.itemView.setOnClickListener(null);
		if (this.subtitleView != null)
			this.subtitleView.setOnClickListener(null);
		
		switch (property.getType()) {
			case XwTaskProperty.TYPE_SUMMARY:
				this.setIcon(R.drawable.va_ic_check_circle_black_outlines_32dp);
				this.bindText(this.entry.getSummary(), null);
				break;
			case XwTaskProperty.TYPE_DESCRIPTION:
				this.setIcon(R.drawable.va_ic_info_black_32dp);
				this.bindText(this.entry.getDescription(), res.getString(R.string.lblCalendarAppointmentDescription));
				break;
			case XwTaskProperty.TYPE_STATUS:
				// task list
				this.setIcon(R.drawable.va_ic_list_black_32dp);
				this.titleView.setText(this.entry.getListName());
				this.subtitleView.setText(R.string.lblTasksList);
				this.itemView.setOnClickListener(this);
				break;
			case XwTaskProperty.TYPE_DATE:
				// due date, with the recurrence below it
				this.setIcon(R.drawable.va_ic_time_black_32dp);
				// Without a due date the title shows the deadline label instead of a formatted
				// time.
				this.titleView.setText(this.entry.hasDue() ? this.dateFormatter.formatDateTime(res, this.entry.getDue(), true) : res.getString(R.string.lblTaskDeadline));
				this.subtitleView.setText(this.entry.getRecurrenceRule().describe(res));
				// Both texts listen, and onClick tells them apart: the title picks the due date,
				// the subtitle goes to onLabelClick.
				this.titleView.setOnClickListener(this);
				this.subtitleView.setOnClickListener(this);
				break;
			case XwTaskProperty.TYPE_REMINDER:
				this.setIcon(R.drawable.va_ic_time_black_32dp);
				this.titleView.setText(R.string.lblNotificationSettingsPushTasksDescription);
				this.subtitleView.setText(R.string.lblTaskDeadline);
				// The switch is on when the alarms text parses to an array with at least one
				// entry.
				this.bindToggle(this.hasAlarms());
				break;
			case XwTaskProperty.TYPE_PRIVATE:
				this.setIcon(R.drawable.va_ic_lock_black_32dp);
				this.titleView.setText(R.string.lblTaskPrivate);
				this.subtitleView.setText(R.string.lblTaskVisibility);
				this.bindToggle(this.entry.isPrivate());
				break;
			default:
				break;
		}
	}
	
	private void setIcon(int drawableId) {
		if (this.leadingIcon instanceof ImageView)
			((ImageView)this.leadingIcon).setImageResource(drawableId);
	}
	
	/**
	 * The watcher is removed while the text is set, so filling the field reports no change.
	 */
	private void bindText(String text, String hint) {
		if ((this.textLayout == null) || (this.textLayout.getEditText() == null))
			return;
		EditText editText = this.textLayout.getEditText();
		editText.removeTextChangedListener(this);
		editText.setText(text);
		// A null hint, as for the summary row, keeps whatever hint the layout already had.
		if (hint != null)
			this.textLayout.setHint(hint);
		editText.addTextChangedListener(this);
	}
	
	private void bindToggle(boolean checked) {
		if (this.toggleView == null)
			return;
		// Detached so that setting the state while binding does not reach onCheckedChanged and
		// rewrite the task's alarms or visibility.
		this.toggleView.setOnCheckedChangeListener(null);
		this.toggleView.setChecked(checked);
		this.toggleView.setOnCheckedChangeListener(this);
	}
	
	private boolean hasAlarms() {
		try {
			// An alarms text that does not parse counts as no alarms; "[]" gives false.
			return (this.entry.alarms != null) && (new JSONArray(this.entry.alarms).length() > 0);
		} catch (Exception e) {
			return false;
		}
	}
	
	private void notifyChanged() {
		if (this.callbacks != null)
			this.callbacks.onPropertyChanged(this.itemView, (XwTaskProperty)this.savedState, this.getAdapterPosition());
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		XwTaskProperty property = (XwTaskProperty)this.savedState;
		if ((property == null) || (this.entry == null))
			return;
		// Any other property type changes nothing in the task, but the change is still reported.
		if (property.getType() == XwTaskProperty.TYPE_SUMMARY)
			this.entry.setSummary(s.toString());
		else if (property.getType() == XwTaskProperty.TYPE_DESCRIPTION)
			this.entry.setDescription(s.toString());
		this.notifyChanged();
	}
	
	/**
	 * The reminder switch keeps one display alarm at the due time, or none; the private switch
	 * sets the task's visibility.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		XwTaskProperty property = (XwTaskProperty)this.savedState;
		if ((property == null) || (this.entry == null))
			return;
		if (property.getType() == XwTaskProperty.TYPE_PRIVATE) {
			this.entry.setPrivate(isChecked);
		} else if (property.getType() == XwTaskProperty.TYPE_REMINDER) {
			// Any alarms the task had before are dropped; switching off stores the text "[]".
			JSONArray alarms = new JSONArray();
			if (isChecked) {
				try {
					alarms.put(new JSONObject().put("action", "DISPLAY"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.entry.setAlarms(alarms.toString());
		}
		this.notifyChanged();
	}
	
	@Override
	public void onClick(View view) {
		XwTaskProperty property = (XwTaskProperty)this.savedState;
		// Without callbacks neither the list choice nor the due picker opens.
		if ((property == null) || (this.entry == null) || (this.callbacks == null))
			return;
		if (property.getType() == XwTaskProperty.TYPE_STATUS) {
			this.chooseList();
		} else if (property.getType() == XwTaskProperty.TYPE_DATE) {
			if (view == this.subtitleView)
				this.callbacks.onLabelClick(this.itemView, property, this.getAdapterPosition());
			else
				this.pickDue();
		}
	}
	
	/**
	 * Offers the user's task lists (calendars of type 2) from the local table.
	 */
	private void chooseList() {
		if (SessionManager.getCurrentUser() == null)
			return;
		// Type 2 selects task lists. checked stays -1 when the task's calendar is not among them,
		// so the dialog opens with no item selected.
		final List lists = new CalendarTable().findByUserAndType(this.context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), 2);
		String[] names = new String[lists.size()];
		int checked = -1;
		for (int i = 0; i < lists.size(); i++) {
			XwCalendar list = (XwCalendar)lists.get(i);
			names[i] = list.getName();
			if (list.getId() == this.entry.getCalendarId())
				checked = i;
		}
		new AlertDialog.Builder(this.context)
			.setTitle(R.string.lblTasksList)
			.setSingleChoiceItems(names, checked, (dialog, which) -> {
				XwCalendar list = (XwCalendar)lists.get(which);
				this.entry.setCalendarId(list.getId());
				this.entry.setListName(list.getName());
				dialog.dismiss();
				this.bindProperty((XwTaskProperty)this.savedState, this.getAdapterPosition(), 0, this.context.getResources());
				this.notifyChanged();
			})
			.show();
	}
	
	private void pickDue() {
		FragmentManager fragmentManager = this.callbacks.getDialogManager(this.itemView, (XwTaskProperty)this.savedState, this.getAdapterPosition());
		// A null manager means the host offers no place for the dialog, so nothing is picked.
		if (fragmentManager == null)
			return;
		Calendar initial = this.entry.hasDue() ? this.entry.getDueCalendar() : Calendar.getInstance();
		DatePickerFragment picker = new DatePickerFragment(this.context, this::onDateSelected, "due", initial);
		picker.show(fragmentManager, "due");
	}
	
	private void onDateSelected(DatePicker view, String title, int year, int month, int dayOfMonth) {
		// The calendar is taken from the current due time, so the time dialog offers that hour and
		// minute. For example, a task due at 14:30 moved to another day is offered 14:30 again.
		// Without a due time it offers the present time.
		final Calendar calendar = this.entry.hasDue() ? this.entry.getDueCalendar() : Calendar.getInstance();
		calendar.set(year, month, dayOfMonth);
		// The due time is written only in this callback, so cancelling the time dialog leaves the
		// task unchanged even after a date was chosen.
		new TimePickerDialog(this.context, R.style.XwTheme_PickerDialog_Overlay, (picker, hourOfDay, minute) -> {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			// Seconds and milliseconds are zeroed so the due time falls on a whole minute:
			// choosing 9:05 stores exactly 09:05:00.000 on the chosen day.
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			this.entry.setDue(calendar.getTimeInMillis());
			this.bindProperty((XwTaskProperty)this.savedState, this.getAdapterPosition(), 0, this.context.getResources());
			this.notifyChanged();
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this.context)).show();
	}
}
