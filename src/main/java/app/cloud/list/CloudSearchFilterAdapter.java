/*
 * Supplies the rows of the cloud search-filter list, picking a view type and layout for each
 * IXwSearchFilter by its class and building every row as a FilterViewHolder that calls back into
 * this adapter. Tag filters keep their checked state in the adapter's own selection. Every other
 * filter asks the SearchFilterListener whether it is selected. Toggles, clicks and child
 * selections coming back from the rows are forwarded to that listener, and each forward first
 * checks that a listener exists.
 */
package app.cloud.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.recycler.StatefulViewHolder;
import app.recycler.SelectableListAdapter;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudContentTypeFilterCollection;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudDateFilterCollection;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudExcludeFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwTagFilter;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter;

import app.core.FileIconHelper;

import java.util.List;

public class CloudSearchFilterAdapter extends SelectableListAdapter implements FilterViewHolder.FilterListener {
    /**
     * May be null; in that case clicks still toggle adapter selection, but no events go out and
     * non-tag filters always read as unselected.
     */
    public final SearchFilterListener listener;
    /**
     * A single helper is created here and shared by every FilterViewHolder the adapter builds.
     */
    public final FileIconHelper contentHelper;

    public interface SearchFilterListener {
        void onSelectionChanged(View v, IXwSearchFilter item, int index, boolean selected);
        void onItemClick(View v, IXwSearchFilter item, int index);
        boolean canSelectFilter(IXwSearchFilter item, int index);
        void onChildClick(View view, IXwSearchFilter node, int parent, List<IXwSearchFilter> child);
    }

    public CloudSearchFilterAdapter(Context context, SearchFilterListener listener) {
        super(context);
        this.listener = listener;
        this.contentHelper = new FileIconHelper();
    }

    /**
     * Only tag rows use the generic selectable behavior (setSelected checks this); the other
     * filters' selection goes through isFilterSelected.
     */
    @Override
    public boolean isSelectable(int pos) {
        return getItem(pos) instanceof XwTagFilter;
    }

    @Override
    public boolean isFilterSelected(IXwSearchFilter filter, int position) {
        // Tag filters are answered from the adapter's own selection by position, so the result
        // follows setSelected and not the listener.
        if (filter instanceof XwTagFilter) {
            return isSelected(position);
        }

        // Date, content-type, exclude and section filters get their state from the listener; with
        // no listener they count as unselected.
        return listener != null && listener.canSelectFilter(filter, position);
    }

    @Override
    public void onFilterToggled(View view, IXwSearchFilter item, int index, boolean selected) {
        if (listener == null) return;

        listener.onSelectionChanged(view, item, index, selected);
    }

    @Override
    public void onFilterClicked(View view, IXwSearchFilter item, int index) {
        // The flip happens before the listener is told, so onItemClick already sees the new state;
        // per isSelectable, only tag rows actually change.
        setSelected(index, !isSelected(index));
        if (listener != null) {
            listener.onItemClick(view, item, index);
        }
    }

    @Override
    public void onFiltersSelected(View view, IXwSearchFilter filter, int position, List selected) {
        if (listener == null) return;

        // The raw List from the row is passed on as the listener's List<IXwSearchFilter> without
        // any check of its element types.
        listener.onChildClick(view, filter, position, selected);
    }

    @NonNull
    @Override
    public StatefulViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The layout for each type comes from getItemViewType: 4 for tags, 1 for sections, 2 for
        // chip collections, 3 for the exclude toggle; any other type falls back to the tag layout.
        switch (viewType) {
            case 4:
                view = inflater.inflate(R.layout.list_item_cloud_tag, parent, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.list_item_cloud_section, parent, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.list_item_chips_simple, parent, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.list_item_toggle_simple, parent, false);
                break;
            default:
                view = inflater.inflate(R.layout.list_item_cloud_tag, parent, false);
                break;
        }

        // Every layout gets the same holder class, which takes this adapter as its FilterListener.
        return new FilterViewHolder(context, contentHelper, view,  this);
    }

    @Override
    public long getItemId(int position) {
        // The filter's own id is used, so a row keeps its id when the list changes; positions
        // without an item fall back to the base adapter's id.
        IXwSearchFilter node = (IXwSearchFilter) getItem(position);
        if (node == null) {
            return super.getItemId(position);
        }

        return node.getId();
    }

    @Override
    public int getItemViewType(int position) {
        IXwSearchFilter node = (IXwSearchFilter) getItem(position);
        // The checks run in order: tag filters first, then the date and content-type collections,
        // then the exclude filter. Any other non-null filter becomes a section (1), and a null
        // item gets the base type.
        if (node instanceof XwTagFilter) {
            return 4;
        }

        if (node instanceof XwCloudDateFilterCollection || node instanceof XwCloudContentTypeFilterCollection) {
            return 2;
        }

        if (node instanceof XwCloudExcludeFilter) {
            return 3;
        }

        return node == null ? super.getItemViewType(position) : 1;
    }
}
