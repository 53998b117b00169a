/*
 * Runs the calendar screen. It swaps one child view (agenda, day, one of two week types, or month)
 * into its own frame, keeps the ids of the selected calendars and one shared calendarModel, and
 * asks a CalendarController, built on first use, for events. The controller answers through
 * loadListener, which passes events to the current child and passes calendar lists or errors to
 * the navigator's folder list. Callbacks from the folder list switch views and trigger reloads,
 * while taps on days and events push detail fragments onto the parent back stack. Views are bound
 * in onCreateView and wired in onViewCreated, so toolbar and addButton are null before then.
 */
package de.almelor.project.android.xworks.components.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.master.agenda.AgendaFragment;
import de.almelor.project.android.xworks.components.calendar.master.days.CalendarWeekFragment;
import de.almelor.project.android.xworks.components.calendar.master.days.DayFragment;
import de.almelor.project.android.xworks.components.calendar.master.days.WeekFragment;
import de.almelor.project.android.xworks.components.calendar.master.month.MonthFragment;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.calendar.events.CalendarCallback;
import app.calendar.events.CalendarController;

import app.folders2.FolderListFragment;

import app.calendar.detail.CalendarDetailFragment;
import app.calendar.detail.EventDetailFragment;

import app.calendar.BaseCalendarFragment;
import app.calendar.ElementTransition;

import app.ui2.BaseDialogFragment;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;

import app.module.listener.ModuleCallbacks;

import app.actions.FileAction;

/**
 * Serves as the ModuleCallbacks listener of the folder list it installs and as the
 * EventChangeListener of the day detail it opens, so edits made there come back through
 * onEventChanged and end in a refresh.
 */
public class CalendarFragment extends BaseDialogFragment implements ModuleCallbacks, EventDetailFragment.EventChangeListener {

    /**
     * Bundle key for the XwModuleArgs that newInstance stores; its text is the simple class name
     * plus the suffix, giving "CalendarFragment.launching_args".
     */
    public static final String LAUNCHING_ARGS
            = CalendarFragment.class.getSimpleName() +".launching_args";

    public androidx.appcompat.widget.Toolbar toolbar;
    public FrameLayout toolbarFrame;
    public BaseCalendarFragment contentFragment;
    public ExtendedFloatingActionButton addButton;
    /**
     * Built once from a method reference, so onViewCreated always sets this same instance on the
     * toolbar.
     */
    public final Toolbar.OnMenuItemClickListener menuItemClickListener
            = this::onMenuItemSelected;

    /**
     * Stays null until getCalendarLoader creates it, so other code should read it through that
     * method.
     */
    public CalendarController calendarLoader;
    /**
     * Id of the view now shown. showCalendarView compares new ids with it to skip switching again,
     * and onFragmentShown passes it to the folder list as decimal text. It starts at 0, so a first
     * showCalendarView call with id 0 only runs when firstShown is true.
     */
    public long viewMode;

    public CalendarFragment() {
    }

    /**
     * Raw list of the Long ids of the calendars whose events are loaded. updateCalendars rebuilds
     * it, and it is turned into an array for every selectEventList request.
     */
    public List selectedCalendarIds = new ArrayList<>();
    /**
     * One callback object, attached to the controller once in getCalendarLoader. The warning,
     * summary and sync callbacks are left empty, so those reports are dropped.
     */
    public final CalendarCallback loadListener = new CalendarCallback() {
        @Override
        public void onEventsLoaded(List eventList, boolean forceList,
                                   Calendar monthCalendar, String statusMessage) {
            // Results can arrive after this fragment has left its host, and they are ignored then.
            if (!isAdded()) {
                return;
            }
            // The child can be swapped by showCalendarView while a load is running, so the current
            // child must still be added before it gets the results.
            if (contentFragment != null && contentFragment.isAdded()) {
                // Passes the same calendarModel object that every selectEventList call in this
                // fragment sends, together with the loaded events.
                contentFragment.updateModel(eventList, calendarModel, forceList, monthCalendar, statusMessage);
            }
        }

        @Override
        public void onWarning(String statusMessage) {

        }

        @Override
        public void onSummaryLoaded(CalendarController.EventSummary eventSummary, boolean forceSummary) {

        }

        @Override
        public void onSyncFinished(boolean success, String statusMessage) {

        }

        @Override
        public void onError(String errorMessage) {
            if (!isAdded()) return;
            // Assumes the host context is a MainActivityBase; the cast fails for any other host.
            FolderListFragment fragment = ((MainActivityBase) context).getNavigator().getFolderListFragment();
            if (fragment == null) return;
            // The second argument is true only when errorMessage is null.
            fragment.refreshState(false, errorMessage == null);
        }

        @Override
        public void onCalendarsLoaded(List calendarList, boolean itemsLoaded, String statusMessage) {
            if (!isAdded()) return;
            FolderListFragment fragment = ((MainActivityBase) context).getNavigator().getFolderListFragment();
            if (fragment == null) return;
            // Hands the loaded calendars to the folder list, together with the itemsLoaded flag.
            fragment.setFolders(calendarList, itemsLoaded);
        }
    };

    /**
     * Returns true for the two handled items so the toolbar treats the click as consumed; any
     * other item gives false. The modules item toggles the drawer only when the context is a
     * MainActivityBase.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_focus:
                if (contentFragment != null) {
                    contentFragment.onNoData();
                }
                return true;
            case R.id.menu_modules:
                if (context instanceof MainActivityBase) {
                    ((MainActivityBase) context).toggleRightDrawer(false);
                }
                return true;
        }
        return false;
    }

    /**
     * One model lasts for the fragment's life. setDisplayDays and selectDay change it in place,
     * and the same object goes with every load request and every child update.
     */
    public final XwCalendarModel calendarModel = new XwCalendarModel();

    /**
     * Puts the tablet flag, permissions and launch args into the arguments Bundle, which Fragment
     * keeps across recreation, unlike constructor parameters.
     */
    public static CalendarFragment newInstance(boolean isTablet, XwModuleArgs args,
                                               XwModule.Permissions permissions) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_TABLET, isTablet);
        bundle.putParcelable(ARG_PERMISSIONS, permissions);
        bundle.putParcelable(LAUNCHING_ARGS, args);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDataLoaded(FileAction cache) {

    }

    /**
     * After the base handling, points the folder list at module id 4, the same value
     * getDefaultUserId returns.
     */
    @Override
    public void onUserSelected(XwUser user, boolean needsRefresh) {
        super.onUserSelected(user, needsRefresh);
        final FolderListFragment fragment = ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if (fragment != null) {
            fragment.setModuleId(4L);
        }
    }

    @Override
    public boolean allowsBackNavigation() {
        return true;
    }

    @Override
    public void onModulesLoaded(List modules, boolean itemsLoaded, boolean error) {
        if (!isAdded()) return;
        updateCalendars(modules, itemsLoaded, error);
    }

    @Override
    public long getDefaultUserId() {
        return 4L;
    }

    /**
     * Replaces whatever sits in the given container with a new calendar folder list, and registers
     * this fragment as its listener so folder events reach the ModuleCallbacks methods here.
     */
    @Override
    public void onFragmentShown(FragmentManager fragmentManager, int id) {
        final FolderListFragment folderList = app.list.CalendarFragment
                .newInstance(isTablet, String.valueOf(viewMode));
        folderList.setListener(this);
        final FragmentTransaction transaction
                = fragmentManager.beginTransaction();
        transaction.replace(id, folderList, folderList.getClass().getName());
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    @Override
    public void onModuleSelected(long moduleId) {
        if (!isAdded()) {
            return;
        }
        getCalendarLoader().deleteEvent(moduleId);
    }

    /**
     * Creates the controller on first call with the stored context and attaches loadListener, then
     * returns that same instance on every later call.
     */
    public final CalendarController getCalendarLoader() {
        if (calendarLoader != null) {
            return calendarLoader;
        }
        calendarLoader = new CalendarController(context);
        calendarLoader.setListener(loadListener);
        return calendarLoader;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return true;
    }

    @Override
    public void onUrlOpened(String url) {
        if (!isAdded()) {
            return;
        }
        getCalendarLoader().createCalendar(url);
    }

    /**
     * The list is raw, so the cast is needed. Passing a zero-length array lets toArray allocate
     * one of the right size, and an empty selection gives an empty array.
     */
    public Long[] getSelectedCalendarIds() {
        return (Long[]) selectedCalendarIds.toArray(new Long[0]);
    }

    @Override
    public void onModuleRenamed(long moduleId, String newName) {
        if (!isAdded()) {
            return;
        }
        getCalendarLoader().renameCalendar(moduleId, newName);
    }

    @Override
    public androidx.appcompat.widget.Toolbar getToolbarView() {
        return toolbar;
    }

    public FrameLayout getToolbarFrame() {
        return toolbarFrame;
    }

    /**
     * Pushes the session's current user to the folder list, but only when a user and a folder list
     * both exist.
     */
    public void updateCurrentUser() {
        final XwUser user = SessionManager.getCurrentUser();
        final FolderListFragment navFragment = ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if (user != null && navFragment != null) {
            navFragment.onUserReady(user);
        }
    }

    public final void updateCalendars(List<XwCalendar> calendarList,
                                      boolean forceUpdate, boolean firstSync) {
        // Without an added child this returns before touching selectedCalendarIds, so the
        // selection stays as it was until a later call finds a child.
        if (!isAdded() || contentFragment == null
                || !contentFragment.isAdded()) {
            return;
        }
        // The selection counts as changed when the size differs or any incoming id is missing;
        // equal size with every id present means the same set, so no reload is made unless one is
        // forced (a refresh, or a new view). An empty list against an empty selection is no change.
        boolean isUpdated = false;
        // Example: with the selection {1, 2} and incoming [2, 3], the sizes match but 3 is
        // missing, so the selection becomes {2, 3} and a reload starts. Incoming [1] differs in
        // size and also reloads.
        if (selectedCalendarIds.size() != calendarList.size()) {
            isUpdated = true;
        }
        // Only membership is checked, so duplicates can hide a change. For example, incoming [1,
        // 1] against {1, 2} has the same size with every id present, so without forceUpdate
        // nothing reloads.
        for (XwCalendar cal : calendarList) {
            if (!selectedCalendarIds.contains(cal.getId())) {
                isUpdated = true;
            }
        }
        if (!isUpdated && !forceUpdate) {
            return;
        }
        // The child's events are cleared before the new request, so events from calendars that
        // were dropped do not stay on screen while loading.
        this.contentFragment.clearEvents();
        selectedCalendarIds.clear();
        for (XwCalendar cal : calendarList) {
            selectedCalendarIds.add(cal.getId());
        }
        getCalendarLoader().selectEventList(true, getSelectedCalendarIds(),
                        calendarModel, null);
    }

    /**
     * Passes numberOfDays to calendarModel.shiftMonths, then reloads with the unchanged selection.
     */
    public void setDisplayDays(int numberOfDays) {
        calendarModel.shiftMonths(numberOfDays);
        getCalendarLoader().selectEventList(true, (Long[]) selectedCalendarIds
                .toArray(new Long[0]), calendarModel, null);
    }

    /**
     * Needs a child view: contentFragment is dereferenced without a null check. This sets the
     * model's range around the day and pushes the current user, but requests no events itself.
     */
    public void selectDay(XwCalendarModel.Day day) {
        calendarModel.adjustRange(day, contentFragment.getVisibleRange());
        updateCurrentUser();
    }

    public final void showCalendarView(long calendarId, boolean forceUpdate,
                                       boolean firstShown, XwCalendarModel.Day day) {
        // Returns when detached, or when the id is already shown unless firstShown is set. For
        // example, tapping a day while the agenda is shown calls this with the same id and
        // firstShown false, so nothing happens.
        if (!isAdded() || (calendarId == viewMode && !firstShown)) {
            return;
        }
        // viewMode is updated before the child is built, so a repeated call with this id is
        // skipped from now on.
        this.viewMode = calendarId;
        // Reserved ids just below Long.MAX_VALUE pick a view type; any other id shows the month view
        if (calendarId == 9223372036854775806L) {
            contentFragment = AgendaFragment.newInstance(isTablet, day);
        } else if (calendarId == 9223372036854775805L) {
            contentFragment = DayFragment.newInstance(isTablet, day);
        } else if (calendarId == 9223372036854775804L) {
            contentFragment = CalendarWeekFragment.newInstance(isTablet, day);
        } else if (calendarId == 9223372036854775803L) {
            contentFragment = WeekFragment.newInstance(isTablet, day);
        }  else {
            // Only the month view is created without a day.
            contentFragment = MonthFragment.newInstance(isTablet);
        }
        // Uses the child fragment manager, so the view lives in this fragment's calendar_frame and
        // is removed along with this fragment.
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.calendar_frame, contentFragment, contentFragment.getClass().getName());
        transaction.setReorderingAllowed(true);
        transaction.commit();
        // Every view switch leaves the add button extended.
        setFabShown(true);
    }

    @Override
    public void onCheckModeChanged(boolean checked) {
        // Hands the checked state to the controller's selectFilter, with null as the second
        // argument.
        getCalendarLoader().selectFilter(checked, null);
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public void onEventChanged(long eventId, long instanceId, String instanceTime) {
        // The event and instance ids are not used; any change reloads around the child's target
        // day.
        onRefresh();
    }

    /**
     * Adds the detail fragment over view_container_master in the parent manager instead of
     * replacing, and records it on the back stack under its class name, so Back removes it and
     * this screen shows again.
     */
    public void showDayDetail(XwCalendarModel.Day day, int logicalPosition,
                              int displayDay, int displayMonth) {

        final EventDetailFragment fragment = EventDetailFragment
                .newInstanceForDay(isTablet, day, logicalPosition, displayDay, displayMonth);
        fragment.setListener(this);
        final String fragmentTag = fragment.getClass().getName();
        final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
        transaction.addToBackStack(fragmentTag);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    /**
     * If the folder list is the calendar kind, it first marks the agenda entry there, then
     * switches to the agenda view at the tapped day.
     */
    public void onDayClicked(XwCalendarModel.Day day, int position, View parentView) {
        final FolderListFragment folderList =
                ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if (folderList instanceof app.list.CalendarFragment) {
            ((app.list.CalendarFragment) folderList).selectCalendar(9223372036854775806L);
        }
        showCalendarView(9223372036854775806L, true, false, day);
    }

    /**
     * The detail fragment reports back to the current child. A shared-element transition is set up
     * only when parentView is given, and an element is linked only when that view holds an
     * indicator; the indicator's own transition name is used as the shared name.
     */
    public void onEventClicked(XwCalendarEvent event, int day, View parentView) {
        CalendarDetailFragment fragment = CalendarDetailFragment.newInstance(isTablet,
                event.getInstanceId(), event.getId(), event.getGlobalId(),
                day, getPermissions());
        fragment.setDetailCallback(contentFragment);
        if (parentView != null) {
            fragment.setSharedElementEnterTransition(new ElementTransition());
            fragment.setSharedElementReturnTransition(new ElementTransition());
        }

        final String fragmentTag = fragment.getClass().getName();
        final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        // The same enter and exit animations are used for both push and pop.
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
        if (parentView != null) {
            final View indicator = parentView.findViewById(R.id.indicator);
            if (indicator != null) {
                transaction.addSharedElement(indicator, indicator.getTransitionName());
            }
        }
        transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
        transaction.addToBackStack(fragmentTag);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    /**
     * addButton must already be bound. shrink or extend is called only when the state actually
     * changes.
     */
    public void setFabShown(boolean show) {
        if (!show && addButton.isExtended()) {
            addButton.shrink();
        } else if (show && !addButton.isExtended()) {
            addButton.extend();
        }
    }

    @Override
    public void onFolderSelected(IXwFolder folder, boolean forceUpdate, boolean firstSync) {
        if (!isAdded()) {
            return;
        }
        showCalendarView(folder.getId(), forceUpdate, firstSync, null);
    }

    @Override
    public void onPaddingChanged(int verticalPadding) {
        // getView is null before the view exists and after it is destroyed; padding is forwarded
        // to the child only while both are present.
        if (getView() != null && contentFragment != null) {
            contentFragment.onPositionChanged(verticalPadding);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            final XwModuleArgs launchingArgs = args.getParcelable(LAUNCHING_ARGS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_calendar,
                container, false);
        toolbar = view.findViewById(R.id.toolbar);
        toolbarFrame = view.findViewById(R.id.toolbar_frame);
        addButton = view.findViewById(R.id.btn_add);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        menu.setGroupVisible(R.id.menu_calendar, true);
    }

    /**
     * Recomputes the range around the child's target day through selectDay, so it also needs a
     * child.
     */
    public void onRefresh() {
        selectDay(this.contentFragment.getTargetDay());
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        // Losing read rights triggers Back, yet the menu and button updates below still run. The
        // button's visibility comes from getPermissions().
        if (!permissions.canRead()) {
            requireActivity().onBackPressed();
        }
        onPrepareOptionsMenu(toolbar.getMenu());
        addButton.setVisibility(getPermissions().canCreate() ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is inflated here, after the toolbar is bound, so onPrepareOptionsMenu below
        // finds the calendar group.
        toolbar.inflateMenu(R.menu.options_menu_calendar);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCalendar, context.getTheme()));
        }
        onPrepareOptionsMenu(toolbar.getMenu());
        addButton.extend();
        // The add button clears the child's selection, and does nothing when no child is set.
        addButton.setOnClickListener(v -> {
            if (contentFragment == null) return;
            contentFragment.clearSelection();
        });
    }

    /**
     * After the base refresh, pushes the current user to the folder list again.
     */
    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        updateCurrentUser();
    }

    @Override
    public void onAccountChanged(IXwAccount account, boolean reload) {

    }
}
