/*
 * Shows one calendar event as a list of rows and lets the user edit or delete it. newInstance
 * packs the ids into arguments, and onCreate reads them back. onViewCreated builds the toolbar
 * menu and the adapter, then onRefresh asks a CalendarController, created lazily, to select the
 * event. The controller answers through editListener, whose onEventsLoaded passes the first event
 * to showEvent. A delete goes through a confirmation dialog and then updateEventState, and the
 * controller's onWarning callback either shows a toast or leaves the screen. An attachment tap
 * starts a download task; downloadListener logs its progress, and when it finishes it copies the
 * file into the user cache and opens it.
 */
package app.calendar.detail;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.core.AppLog;
import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import app.files.FileShareHelper;
import app.calendar.events.CalendarCallback;
import app.calendar.events.CalendarController;
import app.calendar.data.Attachment;
import app.calendar.data.CalendarEventTable;
import app.dialog.ConfirmDialog;
import app.request.ApiRequest;
import app.request.CallableTask;
import app.request.TaskExecutor;
import app.ui2.BaseDialogFragment;
import app.calendar.attachment.AttachmentRequest;
import app.calendar.BaseCalendarFragment;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarDetailFragment extends BaseDialogFragment implements CalendarDetailAdapter.CalendarDetailListener, EventDetailFragment.EventChangeListener {

    /**
     * Each key is the class's simple name plus a suffix, for example
     * "CalendarDetailFragment.calendar_id", so these keys cannot collide with the base-class keys
     * stored in the same Bundle.
     */
    public static final String
            ARG_CALENDAR_ID       = CalendarDetailFragment.class.getSimpleName() + ".calendar_id",
            ARG_EVENT_ID          = CalendarDetailFragment.class.getSimpleName() + ".calendar_event_id",
            ARG_EVENT_INSTANCE_ID = CalendarDetailFragment.class.getSimpleName() + ".calendar_event_instance_id",
            ARG_POSITION          = CalendarDetailFragment.class.getSimpleName() + ".position";

    /// Public -------------------------------------------------------------------------------------
    public static CalendarDetailFragment newInstance(boolean isTablet, long calendarId, long eventId, String eventInstanceId, int position, XwModule.Permissions permissions) {
        // Everything is passed as fragment arguments so that it survives recreation of the
        // fragment. onCreate reads back the ids and the position, while the tablet flag and the
        // permissions use keys owned by BaseDialogFragment.
        CalendarDetailFragment fragment = new CalendarDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        args.putParcelable(BaseDialogFragment.ARG_PERMISSIONS, permissions);
        args.putLong(ARG_CALENDAR_ID, calendarId);
        args.putLong(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_INSTANCE_ID, eventInstanceId);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        // The back arrow calls onNavigationClick, which triggers the same back handling as the
        // system button.
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        return true;
    }

    @Override
    public long getDefaultUserId() {
        return 4L;
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }



    public void openEditor(long calendarId, long eventId) {
        // An id of zero or below means no calendar is known; the field starts at -1 until the
        // arguments are read, so no editor opens in that state.
        if(calendarId <= 0) {
            return;
        }

        // This fragment becomes the editor's EventChangeListener, so the ids of the saved event
        // come back through onEventChanged.
        EventDetailFragment fragment = EventDetailFragment.newInstance(this.isTablet, calendarId, eventId, null);
        fragment.setListener(this);
        String tag = fragment.getClass().getName();

        // The editor is added on top of the master container instead of replacing this fragment.
        // The back stack entry lets back navigation remove it and show this detail again.
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.view_container_master, fragment, fragment.getClass().getName());
        ft.addToBackStack(tag);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    /// Private ------------------------------------------------------------------------------------
    public final Toolbar.OnMenuItemClickListener menuItemListener = item -> handleMenuItem(item);

    public CalendarController editor;
    /**
     * The controller is created on first use and then reused, so every load and delete shares one
     * controller and one callback. Its timestamp is set to the current time here and reset on each
     * onRefresh.
     */
    private CalendarController getEditor() {
        if (editor != null) {
            return editor;
        }
        editor = new CalendarController(context);
        editor.setListener(editListener);
        editor.setTimestamp(System.currentTimeMillis());
        return editor;
    }

    /**
     * Results from the controller reach the fragment through onWarning and onEventsLoaded.
     */
    public final CalendarCallback editListener = new CalendarCallback() {
        @Override
        public void onError(String error) {

        }

        @Override
        public void onWarning(String warning) {
            // The callback can arrive after the fragment has been detached; without this check,
            // requireActivity would throw and the context would be stale.
            if(isAdded() == false) {
                return;
            }
            // Closes the message opened by showMessage when the state update started.
            CalendarDetailFragment.this.dismissMessage();
            // A non-null warning is shown and the detail stays open. A null warning counts as
            // success and leaves the detail screen.
            if(warning != null) {
                Toast.makeText(context, warning, Toast.LENGTH_LONG).show();
            }else{
                requireActivity().onBackPressed();
            }
        }

        @Override
        public void onCalendarsLoaded(List calendars, boolean cleared, String error) {

        }

        @Override
        public void onEventsLoaded(List events, boolean cleared, Calendar date, String error) {
            // Only the first event is used. An empty list gives null, which showEvent turns into
            // the placeholder.
            XwCalendarEvent event = events.isEmpty() ? null : (XwCalendarEvent) events.get(0);
            CalendarDetailFragment.this.showEvent(event);
        }

        @Override
        public void onSummaryLoaded(CalendarController.EventSummary summary, boolean cleared) {

        }

        @Override
        public void onSyncFinished(boolean cleared, String stage) {

        }
    };

    /**
     * Called by the recurrence dialog with the state the user picked; when the dialog is cancelled
     * nothing happens.
     */
    public final void deleteEvent(XwCalendarEvent event, boolean confirmed, int state) {
        if(confirmed) {
            showMessage(context.getResources().getString(R.string.actionDelete));
            getEditor().updateEventState(event, state);
        }
    }

    public final boolean handleMenuItem(MenuItem item) {
        // When no event has loaded yet, a blank event stands in so the dialogs still have an
        // object. The id is copied from the field in both cases, which also writes it into the
        // loaded event.
        XwCalendarEvent event = this.event != null? this.event : new XwCalendarEvent();
        event.setEventId(eventId);

        if(item.getItemId() == R.id.menu_edit) {
            openEditor(calendarId, eventId);
            return true;
        } else if(item.getItemId() == R.id.menu_delete) {
            // A recurring event gets the dialog that also returns a state, passed on to
            // deleteEvent. A single event gets a plain yes/no confirmation that leads to
            // confirmDelete.
            if(event.hasRecurrence()) {
                EditSaveDialog dialog = new EditSaveDialog(context,
                        context.getResources().getString(R.string.actionDelete),
                        context.getResources().getString(R.string.actionDelete),
                        context.getResources().getString(R.string.actionCancel));
                dialog.setListener((confirmed, state) -> deleteEvent(event, confirmed, state));
                dialog.attachTo(dialog, this);
                dialog.setOwnerActivity(getActivity());
                dialog.show();

            }else{
                ConfirmDialog dialog = new ConfirmDialog(context,
                        context.getResources().getString(R.string.actionDelete),
                        context.getResources().getString(R.string.hintDeleteItem),
                        context.getResources().getString(R.string.actionDelete),
                        context.getResources().getString(R.string.actionCancel));
                dialog.setListener(confirmed -> confirmDelete(event, confirmed));
                dialog.attachTo(dialog, this);
                dialog.setOwnerActivity(getActivity());
                dialog.show();
            }
            return true;
        }
        // Any other menu id is reported as not handled, so other handlers can act on it.
        return false;
    }

    public final void confirmDelete(XwCalendarEvent event, boolean confirmed) {
        if(confirmed) {
            showMessage(context.getResources().getString(R.string.actionDelete));
            // This path always passes state 0; only the recurrence dialog supplies a different
            // state.
            getEditor().updateEventState(event, 0);
        }
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return false;
    }

    public void showEvent(XwCalendarEvent event) {
        this.event = event;

        /// Update UI
        setRefreshing(false);
        adapter.setEvent(event);
        // The placeholder shows only when there is no event and no refresh is running. Because
        // refreshing was cleared just above, in practice it shows exactly when event is null.
        placeholderView.setVisibility(event != null || refreshing? View.GONE : View.VISIBLE);
        // Keeps the instance id in step with the loaded event, so the next onRefresh selects the
        // same instance, or none if the event is gone.
        eventInstanceId = event == null? null : event.getGlobalId();
    }

    /**
     * These are set only from the arguments in onCreate; hasSearchResults is true when the search
     * list was present.
     */
    public boolean hasSearchResults;
    public ArrayList<XwCalendarEvent> searchResults;
    public XwCalendarEvent searchItem;
    public int searchItemIndex;

    public CalendarDetailAdapter adapter;
    public XwRecyclerView recyclerView;
    public View placeholderView;
    public Toolbar toolbar;

    private void onNavigationClick(View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Both parameters are ignored. The method only postpones the enter transition, which
     * onDataChanged later starts.
     */
    public final void postponeEnter(Toolbar toolbar, int position) {
        postponeEnterTransition();
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public void onPropertyClick(View view, XwCalendarEventProperty item, int index) {

    }



    /**
     * -1 marks unknown ids until onCreate runs. openEditor, onRefresh and the menu treat zero or
     * below as "no event".
     */
    public long calendarId  = -1L, eventId = -1L;
    public int  position;

    public XwCalendarEvent event;
    public String eventInstanceId;

    @Override
    public void onAttachmentClick(View view, Attachment attachment, int index) {
        // The request tag is built from the event id; event 42 gives "42.event.attachment.load".
        ApiRequest request = new AttachmentRequest(eventId + ".event.attachment.load", context, calendarId, eventId, attachment);
        try{
            // URI and file name are URL-encoded as UTF-8 so that characters such as '&' or spaces
            // cannot break the query string.
            String uri = URLEncoder.encode(attachment.getUri(), "UTF-8");
            String name = URLEncoder.encode(attachment.getFileName(), "UTF-8");
            // With base URL B, calendar 3 and event 42 the result is B +
            // "event/3/42/attachment?fileUri=…&fileName=…". The path is appended directly, so B
            // has to end with a slash.
            String url = String.format(
                    Locale.getDefault(),
                    "%sevent/%d/%d/attachment?fileUri=%s&fileName=%s",
                    SessionManager.getBaseUrl(),
                    calendarId,
                    eventId,
                    uri,
                    name
            );
            request.setUrl(url);
            request.addAuthToken(context);
            // The shared executor runs the request; progress and the resulting file come back
            // through downloadListener.
            TaskExecutor.getInstance().execute(request, downloadListener);
            // The message is opened after the task is queued and is closed in onDownloadFinished.
            showMessage(context.getResources().getString(R.string.lblDownload));

        }catch (Exception e) {
            // Any failure while building the request is printed, and the tap then has no further
            // effect.
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChanged() {
        // Before onCreateView has run there is no list, so there is nothing to reveal.
        if(recyclerView == null) {
            return;
        }
        // The transition is postponed and then started at once. This releases a transition held
        // since onViewCreated as soon as the adapter reports data.
        postponeEnter(toolbar, 0);
        startPostponedEnterTransition();
    }

    @Override
    public void onEventChanged(long calendarId, long eventId, String oldInstanceGlobalId) {
        // The saved event may be a different instance, so the old instance id is cleared and the
        // new ids are kept for the next refresh.
        this.eventInstanceId = null;
        this.eventId         = eventId;
        this.calendarId      = calendarId;
        // The row of the replaced instance is removed from the local event table by its global id.
        if(oldInstanceGlobalId != null) {
            CalendarEventTable table = new CalendarEventTable();
            table.deleteById(context, SessionManager.getWritableDatabase(), oldInstanceGlobalId);
        }
        Toast.makeText(context, R.string.lblCalendarAppointmentDidSave, Toast.LENGTH_SHORT).show();
    }




    public void setDetailCallback(BaseCalendarFragment callback) {
        detailCallback = callback;
    }

    public BaseCalendarFragment detailCallback;

    @Override
    public boolean onBackPressed() {
        // Lets the calendar that opened this detail reload before the detail closes, so edits and
        // deletes show up there.
        if(detailCallback != null) {
            detailCallback.refreshCalendar();
        }
        return super.onBackPressed();
    }
    /// Lifecycle ----------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the ids stay at -1 and onRefresh shows no event.
        if (args != null) {
            calendarId      = args.getLong(ARG_CALENDAR_ID);
            eventId         = args.getLong(ARG_EVENT_ID);
            eventInstanceId = args.getString(ARG_EVENT_INSTANCE_ID);
            position        = args.getInt(ARG_POSITION);

            // Parse search result
            searchResults   = args.getParcelableArrayList(".search_results");
            // The search keys start with a dot and carry no class prefix, unlike the ARG_ keys.
            searchItem      = args.getParcelable(".search_item");
            searchItemIndex = args.getInt(".search_item_index", 0);
            hasSearchResults = searchResults != null;

            // When search results are present, the ids from the arguments are replaced with values
            // taken from searchItem, which must then be non-null.
            if(hasSearchResults) {
                eventId = searchItem.getId();
                calendarId = searchItem.getInstanceId();
            }
        }

    }

    public final TaskExecutor.TaskCallback downloadListener = new TaskExecutor.TaskCallback() {
        @Override
        public void onComplete(CallableTask task, Object result, String error) {
            // These casts rely on the task delivering a File on completion and an Integer as
            // progress.
            onDownloadFinished(task, (File) result, error);
        }

        @Override
        public void onProgress(CallableTask task, Object progress) {
            onDownloadProgress(task, (Integer) progress);
        }

        public void onDownloadFinished(CallableTask task, File file, String error) {
            CalendarDetailFragment.this.dismissMessage();
            // If the download produced no file, or the file is missing on disk, nothing is opened.
            if(file != null && file.exists()) {
                FileShareHelper shareHelper = new FileShareHelper(context);
                try {
                    // The file is copied into the current user's cache under its own name, and
                    // that copy is what gets opened.
                    shareHelper.openFile(CacheStorage.copyToCache(context, file, SessionManager.getCurrentUser().getId(), file.getName()));
                } catch (IOException | ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.lblMissingApp, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void onDownloadProgress(CallableTask task, Integer progress) {
            // A progress of 40 logs "Attachment download 40%"; the "%%" in the format produces the
            // literal percent sign.
            AppLog.logDebugMessage(String.format(Locale.getDefault(), "Attachment download %d%%", progress));
            CalendarDetailFragment.this.updateProgress(progress);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_detail, container, false);

        // These views are cached for onViewCreated, which needs the toolbar and the list before it
        // sets them up.
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        placeholderView = view.findViewById(R.id.view_placeholder);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Show the detail menu group
        menu.setGroupVisible(R.id.menu_calendar_detail, true);

        // Get references to our menus
        MenuItem edit   = menu.findItem(R.id.menu_edit);
        MenuItem delete = menu.findItem(R.id.menu_delete);

        // Check permissions
        if(edit != null) {
            // Edit and delete are visible only for a known event (id above zero) when the module
            // permissions allow that action.
            edit.setVisible(eventId > 0 && getPermissions().canUpdate());
        }
        if(delete != null) {
            delete.setVisible(eventId > 0 && getPermissions().canDelete());
        }
    }

    /**
     * Read by showEvent to decide whether the placeholder shows.
     */
    public boolean refreshing;

    public void onRefresh() {
        // Until onViewCreated has created the adapter there is nowhere to show a result, so the
        // load is skipped.
        if(adapter == null) {
            return;
        }
        if(eventId > 0) {
            // The timestamp is reset before each selection; the result arrives later through
            // onEventsLoaded.
            setRefreshing(true);
            getEditor().setTimestamp(System.currentTimeMillis());
            getEditor().selectEvent(true, calendarId, eventId, eventInstanceId);
        }else{
            setRefreshing(false);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On non-tablet layouts the enter transition waits until onDataChanged starts it.
        if(isTablet == false) {
            /// Postpone all transitions
            postponeEnter(toolbar, position);
        }

        /// Add menu items
        toolbar.inflateMenu(R.menu.options_menu_calendar);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        // Runs after the menu and its listener are set and adds the navigation icon.
        onCreateToolbarMenu(toolbar);

        /// Apply module color
        if (shouldTintToolbar()) {
            int calendarColor = context.getResources().getColor(R.color.colorCalendar, context.getTheme());
            toolbar.setBackgroundColor(calendarColor);
        }

        // The toolbar owns this menu, so permission visibility is applied to it directly.
        onPrepareOptionsMenu(toolbar.getMenu());

        /// Initialize adapter
        adapter = new CalendarDetailAdapter(context, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerDecoration(context, this.adapter));

        recyclerView.setAdapter(this.adapter);
        registerForContextMenu(recyclerView);

        /// Load data
        onRefresh();
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        // Refreshing the toolbar also reloads the event.
        onRefresh();
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Only the horizontal padding changes; top and bottom are set to 0.
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        // Recomputes menu visibility. onPrepareOptionsMenu reads getPermissions itself, so the
        // parameter is not used here.
        onPrepareOptionsMenu(toolbar.getMenu());
    }
}
