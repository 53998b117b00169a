/*
 * Runs the message search screen. It builds four filter chips and turns their checked state into a
 * folder-scope flag and lists of message and attachment filters. Searches go through one lazily
 * created MessageCacheManager, whose listener sends results to showResults or reruns the search
 * after status changes. Tapping a result opens MessageDetailFragment over the list on the back
 * stack. In selection mode, ActionModeCallback toggles read or flagged state, opens a folder
 * picker, or calls applyFolderFilter, and these paths write MessageTable before telling the cache
 * manager.
 */
package app.ui.messages;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.chip.ChipGroup;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;

import app.actions.FileAction;

import app.attachment.StatsFetchTask;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;

import app.core.CollectionsKt;
import app.core.FileIconHelper;
import app.core.Paginator;

import app.db.message.ContentFlag;
import app.db.message.MessageFlag;
import app.db.message.MessageTable;

import app.mail.types.MessageFolderTable;

import app.messages.sync.CacheListenerAdapter;
import app.messages.sync.MessageCacheManager;
import app.messages.sync.MessageListener;

import app.ui2.BaseDialogFragment;

import components.message.move.FolderListener;
import components.message.move.MessageMoveBottomSheet;

import mailbox.detail.MessageDetailFragment;

import app.util2.ImageUtils;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class SearchFragment extends search.SearchFragment<XwMessage> implements FolderListener {

	/**
	 * Read back in onCreate, where a missing value leaves folderId at 0.
	 */
	public static final String ARG_FOLDER_ID = SearchFragment.class.getSimpleName() + ".folder_id";
	/**
	 * Both lists are null until setFilterView creates them, so runSearch passes null arrays before
	 * then; onFilterChipChanged rebuilds them on every chip change.
	 */
	public List<MessageFilter> selectedFilters;
	public List<ContentFlag> selectedAttachmentTypes;
	/**
	 * Comes from the arguments; it scopes searches while allFoldersEnabled is true and is the
	 * source id passed to the cache manager for moves and deletes.
	 */
	public long folderId;
	/**
	 * The totals are written only by countCallback, and messageTotal also by onViewCreated;
	 * flaggedTotal is also the id that applyFolderFilter and isNotInCurrentFolder use.
	 */
	public long messageTotal;
	public long unreadTotal;
	public long flaggedTotal;
	public long attachmentTotal;

	/**
	 * Use ensureSearchProvider instead of this field, so the manager exists and has searchListener
	 * attached.
	 */
	public MessageCacheManager searchProvider;

	/**
	 * Starts true; onFilterChipChanged sets it to false and back to true only when the first chip
	 * is among the checked ones.
	 */
	public boolean allFoldersEnabled = true;

	/**
	 * Each callback only stores its count in a field and updates no view; StatsFetchTask invokes
	 * them, not the waiting thread started in loadFolderCounts.
	 */
	public final StatsFetchTask.StatsCallback countCallback = new StatsFetchTask.StatsCallback() {
		@Override
		public void onInboxLoaded(long messageCount) {
			unreadTotal = messageCount;
		}

		@Override
		public void onTrashLoaded(long messageCount) {
			flaggedTotal = messageCount;
		}

		@Override
		public void onSpamLoaded(long messageCount) {
			attachmentTotal = messageCount;
		}

		@Override
		public void onArchiveLoaded(long messageCount) {
			messageTotal = messageCount;
		}
	};

	/**
	 * Attached once in ensureSearchProvider; every callback does nothing once the fragment is no
	 * longer added, because results can arrive after it has left its host.
	 */
	public final MessageListener searchListener = new CacheListenerAdapter() {
		@Override
		public void onMessagesLoaded(XwMessageFolder messageFolder, List messages, boolean success, String error) {
			if(SearchFragment.this.isAdded()) {
				showResults(messages, success, error);
			}
		}

		@Override
		public void onFolderRemoved(String accountUuid) {
			if(SearchFragment.this.isAdded()) {
				// Uses the private runSearch, so the stored query is reused and false goes to
				// startSearch as its second argument.
				runSearch();
			}
		}

		@Override
		public void onMessageBatchUpdated(List messages, boolean success, String error) {
			if(SearchFragment.this.isAdded()) {
				// A non-null error only adds a toast; the search reruns with the current query
				// whether or not the update failed.
				if (error != null) {
					Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
				}
				runSearch(query);
			}
		}

		@Override
		public void onMessagesMarked(List messages, boolean success, String error) {
			if(SearchFragment.this.isAdded()) {
				if (error != null) {
					Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
				}
				runSearch(query);
			}
		}
	};

	public static SearchFragment createWithFolder(boolean isTablet, long folderId) {
		// Folder-scoped search with no initial query.
		return createWithQuery(isTablet, null, folderId);
	}

	public static SearchFragment createWithQuery(boolean isTablet, String searchString, long folderId) {
		SearchFragment fragment = new SearchFragment();
		// Stores tablet mode, the query (which may be null) and the folder id as arguments;
		// onCreate reads the folder id back.
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putString(search.SearchFragment.ARG_QUERY, searchString);
		args.putLong(ARG_FOLDER_ID, folderId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void setFilterView(View filterView) {
		ChipGroup chips = filterView.findViewById(R.id.chip_group);
		// With no signed-in user the account id is 0; if the folder lookup returns null, the first
		// chip shows the generic folder label instead of a folder name.
		long accountId = (SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId());
		XwMessageFolder folder = new MessageFolderTable().getFolder(this.context, SessionManager.getReadableDatabase(), accountId, 1L, this.folderId);
		
		int colors[] = new int[3];
		FileIconHelper fileIconHelper = new FileIconHelper();
		// ColorStateList takes the first state set that matches, so this order pairs enabled
		// unchecked, enabled checked and disabled chips with colors 0, 1 and 2.
		int[][] states = new int[][] {
			   new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked},
			   new int[] { android.R.attr.state_enabled, android.R.attr.state_checked},
			   new int[] {-android.R.attr.state_enabled}
			};
		
		colors[0] = ResourcesCompat.getColor(this.context.getResources(), R.color.colorBackground, this.context.getTheme());
		// Checked chips show the mailbox color at 33% alpha.
		colors[1] = fileIconHelper.withAlpha(ResourcesCompat.getColor(this.context.getResources(), R.color.colorMailbox, this.context.getTheme()), 0.33F);
		colors[2] = ResourcesCompat.getColor(this.context.getResources(), R.color.colorBackgroundSecondary, this.context.getTheme());
		ColorStateList chipStates = new ColorStateList(states, colors);

		// The order of the chips sets their meaning: onFilterChipChanged maps the first to folder
		// scope, the second to unread, the third to flagged and the fourth to attachments.
		chips.addView(this.createChip(
				folder == null ? this.context.getResources().getString(R.string.lblFolder) : folder.getName()
				, R.drawable.va_ic_folder_black_32dp, true, chipStates));
		chips.addView(this.createChip(
				this.context.getResources().getString(R.string.actionMailboxUnread)
				, R.drawable.va_ic_email_unread_black_32dp, false, chipStates));
		chips.addView(this.createChip(
				this.context.getResources().getString(R.string.actionMailboxFlagged)
				, R.drawable.va_ic_star_black_32dp, false, chipStates));
		chips.addView(this.createChip(
				this.context.getResources().getString(R.string.lblAttachment)
				, R.drawable.va_ic_attachment_hor_black_32dp, false, chipStates));
		
		// Created before the listener is registered, so onFilterChipChanged can clear them without
		// null checks.
		this.selectedFilters = new ArrayList<>();
		this.selectedAttachmentTypes = new ArrayList<>();

		// Taken once, after the four chips are added, and used as the modulus in
		// onFilterChipChanged.
		int chipsNum = chips.getChildCount();
		
		chips.setOnCheckedStateChangeListener((c, list) -> this.onFilterChipChanged(chipsNum, c, list));
	}

	@Override
	public search.SearchFragment.SelectionCallback createSelectionCallback() {
		return new ActionModeCallback();
	}

	private MessageCacheManager ensureSearchProvider() {
		// Creates the manager only once and attaches the listener at creation, so all searches and
		// status updates report through the same searchListener.
		if (this.searchProvider != null) {
			return this.searchProvider;
		}
		this.searchProvider = new MessageCacheManager(this.context);
		this.searchProvider.setListener(this.searchListener);

		return this.searchProvider;
	}

	@Override
	public void runSearch(String searchString) {
		// Each run starts from a new Paginator(0, 128) and copies the filter lists into new
		// arrays, so later chip changes don't alter a search already sent.
		Paginator pag = new Paginator(0, 128);
		MessageFilter[] filters = selectedFilters == null ? null : selectedFilters.toArray(new MessageFilter[0]);
		ContentFlag[] attachmentTypes = selectedAttachmentTypes == null ? null : selectedAttachmentTypes.toArray(new ContentFlag[0]);
		MessageCacheManager splr = this.ensureSearchProvider();
		// folderId is passed only while allFoldersEnabled is true; otherwise startSearch gets 0.
		splr.startSearch(allFoldersEnabled ? this.folderId : 0, true, pag, searchString, filters, attachmentTypes);
	}

	/**
	 * Same as runSearch(String), but with the stored query and false as the second startSearch
	 * argument; the folder-removed callback, moves and applyFolderFilter use it.
	 */
	private void runSearch() {
		Paginator pag = new Paginator(0, 128);
		MessageFilter[] filters = selectedFilters == null ? null : selectedFilters.toArray(new MessageFilter[0]);
		ContentFlag[] attachmentTypes = selectedAttachmentTypes == null ? null : selectedAttachmentTypes.toArray(new ContentFlag[0]);
		MessageCacheManager splr = this.ensureSearchProvider();
		splr.startSearch(allFoldersEnabled ? this.folderId : 0, false, pag, this.query, filters, attachmentTypes);
	}

	@Override
	public void setupRecycler() {
		SearchResultAdapter adapter = new SearchResultAdapter(this.context, this);
		// Stored in the inherited adapter field, which resetResults and the action-mode handlers
		// read.
		this.adapter = adapter;
		this.resultsView.setLayoutManager(new LinearLayoutManager(this.context));
		this.resultsView.setAdapter(this.adapter);
	}

	@Override
	public void handleItemClick(List items, View view, XwMessage item, int position) {
		this.hideKeyboard();
		// Gathers the uuids of every listed item in list order and passes them to the detail view
		// with the tapped item and its position.
		String[] ids = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			ids[i] = ((XwMessage) items.get(i)).getUuid();
		}
		MessageDetailFragment messageDetailFragment = MessageDetailFragment.createForResults(this.isTablet, ids, item.getUuid(), item, position, this.getPermissions());
		String backStateName = messageDetailFragment.getClass().getName() + ".search";
		// The detail fragment is added over this one rather than replacing it, and goes on the
		// back stack under its class name plus ".search".
		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.add(R.id.view_container_master, messageDetailFragment, MessageDetailFragment.class.getName());
		ft.addToBackStack(backStateName);
		ft.setReorderingAllowed(true);
		ft.commit();
	}

	@Override
	public void onDataLoaded(FileAction action) {

	}

	@Override
	public long getDefaultUserId() {
		return 1L;
	}

	public void onItemAction(View view, XwMessage message, int position, int actionId) {
		
		// The local flag and the value sent to the cache manager come from different ids: actionId
		// 1 sets flagged and sends false, 2 clears it and sends true, and any other id clears it
		// and sends false.
		boolean favored = actionId == 2;
		message.setFlagged(actionId == 1);
	      
		// The local table is updated before the cache manager is told.
		MessageTable messageTable = new MessageTable();
        messageTable.updateStatuses(Collections.singletonList(message));
		this.ensureSearchProvider().updateMessageStatus(Collections.singletonList(message), MessageFlag.FLAGGED, favored);
	}

	@Override
	public void dispatchItemAction(View view, IXwSearchable message, int position, int actionId) {
		// The cast expects every searchable item on this screen to be an XwMessage.
		this.onItemAction(view, (XwMessage)message, position, actionId);
	}

	@Override
	public void configureToolbar(Toolbar toolbar) {
		toolbar.setBackgroundColor(this.context.getResources().getColor(R.color.colorMailbox, this.context.getTheme()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			this.folderId = args.getLong(ARG_FOLDER_ID, 0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Counts are fetched only for a signed-in account with a positive id; otherwise only
		// messageTotal is reset and the other totals keep their values.
		long accountId = (SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId());
		if (accountId > 0) {
			this.loadFolderCounts(accountId, this.countCallback);
		} else {
			this.messageTotal = 0;
		}
	}

	@Override
	public int getFilterLayoutRes() {
		return R.layout.fragment_search_filter_container;
	}

	public final void onFilterChipChanged(int chipsNum, ChipGroup c, List<Integer> list) {
		// Every filter is rebuilt from the full checked list, so the order in which chips were
		// checked doesn't matter.
		this.allFoldersEnabled = false;
		this.selectedFilters.clear();
		this.selectedAttachmentTypes.clear();
		// The query is taken from the input field, trimmed, not from the stored query.
		String currentQuery = this.searchInput.getText().toString().trim();
		// Example with four chips: the chip at index 3 gives position 4, and 4 % 4 == 0 selects
		// attachments; index 0 gives 1 % 4 == 1, the folder chip. With nothing checked,
		// allFoldersEnabled stays false and both lists stay empty.
		for (Integer checked: list) {
			// The chip's place in the group, counted from 1; its id is handed out by the group.
			int position = c.indexOfChild(c.findViewById(checked)) + 1;
			// First chip
			if (position % chipsNum == 1) {
				this.allFoldersEnabled = true;
			}
			// Second chip
			else if (position % chipsNum == 2) {
				this.selectedFilters.add(MessageFilter.UNREAD);
			}
			
			// Third chip
			else if (position % chipsNum == 3) {
				this.selectedFilters.add(MessageFilter.FLAGGED);
			}
			
			// Fourth chip
			else if (position % chipsNum == 0) {
				this.selectedAttachmentTypes.add(ContentFlag.ATTACHMENT);
			}
		}
		
		// The old rows are cleared before the new search starts, so results from the earlier
		// filter don't remain while it runs.
		this.resetResults();
		this.runSearch(currentQuery);
	}

	/**
	 * Empties the result list, so the next results replace the rows of an earlier filter.
	 */
	public final void resetResults() {
		this.adapter.clearItems();
		this.adapter.notifyDataSetChanged();
	}

	public final void reapplyFolderFilter() {
		// The action-mode delete item calls this after loading the adapter's selection into
		// getSelectedItems().
		this.applyFolderFilter(this.getSelectedItems());
	}

	private void loadFolderCounts(long accountId, StatsFetchTask.StatsCallback callback) {
		// The task runs on the cache manager's executor. The extra thread only blocks on
		// future.get, which rethrows a failure of the task, so that failure can be printed; the
		// thread never calls the callback.
		Future future = this.ensureSearchProvider().getExecutor().submit(new StatsFetchTask(accountId, callback));
		new Thread(() -> {
			try {
				future.get();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();
	}

	public final void moveMessagesToFolder(List<XwMessage> messages, long destinationId) {
		// Does nothing when there is no view or when the host context is not a MainActivityBase.
		if (this.getView() == null || !(this.context instanceof MainActivityBase)) return;

		long sourceId = this.folderId;

		// Keep only messages not already at the target id
		final List<XwMessage> toMove = new ArrayList<>();

		// Streams need API level N; older devices take the CollectionsKt path with the same
		// predicate, whose action returns Unit as a Kotlin function must.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			messages.stream()
				.filter(m -> m.getDateReceived() != destinationId)
				.forEach(toMove::add);
		} else {
			CollectionsKt.forEachFiltered(messages,
				m -> m.getDateReceived() != destinationId,
				m -> {
					toMove.add(m);
					return Unit.INSTANCE;
				});
		}

		// Writes the local table, reruns the search, and only then tells the cache manager, with
		// this fragment's folderId as the source.
		MessageTable db = new MessageTable();
		db.moveToFolder(toMove, destinationId);

		runSearch();

		MessageCacheManager splr = this.ensureSearchProvider();
		splr.updateMessageFolders(toMove, sourceId, destinationId);
	}

	public final void applyFolderFilter(List<XwMessage> messages) {
		// Same early return as moveMessagesToFolder, and the same order of table write, search
		// rerun and cache manager call.
		if (this.getView() == null || !(this.context instanceof MainActivityBase)) return;

		long sourceId = this.folderId;

		// Keep only messages not already at the target id
		final List<XwMessage> toCheck = new ArrayList<>();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			messages.stream()
				.filter(m -> this.isNotInCurrentFolder(m))
				.forEach(toCheck::add);
		} else {
			CollectionsKt.forEachFiltered(messages,
				m -> this.isNotInCurrentFolderBoxed(m),
				m -> {
					toCheck.add(m);
					return Unit.INSTANCE;
				});
		}

		MessageTable db = new MessageTable();
		// flaggedTotal serves here as the destination for both the table and deleteMessages, and
		// it is the value the two isNotInCurrentFolder checks compare against.
		db.moveToFolder(toCheck, this.flaggedTotal);

		runSearch();

		MessageCacheManager splr = this.ensureSearchProvider();
		splr.deleteMessages(toCheck, sourceId, this.flaggedTotal);
	}

	public final boolean isNotInCurrentFolder(XwMessage m) {
		return m.getDateReceived() != this.flaggedTotal;
	}

	/**
	 * Boxed variant for the CollectionsKt predicate, which returns a Boolean object.
	 */
	public final Boolean isNotInCurrentFolderBoxed(XwMessage m) {
		return m.getDateReceived() != this.flaggedTotal;
	}

	private void showFolderPicker() {
		// The selection goes to the sheet as uuids, and the sheet is shown in the child fragment
		// manager with its class name as tag.
		String[] uuids = (String[]) CollectionsKt.map(this.getSelectedItems(), m -> ((XwMessage) m).getUuid()).toArray(new String[0]);
		DialogFragment sheet = MessageMoveBottomSheet.newInstance(this.folderId, uuids, this.getPermissions());
		sheet.show(this.getChildFragmentManager(), sheet.getClass().getName());
	}

	@Override
	public void onFolderChanged(MessageMoveBottomSheet sheet, long oldFolderId, IXwFolder folder) {
		sheet.dismiss();
		// Any other kind of folder only closes the sheet.
		if (folder instanceof XwMessageFolder) {
			this.moveMessagesToFolder(this.getSelectedItems(), folder.getId());
		}
	}

	@Override
	public void onFolderRemoved(MessageMoveBottomSheet sheet, long oldFolderId) {
		sheet.dismiss();
	}

	@Override
	public void onAccountChanged(IXwAccount account, boolean fromUi) {

	}

	/**
	 * Menu ids 242 (read toggle), 243 (move), 244 (delete) and 247 (flag) are shared by
	 * populateMenu, updateMenuItems and onOtherItemClicked, so any change must be made in all
	 * three.
	 */
	public class ActionModeCallback extends search.SearchFragment.SelectionCallback {

		public void updateMenuItems(ActionMode mode, Menu menu, Resources res, List<IXwSearchable> items, XwMessage defaultItem) {
			// findItem returns null for an id not in the menu, hence each check. Titles and icons
			// follow defaultItem alone, so a mixed selection shows the action for that item.
			MenuItem option = menu.findItem(242);
			if (option != null) {
				option.setTitle(res.getString(defaultItem.isRead() ? R.string.actionMailboxMarkUnread : R.string.actionMailboxMarkRead));
				option.setIcon(defaultItem.isRead() ? R.drawable.va_ic_email_unread_black_32dp : R.drawable.va_ic_email_read_black_32dp);
				// Visibility follows the fragment's permissions: update for read and flag, move
				// for move, delete for delete.
				option.setVisible(SearchFragment.this.getPermissions().canUpdate());
			}
			option = menu.findItem(247);
			if (option != null) {
				option.setTitle(res.getString(defaultItem.isFlagged() ? R.string.actionMailboxMarkNotFavorite : R.string.actionMailboxMarkFavorite));
				option.setVisible(SearchFragment.this.getPermissions().canUpdate());
			}
			option = menu.findItem(243);
			if (option != null) {
				option.setVisible(SearchFragment.this.getPermissions().canMove());
			}
			option = menu.findItem(244);
			if (option != null) {
				option.setVisible(SearchFragment.this.getPermissions().canDelete());
			}
		}

		@Override
		public void prepareMenu(ActionMode mode, Menu menu, Resources res, List items, IXwSearchable defaultItem) {
			this.updateMenuItems(mode, menu, res, items, (XwMessage)defaultItem);
		}

		@Override
		public void populateMenu(ActionMode mode, Menu menu, Resources res) {
			// Delete and the read toggle always show as action buttons; flag and move go into the
			// overflow.
			MenuItem item = menu.add(0, 244, 0, res.getString(R.string.actionDelete));
	        item.setIcon(R.drawable.va_ic_delete_black_32dp);
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
			item = menu.add(0, 242, 0, res.getString(R.string.actionMailboxMarkUnread));
	        item.setIcon(R.drawable.va_ic_email_read_black_32dp);
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			item = menu.add(0, 247, 0, res.getString(R.string.actionMailboxMarkFavorite));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			
			item = menu.add(0, 243, 0, res.getString(R.string.actionMove));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			
		}

		@Override
		public void onOtherItemClicked(ActionMode mode, MenuItem item) {
			
			switch(item.getItemId()) {
			
			case 242:
				// Each case first replaces getSelectedItems() with the adapter's current
				// selection.
				getSelectedItems().clear();
				getSelectedItems().addAll(SearchFragment.this.adapter.getSelectedItems());
				// The new read state is the opposite of the first selected message's: if it is
				// read, every selected message becomes unread and true goes to
				// updateMessageStatus; an empty selection gives true.
				boolean favored = !(!getSelectedItems().isEmpty() && ((XwMessage) getSelectedItems().get(0)).isRead());
				boolean favored2 = !favored;
		
				for (XwMessage m: (List<XwMessage>) getSelectedItems()) {
					m.setRead(favored);
				}
				// Local state is written and refreshed even when offline; the cache manager gets
				// the change only when a network is available.
				refreshAfterAction();
				if (ImageUtils.isNetworkAvailable(SearchFragment.this.context)) {
					ensureSearchProvider().updateMessageStatus(getSelectedItems(), MessageFlag.READ, favored2);
				}
				return;

			case 247:
				getSelectedItems().clear();
				getSelectedItems().addAll(SearchFragment.this.adapter.getSelectedItems());
				// Same rule for the flag: the first selected message's state is inverted for all
				// of them, and the opposite value is sent.
				favored = !(!getSelectedItems().isEmpty() && ((XwMessage) getSelectedItems().get(0)).isFlagged());
				favored2 = !favored;
				for (XwMessage m: (List<XwMessage>) getSelectedItems()) {
					m.setFlagged(favored);
				}
				refreshAfterAction();
				if (ImageUtils.isNetworkAvailable(SearchFragment.this.context)) {
					ensureSearchProvider().updateMessageStatus(getSelectedItems(), MessageFlag.FLAGGED, favored2);
				}
				return;

			case 243:
				getSelectedItems().clear();
				getSelectedItems().addAll(SearchFragment.this.adapter.getSelectedItems());
				showFolderPicker();
				return;

			case 244:
				getSelectedItems().clear();
				getSelectedItems().addAll(SearchFragment.this.adapter.getSelectedItems());
				reapplyFolderFilter();
				return;
		
			}
		}

		public final void refreshAfterAction() {
			// Writes the selection's read and flag states to the local table, then asks the cache
			// manager to refresh.
			MessageTable msgTb = new MessageTable();
			msgTb.updateStatuses(getSelectedItems());
			ensureSearchProvider().refresh();
		}
	}
}
