/*
 * Binds a task, expander or pending row and reports taps on it to a TaskItemListener, which in
 * practice is the adapter. bindTask first resets the title style and long-click listener, because
 * holders are reused, then branches on the view type. Pending rows only show progress text,
 * expander rows show an arrow, and task rows show due, recurrence, modified or created details
 * plus the done and flag states. The click handlers read the task from the base class's savedState
 * and pass the adapter position, inverting the current flag or completion state to give the
 * requested one.
 */
package app.tasks.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.util.Locale;

public class TaskViewHolder extends StatefulViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
	/**
	 * Task item listener interface
	 */
	public interface TaskItemListener
	{
		void onItemClicked(final View v, final XwTask task, final int any);
		void onItemTouched(RecyclerView.ViewHolder holder, final View v, final XwTask task, final int any);
		void onItemLongClicked(final View v, final XwTask task, final int any);
		void onFlagClicked(final View v, final XwTask task, final int any, final boolean state);
		void onDoneClicked(final View v, final XwTask task, final int any, final boolean state);
		boolean isSelected(int position);
		boolean isSelectionMode();
	}
	
	public final FileIconHelper contentHelper;
	public final DateFormatter formatter;
	public final Context context;
	public final TaskItemListener listener;
	public TextView titleView, subtitleView, subtitle2View;
	public ImageButton flagButton, doneButton;
	public ImageView timeIcon, recurrenceIcon;
	public final long folderId;
	
	/**
	 * Views are looked up once here; the same fields serve all three row layouts.
	 */
	public TaskViewHolder(final Context context, final int viewType, final View itemView, final long folderId, final TaskItemListener listener, final FileIconHelper contentHelper, final DateFormatter formatter)
	{
		super(itemView);

		this.contentHelper = contentHelper;
		this.formatter = formatter;
		this.context = context;
		this.listener = listener;
		this.folderId = folderId;

		this.titleView = (TextView) itemView.findViewById(R.id.lbl_title);
		this.timeIcon = (ImageView) itemView.findViewById(R.id.icon_time);
		this.subtitleView = (TextView) itemView.findViewById(R.id.lbl_subtitle);
		this.recurrenceIcon = (ImageView) itemView.findViewById(R.id.icon_recurrence);
		this.subtitle2View = (TextView) itemView.findViewById(R.id.lbl_subtitle2);
		this.flagButton = (ImageButton) itemView.findViewById(R.id.btn_flag);
		this.doneButton = (ImageButton) itemView.findViewById(R.id.btn_done);
	}

	@Override
	public void bindState(final Parcelable state, final int position, final int visibility, final Resources resources) {
		this.bindTask((XwTask) state, position, visibility, resources);
	}

	public void bindTask(final XwTask task, final int position, final int visibility, final Resources resources)
	{
		// The base class binds first; a null task leaves the row as the base class left it.
		super.bindState(task, position, visibility, resources);
		
		if (task == null) {
			return;
		}

		// Reset on every bind so a reused holder does not keep a previous row's long click,
		// strike-through or normal weight.
		this.itemView.setOnLongClickListener(null);
		this.titleView.setTypeface(this.titleView.getTypeface(), Typeface.BOLD);
		this.titleView.setPaintFlags(0);

		// row of a task that is still being created
		if (this.getItemViewType() == 3)
		{
			this.titleView.setText(task.getSummary());

			if (task.getNext() == null) {
				this.subtitleView.setText(R.string.lblTaskCreateProgress);
			}
			else {
				this.subtitleView.setText(R.string.lblTaskCreateProgressNext);
			}

			return;
		}

		this.itemView.setOnClickListener(this);
		this.doneButton.setOnClickListener(this);
		
		// expander row
		if (this.getItemViewType() == 2)
		{
			this.titleView.setText(task.getSummary());
			// The arrow is turned 180 degrees in selection mode, when the adapter shows all items,
			// and 90 degrees otherwise.
			boolean isOpen = listener != null && listener.isSelectionMode();
			this.doneButton.setRotation(isOpen ? 180f : 90f);
			return;
		}
		
		// Cleared because a holder may have shown a rotated state before.
		this.doneButton.setRotation(0f);
		this.flagButton.setOnClickListener(this);
		this.itemView.setOnLongClickListener(this);
		
		// Highlighted when the listener reports the position selected or when the position equals
		// the visibility argument.
		if ((listener != null && listener.isSelected(position)) || position == visibility) {
			this.itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
		}
		else {
			this.itemView.setBackground(null);
		}

		this.titleView.setText(task.getSummary());

		// The subtitle falls back in order: the due date with recurrence on a second line, then
		// the recurrence text or the modified date, then the recurrence text or the created date.
		if (task.hasDue() == true)
		{
			timeIcon.setVisibility(View.VISIBLE);
			timeIcon.setImageResource(R.drawable.va_ic_time_black_32dp);

			this.subtitleView.setVisibility(View.VISIBLE);
			this.subtitleView.setText(formatter.formatDateTimeOptions(resources, task.getDue(), false, true));

			if (task.hasRecurrenceRules()) {
				this.recurrenceIcon.setVisibility(View.VISIBLE);
				this.recurrenceIcon.setImageResource(R.drawable.va_ic_refresh_black_32dp);
				this.subtitle2View.setVisibility(View.VISIBLE);
				this.subtitle2View.setText(task.getRecurrenceRule().describe(resources));
			}
			else {
				this.recurrenceIcon.setVisibility(View.GONE);
				this.subtitle2View.setVisibility(View.GONE);
			}
		}
		else if (task.getModifiedDate() > 0L)
		{
			this.recurrenceIcon.setVisibility(View.GONE);
			this.subtitle2View.setVisibility(View.GONE);

			if (task.hasRecurrenceRules()) {
				timeIcon.setVisibility(View.VISIBLE);
				timeIcon.setImageResource(R.drawable.va_ic_refresh_black_32dp);
				this.subtitleView.setText(task.getRecurrenceRule().describe(resources));
			}
			else {
				timeIcon.setVisibility(View.GONE);
				// Produces "<label>: <date>", for example the modified label followed by the
				// formatted modification time.
				this.subtitleView.setText(String.format(Locale.getDefault(), "%s: %s", resources.getString(R.string.lblStateModified), this.formatter.formatDateTime(resources, task.getModifiedDate(), false)));
			}
		}
		else {
			this.recurrenceIcon.setVisibility(View.GONE);
			this.subtitle2View.setVisibility(View.GONE);

			if (task.hasRecurrenceRules()) {
				timeIcon.setVisibility(View.VISIBLE);
				timeIcon.setImageResource(R.drawable.va_ic_refresh_black_32dp);
				this.subtitleView.setText(task.getRecurrenceRule().describe(resources));
			}
			else {
				timeIcon.setVisibility(View.GONE);
				this.subtitleView.setText(String.format(Locale.getDefault(), "%s: %s", resources.getString(R.string.lblStateCreated), this.formatter.formatDateTime(resources, task.getCreationDate(), false)));
			}
		}

        if (task.isCompleted()) {
            this.titleView.setTypeface(this.titleView.getTypeface(), Typeface.NORMAL);
            // Completed tasks get normal weight and strike-through; others keep the bold set above
            // with no strike, since the flags were cleared.
            this.titleView.setPaintFlags(this.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            doneButton.setImageResource(R.drawable.va_ic_check_circle_black_32dp);
        }
        else {
            doneButton.setImageResource(R.drawable.va_ic_check_circle_black_outlines_32dp);
        }
		
		if (task.isHighPriority()) {
			this.flagButton.setImageResource(R.drawable.va_ic_star_filled_black_32dp);
			this.flagButton.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorYellow, this.context.getTheme())));
		}
		else {
			this.flagButton.setImageResource(R.drawable.va_ic_star_black_32dp);
			this.flagButton.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorTextLight, this.context.getTheme())));
		}

        // Gives each row's done button a transition name unique to its task uid.
        doneButton.setTransitionName(task.getUid());
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view)
	{
		if (this.listener == null) {
			return;
		}

		// May be RecyclerView.NO_POSITION while the adapter is updating.
		final int position = this.getAdapterPosition();

		switch (view.getId()) 
		{	
			case R.id.btn_flag:
				// Passes the flag state the user is asking for, the opposite of the current
				// priority.
				this.listener.onFlagClicked(this.itemView, (XwTask) this.savedState, position, !((XwTask) this.savedState).isHighPriority());
				break;
			case R.id.btn_done:
				this.listener.onDoneClicked(this.itemView, (XwTask) this.savedState, position, !((XwTask) this.savedState).isCompleted());
				break;
			default:
				this.listener.onItemClicked(this.itemView, (XwTask) this.savedState, position);
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(final View view)
	{
		if (this.listener == null) {
			return false;
		}

		final int position = this.getAdapterPosition();
		
		// Returning true consumes the long press, so no click follows it.
		this.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		this.listener.onItemLongClicked(this.itemView, (XwTask) this.savedState, position);

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		if (this.listener == null) {
			return false;
		}

		final int action = event.getActionMasked();

		switch (action)
		{
			// Only the down event is reported and consumed; every other action is left to the view
			// by returning false.
			case MotionEvent.ACTION_DOWN: {
				final int position = this.getAdapterPosition();
				this.listener.onItemTouched(this, this.itemView, (XwTask) this.savedState, position);
				return true;
			}
			default: {
				return false;
			}
		}
	}
}
