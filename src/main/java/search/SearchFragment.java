/*
 * Runs a live search as the user types into a toolbar text field, and shows the results in a
 * paging list with a placeholder for idle, empty and in-progress states. Each keystroke goes
 * through onTextChanged into search, which posts a SearchRunnable on a Handler. The runnable calls
 * submitQuery, which hands only new text to the subclass's runSearch, and the subclass reports
 * back through showResults. The fields query, searching and pendingQuery are shared across these
 * steps: text typed while a search is running is parked in pendingQuery and replayed once results
 * arrive or a query is skipped. A long press in the adapter starts a toolbar action mode whose
 * title is the selected count.
 */
package search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.core.Paginator;
import app.ui2.BaseDialogFragment;

import com.google.android.material.chip.Chip;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.components.xmodular.search.XwSearchExpression;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SearchFragment<T extends IXwSearchable> extends BaseDialogFragment implements XwPageRecyclerView.PaginationDelegate, SearchResultAdapter.AdapterListener, TextWatcher
{
	/**
	 * The last text handed to runSearch, or "" after clearing; submitQuery compares new text
	 * against it, ignoring case, so repeating the same text does not search again.
	 */
	public String query;

	public SearchResultAdapter adapter;
	public XwPageRecyclerView  resultsView;
	public AppCompatTextView   placeholderView;
	public EditText            searchInput;

	/**
	 * Millisecond time of the last keystroke that opened a new one-second window in onTextChanged.
	 */
	public long        lastSearchTime;
	/**
	 * True from the moment search posts a runnable until showResults runs or submitQuery skips the
	 * query; while it is true, keystrokes inside the window are deferred.
	 */
	public boolean     searching;
	public Handler     handler;
	/**
	 * Newest text typed during a running search; it is set to null before being replayed, so it is
	 * replayed once.
	 */
	public String      pendingQuery;
	/**
	 * Last posted runnable, kept so that a newer search or a clear can remove it from the handler
	 * before it runs.
	 */
	public SearchRunnable pendingSearch;

	public ActionMode  actionMode;
	/**
	 * Set by exitSelection(true) so that onDestroyActionMode keeps the adapter selection; that
	 * callback then clears it again.
	 */
	public boolean     suppressActionExit;

	public Toolbar toolbar;

	public final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemSelected;

	/**
	 * Created lazily by getSelectedItems; no code in this class adds to it.
	 */
	public List selectedItems;

	@Override public boolean onBackPressed()
	{
		hideKeyboard();

		return super.onBackPressed();
	}

	/**
	 * Puts focus and the keyboard back on the input, moves the cursor to the end of the existing
	 * text, and hides the progress bar.
	 */
	@Override public void refreshToolbar()
	{
		super.refreshToolbar();

		searchInput.requestFocus();

		showKeyboard(searchInput);

		searchInput.setSelection(searchInput.getText().toString().length());

		hideProgress();
	}

	/**
	 * Applies the padding only to the left and right of the search layout, and does nothing before
	 * the view exists.
	 */
	@Override public void onPaddingChanged(int padding)
	{
		View fragmentView = getView();

		if (fragmentView == null)
			return;

		fragmentView.findViewById(R.id.search_layout).setPadding(padding, 0, padding, 0);
	}

	/**
	 * Takes the starting query from ARG_QUERY, with "" when the key is absent; with no arguments
	 * bundle, query stays unset until onViewCreated.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		if (arguments != null)
			query = arguments.getString(ARG_QUERY, "");
	}

	/**
	 * Only inflates the layout and caches its views; listeners, the menu and the adapter are wired
	 * in onViewCreated, which has to run before any search method uses them.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.fragment_search, container, false);

		toolbar = layout.findViewById(R.id.toolbar);
		resultsView = layout.findViewById(R.id.recycler_view);
		placeholderView = layout.findViewById(R.id.view_placeholder);
		searchInput = layout.findViewById(R.id.tfd_search);

		return layout;
	}

	/**
	 * Argument key built from the class's simple name, giving "SearchFragment.query".
	 */
	public static final String ARG_QUERY                   = SearchFragment.class.getSimpleName() + ".query";

	@Override public boolean isPermissionFlowActive()
	{
		return true;
	}

	/**
	 * Subclasses return true to show the filter menu item; onPrepareOptionsMenu reads it.
	 */
	public boolean canShowFilter()
	{
		return false;
	}

	public void configureToolbar(Toolbar toolbar)
	{
	}

	/**
	 * The watcher is removed before it is added so that a recreated view never has it registered
	 * twice. The first search comes from setText, before setupRecycler creates the adapter. This
	 * is safe because a non-empty query is only posted to the handler, and the empty path checks
	 * for a null adapter.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		toolbar.inflateMenu(R.menu.options_menu_search);
		toolbar.setOnMenuItemClickListener(menuItemListener);

		onCreateToolbarMenu(toolbar);

		if (shouldTintToolbar())
		{
			configureToolbar(toolbar);

			searchInput.setHintTextColor(ColorStateList.valueOf(ResourcesCompat.getColor(context.getResources(), R.color.colorTextActionBar, context.getTheme())));
		}

		searchInput.removeTextChangedListener(this);
		searchInput.addTextChangedListener(this);
		searchInput.requestFocus();

		showKeyboard(searchInput);

		// setText fires onTextChanged, so the restored query immediately starts a search through
		// the throttle. The field is cleared first so that submitQuery sees the text as new.
		String restored = query;

		query = "";

		searchInput.setText(restored);
		searchInput.setSelection(searchInput.getText().toString().length());
		searchInput.setOnEditorActionListener(this::onEditorAction);

		// Called directly because the menu is inflated onto the Toolbar by hand, so the filter
		// item's visibility has to be applied here.
		onPrepareOptionsMenu(toolbar.getMenu());

		setupRecycler();

		resultsView.setPaginationDelegate(this);
		resultsView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		ViewGroup container = view.findViewById(R.id.filter_container);

		// A non-zero layout is inflated into filter_container and passed to setFilterView, so any
		// subclass that returns a layout has to override setFilterView as well; with 0 the
		// container is hidden.
		if (getFilterLayoutRes() != 0)
		{
			View child = LayoutInflater.from(context).inflate(getFilterLayoutRes(), container, true);

			setFilterView(child);
		}
		else
			container.setVisibility(View.GONE);
	}

	public void setFilterView(View view)
	{
		throw new UnsupportedOperationException();
	}

	@Override public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem filterItem = menu.findItem(R.id.menu_filter);

		if (filterItem != null)
			filterItem.setVisible(canShowFilter());
	}

	@Override public boolean onCreateToolbarMenu(Toolbar toolbar)
	{
		toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
		toolbar.setNavigationOnClickListener(this::onNavigateUp);

		return true;
	}

	public int getFilterLayoutRes()
	{
		return 0;
	}

	/**
	 * Builds a checkable chip with the given icon, text and background; the checked icon is
	 * cleared, so the chip icon stays the same in both states.
	 */
	public final Chip createChip(String text, int iconRes, boolean checked, ColorStateList backgroundColor)
	{
		Chip chip = new Chip(context);

		chip.setCheckedIcon(null);
		chip.setChipIcon(ResourcesCompat.getDrawable(context.getResources(), iconRes, context.getTheme()));
		chip.setText(text);
		chip.setCheckable(true);
		chip.setChecked(checked);
		chip.setChipBackgroundColor(backgroundColor);

		return chip;
	}

	private void onNavigateUp(View view)
	{
		requireActivity().onBackPressed();
	}

	/**
	 * Only the filter item is handled; returning false leaves all other items to other handlers.
	 */
	private boolean onMenuItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_filter)
		{
			onFilterClicked();

			return true;
		}

		return false;
	}

	public void onFilterClicked()
	{
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Throttle example: after a search at t=0 ms, a keystroke at t=1500 opens a new window and
	 * searches. At t=1800, the text is searched at once if nothing is running, without moving the
	 * window. If a search is still running, it is stored in pendingQuery, overwriting older
	 * deferred text, so only the latest text is replayed.
	 */
	@Override public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		long current = System.currentTimeMillis();

		if (current > lastSearchTime + 1000)
		{
			lastSearchTime = current;

			search(s.toString());
		}
		else if (!searching)
			search(s.toString());
		else
			pendingQuery = s.toString();
	}

	@Override public void afterTextChanged(Editable s)
	{
	}

	/**
	 * The IME search key submits straight away, skipping the handler, and returns true to consume
	 * the action.
	 */
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			submitQuery(searchInput.getText().toString());

			return true;
		}

		return false;
	}

	/**
	 * Expects this.query to be non-null; onViewCreated sets it to "" before the first setText.
	 * Only text that differs ignoring case is searched, so "Foo" after "foo" is skipped. The skip
	 * path clears searching and replays pendingQuery so that deferred text is not lost.
	 */
	public final void submitQuery(String query)
	{
		if (isAdded() && !this.query.equalsIgnoreCase(query))
		{
			beginSearch();

			// Assigned before runSearch so that showResults already sees the new query for
			// highlighting and for the placeholder text.
			this.query = query;

			runSearch(query);
		}
		else
		{
			searching = false;

			if (isAdded() && (pendingQuery != null))
			{
				String copy = pendingQuery;

				pendingQuery = null;

				search(copy);
			}
		}
	}

	/**
	 * Empty or null text resets query, cancels any posted runnable, shows the idle placeholder and
	 * an empty list. Non-empty text needs a view; it replaces the posted runnable, so only the
	 * latest text reaches submitQuery, and it marks a search as running.
	 */
	public final void search(String query)
	{
		if ((query == null) || query.isEmpty())
		{
			this.query = "";

			// Created on first use and bound to the looper of the calling thread, which here is
			// the UI thread.
			if (handler == null)
				handler = new Handler();

			if (pendingSearch != null)
				handler.removeCallbacks(pendingSearch);

			placeholderView.setText(context.getResources().getString(R.string.lblSearchCommand));

			if (adapter != null)
				showResults(new ArrayList<>(), false, null);

			hideProgress();
		}
		else
		{
			if (getView() == null)
				return;

			placeholderView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblEmptySearchF), query));

			if (handler == null)
				handler = new Handler();

			if (pendingSearch != null)
				handler.removeCallbacks(pendingSearch);

			pendingSearch = new SearchRunnable(query);
			searching = true;

			handler.post(pendingSearch);
		}
	}

	/**
	 * Subclasses call this with their results, on the UI thread since it changes views. A null
	 * cursor means a first page: the list is replaced, and the adapter gets the old and new query
	 * as XwSearchExpression objects. A non-null cursor leaves the list untouched. Progress stays
	 * visible when a deferred query is replayed.
	 */
	public final void showResults(List items, boolean canLoadMore, String cursor)
	{
		searching = false;

		boolean isEmpty = ((items == null) || items.isEmpty());

		if (cursor == null)
		{
			resultsView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);

			String existing = adapter.getQuery();

			adapter.setQuery(query);
			adapter.applyUpdates((items == null) ? new ArrayList<>() : items, resultsView, new XwSearchExpression(existing), new XwSearchExpression(query), true);

			placeholderView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

			if (isEmpty)
			{
				if ((query == null) || query.isEmpty())
					placeholderView.setText(R.string.lblSearchCommand);
				else
					placeholderView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblEmptySearchF), query));
			}
		}

		if (pendingQuery != null)
		{
			String copy = pendingQuery;

			pendingQuery = null;

			search(copy);
		}
		else
			hideProgress();
	}

	/**
	 * Shows progress and the in-progress placeholder text; in both branches the placeholder view
	 * ends up hidden.
	 */
	public void beginSearch()
	{
		showProgress();

		placeholderView.setText(R.string.lblSearchProgress);

		if (adapter.getItemCount() == 0)
			((View) placeholderView).setVisibility(View.GONE);
		else
			((View) placeholderView).setVisibility(View.GONE);
	}

	/**
	 * Looks up the progress bar on each call and does nothing if the view or the bar is missing.
	 */
	public void showProgress()
	{
		View layout = getView();

		if (layout == null)
			return;

		ProgressBar progressBar = ((ProgressBar) layout.findViewById(R.id.progress_bar));

		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Each of these callbacks casts to IXwSearchable, so the adapter has to hold only such items.
	 */
	@Override public void onItemClicked(View view, Object item, int position)
	{
		dispatchItemClick(view, ((IXwSearchable) item), position);
	}

	@Override public void onItemSelectionChanged(View view, Object item, int position, boolean selected)
	{
		dispatchSelectionChange(view, ((IXwSearchable) item), position, selected);
	}

	@Override public void onItemAction(View view, Object item, int position, int action)
	{
		dispatchItemAction(view, ((IXwSearchable) item), position, action);
	}

	/**
	 * Keeps the action mode in step with the adapter: a count of zero ends it, any other count
	 * starts it or updates its title.
	 */
	private void updateSelection()
	{
		if (adapter == null)
			return;

		int size = adapter.getSelectedCount();

		if (size == 0)
			clearSelection();
		else
			startSelection(size);
	}

	/**
	 * Unchecked cast to T; the subclass also receives the adapter's full item list.
	 */
	public void dispatchItemClick(View view, IXwSearchable e, int position)
	{
		handleItemClick(adapter.getItems(), view, (T) e, position);
	}

	public void dispatchSelectionChange(View view, IXwSearchable e, int position, boolean selected)
	{
		updateSelection();
	}

	public void dispatchItemAction(View view, IXwSearchable item, int position, int action)
	{
	}

	@Override public void requestPage(Paginator paginator)
	{
	}

	/**
	 * Must run the search for query and later call showResults.
	 */
	public abstract void runSearch(String query);

	public abstract void handleItemClick(List list, View view, T item, int position);

	@Override public Toolbar getToolbarView()
	{
		return toolbar;
	}

	/**
	 * Posted by search; running submitQuery through the handler lets each newer search cancel the
	 * older runnable before it runs.
	 */
	public class SearchRunnable implements Runnable
	{
		public final String query;

		public SearchRunnable(String query)
		{
			this.query = query;
		}

		@Override public void run()
		{
			submitQuery(query);
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the bar keeps its layout space.
	 */
	public void hideProgress()
	{
		View layout = getView();

		if (layout == null)
			return;

		ProgressBar progressBar = ((ProgressBar) layout.findViewById(R.id.progress_bar));

		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Creates a new adapter with this fragment as its listener and attaches it with a vertical
	 * linear layout.
	 */
	public void setupRecycler()
	{
		adapter = new SearchResultAdapter(context, this);

		resultsView.setLayoutManager(new LinearLayoutManager(context));
		resultsView.setItemAnimator(null);
		resultsView.setAdapter(adapter);
	}

	/**
	 * Passing true keeps the adapter selection. finish() triggers onDestroyActionMode, which also
	 * sets actionMode to null.
	 */
	public void exitSelection(boolean suppressCallback)
	{
		if (actionMode == null)
			return;

		suppressActionExit = suppressCallback;

		actionMode.finish();

		actionMode = null;
	}

	/**
	 * The mode is created only once; later calls just set the title to the count, for example "3".
	 */
	public void startSelection(int size)
	{
		if (actionMode == null)
			actionMode = toolbar.startActionMode(createSelectionCallback(), ActionMode.TYPE_PRIMARY);

		actionMode.setTitle(String.valueOf(size));
	}

	public void clearSelection()
	{
		exitSelection(false);
	}

	public SelectionCallback createSelectionCallback()
	{
		return new SelectionCallback();
	}

	/**
	 * Builds the menu from the populateMenu hook plus the select-all item; after a click on any
	 * other item, the selection ends.
	 */
	public class SelectionCallback implements ActionMode.Callback
	{
		@Override public final boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			Resources resources = context.getResources();

			populateMenu(mode, menu, resources);

			// 241 is the id of the "select all" item
			menu.add(0, 241, 0, resources.getString(R.string.actionSelectAll))
				.setIcon(R.drawable.va_ic_select_all_black_32dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			return true;
		}

		public void populateMenu(ActionMode mode, Menu menu, Resources resources)
		{
		}

		@Override public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			int id = item.getItemId();

			if (id == 241)
			{
				int size = adapter.toggleSelectAll();

				if (size == 0)
					clearSelection();
				else
					startSelection(size);

				return true;
			}
			else
			{
				onOtherItemClicked(mode, item);

				clearSelection();

				return true;
			}
		}

		public void onOtherItemClicked(ActionMode mode, MenuItem item)
		{
		}

		/**
		 * Resets the adapter selection unless suppressActionExit was set; the flag only covers
		 * this one exit.
		 */
		@Override public void onDestroyActionMode(ActionMode mode)
		{
			if (!suppressActionExit)
				adapter.resetSelection();
			else
				suppressActionExit = false;

			actionMode = null;
		}

		/**
		 * Returns false when nothing is selected. The item reads select-all while some items are
		 * unselected, for example 2 of 5, and unselect-all at 5 of 5.
		 */
		@Override public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			List items = adapter.getSelectedItems();
			IXwSearchable first = items.isEmpty() ? null : ((IXwSearchable) items.get(0));

			if (first == null)
				return false;

			Resources resources = context.getResources();
			MenuItem selectAll = menu.findItem(241);

			if (selectAll != null)
				selectAll.setTitle(resources.getString((adapter.getSelectedCount() < adapter.getItemCount()) ? R.string.actionSelectAll : R.string.actionUnselectAll));

			prepareMenu(mode, menu, resources, items, first);

			return true;
		}

		public void prepareMenu(ActionMode mode, Menu menu, Resources resources, List items, IXwSearchable first)
		{
		}
	}

	public List getSelectedItems()
	{
		if (selectedItems == null)
			selectedItems = new ArrayList<>();

		return selectedItems;
	}
}
