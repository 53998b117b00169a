/*
 * Turns one task's property list into rows, choosing a header, detail or loader layout per row and
 * passing the view holders' click and toggle events on to a listener. setTask replaces every item
 * with the task's properties and redraws the whole list, and each holder receives the current task
 * again on every bind. The adapter also acts as the divider's spacing provider, giving every row
 * after the first a fixed inset.
 */
package app.valrovik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;

import app.core.DateFormatter;
import app.core.FileIconHelper;

import java.util.ArrayList;

public class TaskDetailAdapter extends SelectableListAdapter implements TaskPropertyViewHolder.TaskPropertyActionListener, DividerDecoration.SpacingProvider {
    /**
     * onTaskLoaded is sent only when the adapter goes from having no task to having one.
     */
    public interface TaskDetailListener {
        void onTaskLoaded();
        void onItemClick(View view, XwTaskProperty item, int position);
        void onItemStatusChanged(View view, XwTaskProperty item, int position, boolean checked);
        void onItemChecked(View view, XwTaskProperty item, int position, boolean checked);
    }

    /**
     * One helper instance is shared by every view holder this adapter creates.
     */
    private final FileIconHelper selection       = new FileIconHelper();
    private final TaskDetailListener listener;
    private final DateFormatter expansion = new DateFormatter();
    private XwTask task;

    public TaskDetailAdapter(Context context, TaskDetailListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onItemClicked(View itemView, XwTaskProperty item, int position) {
        if (listener != null) {
            listener.onItemClick(itemView, item, position);
        }
    }

    /**
     * The trailing toggle is reported as onItemChecked and the leading toggle as
     * onItemStatusChanged; with a null listener both are dropped.
     */
    @Override
    public void onTrailingToggled(View trailingView, XwTaskProperty item, int position, boolean on) {
        if (listener != null) {
            listener.onItemChecked(trailingView, item, position, on);
        }
    }

    @Override
    public void onLeadingToggled(View leadingView, XwTaskProperty item, int position, boolean on) {
        if (listener != null) {
            listener.onItemStatusChanged(leadingView, item, position, on);
        }
    }

    @Override
    public void onBindItem(StatefulViewHolder holder, int position) {
        ((TaskPropertyViewHolder) holder).setTask(task);
        // The task is handed to the holder before the base binding runs, since a holder otherwise
        // keeps the task that was current when it was created.
        super.onBindItem(holder, position);
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view types: 1 is the header, 33 the loader, anything else a detail row
        View itemView;
        switch (viewType) {
            case 1:
                itemView = inflater.inflate(R.layout.fragment_task_detail_item_header, parent, false);
                break;

            case 33:
                itemView = inflater.inflate(R.layout.list_item_loader, parent, false);
                break;

            default:
                itemView = inflater.inflate(R.layout.fragment_task_detail_item, parent, false);
                break;
        }
        return new TaskPropertyViewHolder(context, viewType, itemView, task, this,
                selection, expansion);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setTask(XwTask task) {
        // True only on a null to non-null change: replacing one task with another, or clearing it,
        // does not report a load.
        boolean needRefresh = this.task == null && task != null;
        this.task = task;
        clearItems();
        setItems(task == null ? new ArrayList<>() : task.getProperties());
        // The item list is rebuilt wholesale, so the whole list is redrawn rather than individual
        // changes.
        notifyDataSetChanged();
        if (needRefresh) {
            listener.onTaskLoaded();
        }
    }

    @Override
    public int getSpacing(int pos) {
        // The divider under the first row gets no inset; every later row uses the defaultBorder
        // dimension cut to whole pixels, so 16.6 px becomes 16.
        if (pos == 0) {
            return 0;
        }
        return (int) context.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public long getItemId(int position) {
        XwTaskProperty item = (XwTaskProperty) getItem(position);
        // Rows without an item fall back to the base adapter's id; others use the property's own
        // id.
        return item == null ? super.getItemId(position) : item.getId();
    }

    @Override
    public int getItemViewType(int position) {
        int itemType;
        // An empty list or a missing item gives the loader type 33. Property types 1 and 3 to 10
        // become detail rows (17); any other type, such as 2, becomes the header type 1.
        if (getItems().isEmpty()) {
            itemType = 33;

        } else {
            XwTaskProperty item = (XwTaskProperty) getItem(position);
            if (item == null) {
                itemType = 33;

            } else {
                switch (item.getType()) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        itemType = 17;
                        break;

                    default:
                        itemType = 1;
                }
            }
        }
        return itemType;
    }
}
