/*
 * Shows one property row of a task: a leading icon, a title, a subtitle and, for the title row, a
 * trailing star. bindState receives the row's XwTaskProperty and fills the views by property type.
 * The displayed values, however, are read from the task in entry, which the adapter sets through
 * setTask. Icon clicks are reported to a TaskPropertyActionListener with the state the user is
 * asking for, together with the bound property kept in savedState.
 */
package app.valrovik;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;
import de.almelor.project.android.xworks.view.XwHyperlinkTextView;

import app.core.DateFormatter;
import app.core.FileIconHelper;

import java.util.Locale;

public class TaskPropertyViewHolder extends StatefulViewHolder implements View.OnClickListener {

	
	public final Context context;
	public final TaskPropertyActionListener listener;
	public final TextView titleView;
	public final TextView subtitleView;
	public final FileIconHelper stateFormatter;
	public final DateFormatter dateFormatter;
	public final View trailingIcon;
	public final View leadingIcon;
	
	public XwTask entry;
	
	
	/**
	 * The task passed here is only a starting value that setTask replaces; views are looked up
	 * once by id and reused across binds.
	 */
	public TaskPropertyViewHolder(Context context, int viewType, View parent, XwTask task, TaskPropertyActionListener listener, FileIconHelper stateFormatter, DateFormatter dateFormatter) {
		super(parent);
		this.stateFormatter = stateFormatter;
		this.dateFormatter = dateFormatter;
		this.context = context;
		this.listener = listener;
		this.entry = task;
		
		// get label views
		this.titleView = parent.findViewById(R.id.lbl_title);
		this.subtitleView = parent.findViewById(R.id.lbl_subtitle);
		this.leadingIcon = parent.findViewById(R.id.icon_leading);
		this.trailingIcon = parent.findViewById(R.id.icon_trailing);
	}
	
	@Override
	public void bindState(Parcelable state, int flags, int color, Resources res) {
		// The state is cast to XwTaskProperty, so binding any other Parcelable fails here.
		this.bindProperty((XwTaskProperty)state, flags, color, res);
	}
	
	public void bindProperty(XwTaskProperty property, int flags, int color, Resources res) {
		// set arguments
		super.bindState(property, flags, color, res);
		if ((property == null) || (this.entry == null))
			return;
		
		// reset transition and fill views by property type
		this.leadingIcon.setTransitionName(null);
		// Types without a case here, such as 11, leave the title, subtitle and icons unchanged.
		switch (property.getType()) {
			case 1:
				// task list
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_list_black_32dp);
				this.titleView.setText(this.entry.getListName());
				this.subtitleView.setText(R.string.lblTasksList);
				break;
			case 2:
				// title with done and favorite state
				this.leadingIcon.setTransitionName(this.entry.getUid());
				this.titleView.setText(this.entry.getSummary());
				// A completed task gets struck-through text, a filled check icon and a subtitle
				// made of the done label, a colon and the completion time. Nothing in this branch
				// runs unless the leading icon is an ImageButton.
				if (this.entry.isCompleted()) {
					if (this.leadingIcon instanceof ImageButton) {
						titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						this.subtitleView.setText(String.format(Locale.getDefault(), "%s: %s", res.getString(R.string.lblStateDone), this.dateFormatter.formatDateTime(res, this.entry.getCompleted(), false)));
						((ImageButton)this.leadingIcon).setImageResource(R.drawable.va_ic_check_circle_black_32dp);
						this.leadingIcon.setOnClickListener(this);
					}
				} else {
					if (this.leadingIcon instanceof ImageButton) {
						// Setting the flags to 0 removes the strike-through from a previous bind,
						// along with any other paint flag on the view.
						titleView.setPaintFlags(0);
						// The subtitle prefers the modified time; a modified date of 0 or below
						// falls back to the creation time.
						if (this.entry.getModifiedDate() > 0)
							this.subtitleView.setText(String.format(Locale.getDefault(), "%s: %s", res.getString(R.string.lblStateModified), this.dateFormatter.formatDateTime(res, this.entry.getModifiedDate(), false)));
						else
							this.subtitleView.setText(String.format(Locale.getDefault(), "%s: %s", res.getString(R.string.lblStateCreated), this.dateFormatter.formatDateTime(res, this.entry.getCreationDate(), false)));
						((ImageButton)this.leadingIcon).setImageResource(R.drawable.va_ic_check_circle_black_outlines_32dp);
						this.leadingIcon.setOnClickListener(this);
					}
				}
				// The star is filled and tinted yellow for high priority and outlined and tinted
				// light otherwise; in both cases this holder becomes the icon's click listener.
				if (this.entry.isHighPriority()) {
					if (this.trailingIcon instanceof ImageButton) {
						((ImageButton)this.trailingIcon).setImageResource(R.drawable.va_ic_star_filled_black_32dp);
						((ImageButton)this.trailingIcon).setImageTintList(ColorStateList.valueOf(res.getColor(R.color.colorYellow, this.context.getTheme())));
						this.trailingIcon.setOnClickListener(this);
					}					
				} else {
					if (this.trailingIcon instanceof ImageButton) {
						((ImageButton)this.trailingIcon).setImageResource(R.drawable.va_ic_star_black_32dp);
						((ImageButton)this.trailingIcon).setImageTintList(ColorStateList.valueOf(res.getColor(R.color.colorTextLight, this.context.getTheme())));
						this.trailingIcon.setOnClickListener(this);
					}					
				}
				break;
			case 6:
				// description
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_info_black_32dp);
				// Description text goes through setTextWithHyperlink when the title view supports
				// it; otherwise it is set as plain text.
				if (this.titleView instanceof XwHyperlinkTextView) {
					((XwHyperlinkTextView)this.titleView).setTextWithHyperlink(this.entry.getDescription());
				}
				else
					this.titleView.setText(this.entry.getDescription());
				this.subtitleView.setText(R.string.lblCalendarAppointmentDescription);
				break;
			case 5:
				// organizer
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_person_black_32dp);
				this.titleView.setText(this.entry.getOrganizer());
				this.subtitleView.setText(R.string.lblCalendarAppointmentOrganizer);
				break;
			case 4:
				// categories
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_label_black_32dp);
				this.titleView.setText(this.entry.getCategory().getDisplayName(res));
				this.subtitleView.setText(R.string.lblCalendarAppointmentCategories);
				break;
			case 7:
				// location
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_location_black_32dp);
				this.titleView.setText(this.entry.getLocation());
				this.subtitleView.setText(R.string.lblCalendarAppointmentLocation);
				break;
			case 3:
				// timezone
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_public_black_32dp);
				this.titleView.setText(this.entry.getTzId());
				this.subtitleView.setText(R.string.lblCalendarAppointmentTimezone);
				break;
			
			case 8:
				// deadline
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_time_black_32dp);
				this.titleView.setText(this.dateFormatter.formatDateTime(res, this.entry.getDue(), true));
				this.subtitleView.setText(R.string.lblTaskDeadline);
				break;
				
			case 9:
				// recurrence
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_refresh_black_32dp);
				// The recurrence row shows the rule's own description, rendered with the given
				// resources.
				this.titleView.setText(this.entry.getRecurrenceRule().describe(res));
				this.subtitleView.setText(R.string.lblValroVikEnabled);
				break;
			
			case 10:
				// visibility
				if (this.leadingIcon instanceof ImageView)
					((ImageView)this.leadingIcon).setImageResource(R.drawable.va_ic_lock_black_32dp);
				this.titleView.setText(R.string.lblTaskPrivate);
				this.subtitleView.setText(R.string.lblTaskVisibility);
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void onClick(View view) {
		if (this.listener == null)
			return;
		
		// get position
		int position = this.getAdapterPosition();
		
		// fire callback
		int id = view.getId();
		// Icon clicks pass the requested state, the opposite of the current one: tapping the check
		// on a completed task reports false, and tapping the star on a task without high priority
		// reports true. Any other view id reports a plain item click.
		if (id == R.id.icon_leading)
			this.listener.onLeadingToggled(this.itemView, (XwTaskProperty)this.savedState, position, !this.entry.isCompleted());
		else if (id == R.id.icon_trailing)
			this.listener.onTrailingToggled(this.itemView, (XwTaskProperty)this.savedState, position, !this.entry.isHighPriority());
		else
			this.listener.onItemClicked(this.itemView, (XwTaskProperty)this.savedState, position);
	}
	
	public void setTask(XwTask entry) {
		this.entry = entry;
	}
	
	
	/**
	 * Callbacks receive the whole row view, not the clicked icon, together with the bound property
	 * and its position.
	 */
	public interface TaskPropertyActionListener {
		
		void onTrailingToggled(View listItemView, XwTaskProperty property, int position, boolean state);
		
		void onLeadingToggled(View listItemView, XwTaskProperty property, int position, boolean state);
		
		void onItemClicked(View listItemView, XwTaskProperty property, int position);
		
	}
	
}
