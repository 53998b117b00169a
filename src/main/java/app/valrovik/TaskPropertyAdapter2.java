/*
 * Turns the current XwTask into a list of property rows and binds each row with a
 * TaskPropertyHolder. setTask replaces the task and rebuilds the rows from
 * entry.buildProperties(true). getItemViewType maps each property type to one of five layouts, and
 * onCreateViewHolder inflates the matching one. Row callbacks from the holders are forwarded to a
 * TaskPropertyAdapterListener, and getSpacing tells DividerDecoration how much gap to leave above
 * each row.
 */
package app.valrovik;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;

import app.core.DateFormatter;
import app.core.FileIconHelper;

import java.util.ArrayList;

public class TaskPropertyAdapter2 extends SelectableListAdapter implements TaskPropertyHolder.TaskPropertyCallbacks, DividerDecoration.SpacingProvider {
	
	public final DateFormatter dateFormatter;
	public final FileIconHelper stateFormatter;
	public final TaskPropertyAdapterListener listener;
	
	public XwTask entry;
	
	
	public TaskPropertyAdapter2(Context context, TaskPropertyAdapterListener listener) {
		super(context);
		
		// init vars	
		this.listener = listener;
		this.stateFormatter = new FileIconHelper();
		this.dateFormatter = new DateFormatter();
		// Ids are not declared stable, so RecyclerView does not use getItemId below for stable-id
		// handling.
		this.setHasStableIds(false);
	}
	
	@Override
	public void onBindItem(StatefulViewHolder helper, int position) {
		// set current task
		((TaskPropertyHolder)helper).setTask(this.entry);
		super.onBindItem(helper, position);
	}

	@Override
	public FragmentManager getDialogManager(View view, XwTaskProperty item, int position) {
		// Dialogs are hosted in the detail fragment's child fragment manager; with any other
		// listener there is none, and null is returned.
		if (this.listener instanceof TaskDetailFragment2) {
			return ((TaskDetailFragment2)this.listener).getChildFragmentManager();
		}
		else
			return null;
	}

	@NonNull
	@Override
	public StatefulViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// check list item type
		View layout;
		switch (viewType) {
			case 33:
				// generate layout for the loading indicator
				layout = inflater.inflate(R.layout.list_item_loader, parent, false);
				break;
			case 19:
				// generate layout for a date property
				layout = inflater.inflate(R.layout.fragment_task_edit_item_date, parent, false);
			break;
			case 18:
				// generate layout for a selectable property
				layout = inflater.inflate(R.layout.fragment_task_edit_item_select, parent, false);
				break;
			case 20:
				// generate layout for a toggle property
				layout = inflater.inflate(R.layout.fragment_task_edit_item_toggle, parent, false);
				break;
			default:
				// generate layout for task property (label or input field plus icon)
				layout = inflater.inflate(R.layout.fragment_task_edit_item, parent, false);
		}
		
		// The holder gets the task current at creation; onBindItem replaces it on every
		// bind.
		return new TaskPropertyHolder(this.context, viewType, layout, this.entry, this, this.stateFormatter, this.dateFormatter);
	}
	
	public void setTask(XwTask entry) {
		this.entry = entry;
		
		// notify about change
		int messageCount = this.getItemCount();
		this.clearItems();
		this.addItems((entry == null) ? new ArrayList<>() : entry.buildProperties(true));

		// check what to do
		if (messageCount == 0)
			this.notifyItemRangeInserted(0, this.getItemCount());
		else
			this.notifyDataSetChanged();
	}
	
	@Override
	public int getSpacing(int position) {
		// No gap above the first row; every other row gets the defaultBorder dimension, truncated
		// to whole pixels.
		return position == 0 ? 0 : (int)context.getResources().getDimension(R.dimen.defaultBorder);
	}
	
	@Override
	public long getItemId(int position) {
		// use the property id if there is one
		XwTaskProperty property = (XwTaskProperty)this.getItem(position);
		return (property == null) ? super.getItemId(position) : property.getId();
	}
	
	@Override
	public int getItemViewType(int position) {
		// view types: 33 loader, 18 select, 19 date, 20 toggle, 17 plain item
		if (this.getItems().isEmpty())
			return 33;
		
		// get property
		XwTaskProperty property = (XwTaskProperty)this.getItem(position);
		// An empty list or a missing property falls back to the loader row.
		if (property == null)
			return 33;
		// For example, a type 8 property returns 19 and is inflated from the date layout; unlisted
		// types such as 6 return 17 and get the default layout.
		switch (property.getType()) {
			case 4:
			case 1:
				return 18;
			case 8:
				return 19;
			case 10:
			case 11:
				return 20;
			default:
				return 17;
		}
	}
	
	@Override
	public void onLabelClick(View listItemView, XwTaskProperty property, int position) {
		if (this.listener == null)
			return;
		
		// fire event
		this.listener.onItemClick(listItemView, property, position);
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Every holder this adapter creates is a StatefulViewHolder, so the cast holds for its own
		// holders.
		this.onBindItem((StatefulViewHolder)holder, position);
	}
	
	@Override
	public void onPropertyChanged(View listItemView, XwTaskProperty property, int position) {
		if (this.listener == null)
			return;
		
		// fire event
		this.listener.onItemLongClick(listItemView, property, position);
	}
	
	
	public interface TaskPropertyAdapterListener {
		
		void onItemLongClick(View listItemView, XwTaskProperty property, int position);
		
		void onItemClick(View listItemView, XwTaskProperty property, int position);
		
	}
	
}
