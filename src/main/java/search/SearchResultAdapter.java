/*
 * Binds search results to a RecyclerView on top of SelectableListAdapter. It creates
 * SearchResultHolder views that share two helper objects, and it keeps the current query so each
 * bound row can highlight it. Holder clicks and actions go on to an AdapterListener. A long press
 * turns on selection mode and toggles that row's selection, and the listener is told its new
 * state.
 */
package search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;

public class SearchResultAdapter extends SelectableListAdapter implements SearchResultHolder.ResultListener
{
	/**
	 * onCreateViewHolder inflates the loader layout for TYPE_LOADER and the result layout for any
	 * other type.
	 */
	public static final int TYPE_LOADER = 2;
	public static final int TYPE_RESULT = 1;

	/**
	 * One instance each, made in the constructor and passed to every holder this adapter creates.
	 */
	public final FileIconHelper resultStore;
	public final AdapterListener listener;
	public final DateFormatter expressionStore;

	public String query;

	public SearchResultAdapter(Context context, AdapterListener listener)
	{
		super(context);

		this.listener = listener;
		this.resultStore = new FileIconHelper();
		this.expressionStore = new DateFormatter();
	}

	@Override public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int type)
	{
		View view;

		if (type == TYPE_LOADER)
			view = inflater.inflate(R.layout.list_item_loader, parent, false);
		else
			view = inflater.inflate(R.layout.list_item_search, parent, false);

		return new SearchResultHolder(context, type, view, this, resultStore, expressionStore);
	}

	@Override public int getItemViewType(int position)
	{
		return TYPE_RESULT;
	}

	/**
	 * Uses the item's own id when an item exists at the position, otherwise the base id.
	 */
	@Override public long getItemId(int position)
	{
		IXwSearchable selectable = (IXwSearchable) getItem(position);

		if (selectable == null)
			return super.getItemId(position);

		return selectable.getId();
	}

	/**
	 * Flips the row's selection and returns the new state; a selected row returns false.
	 */
	public boolean toggleItemSelection(int position)
	{
		boolean selected = isSelected(position);

		setSelected(position, !selected);

		return !selected;
	}

	@Override public void onItemClick(View view, Object item, int position)
	{
		notifyItemClicked(view, (IXwSearchable) item, position);
	}

	@Override public void onItemLongClick(View view, Object item, int position)
	{
		handleItemSelection(view, (IXwSearchable) item, position);
	}

	@Override public void onItemAction(View view, Object item, int position, int action)
	{
		notifyItemAction(view, (IXwSearchable) item, position, action);
	}

	public void notifyItemAction(View view, IXwSearchable item, int position, int action)
	{
		if (listener != null)
			listener.onItemAction(view, item, position, action);
	}

	public void notifyItemClicked(View view, IXwSearchable item, int position)
	{
		if (listener != null)
			listener.onItemClicked(view, item, position);
	}

	/**
	 * The first long press turns on selection mode; the selection is toggled and reported only
	 * when a listener is set.
	 */
	public void handleItemSelection(View view, IXwSearchable item, int position)
	{
		if (!super.selectionMode)
			super.selectionMode = true;

		if (listener != null)
		{
			boolean selected = toggleItemSelection(position);

			listener.onItemSelectionChanged(view, item, position, selected);
		}
	}

	/**
	 * Also leaves selection mode, so the next long press starts a new selection.
	 */
	@Override public void resetSelection()
	{
		super.resetSelection();

		selectionMode = false;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		onBindItem((StatefulViewHolder) holder, position);
	}

	/**
	 * Passes the stored query so the holder can bold matching text.
	 */
	@Override public void onBindItem(StatefulViewHolder holder, int position)
	{
		IXwSearchable selectable = (IXwSearchable) getItem(position);

		((SearchResultHolder) holder).bind(selectable, position, selectedPosition, query, context.getResources());
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getQuery()
	{
		return query;
	}

	public interface AdapterListener
	{
		void onItemAction(View view, Object item, int position, int action);
		void onItemClicked(View view, Object item, int position);
		void onItemSelectionChanged(View view, Object item, int position, boolean selected);
	}
}
