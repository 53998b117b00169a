/*
 * Drives the calendar module, opened as id 4 from the home grid, as a user would under
 * Robolectric. openMonth signs in, opens the module, picks the month view in the drawer and waits
 * for the server's "Team meeting" event. Tests then add, edit, repeat or delete events through the
 * editor and its dialogs and check the run's server store, or switch views through the drawer and
 * check what each one shows. Helpers locate added fragments, drawer rows, editor rows by saved
 * property type and views by their text, and every wait polls through StandInRun.waitFor.
 */
package de.almelor.project.android.xworks.components.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;
import de.almelor.project.android.xworks.components.calendar.master.agenda.AgendaDayViewHolder;
import de.almelor.project.android.xworks.components.calendar.master.agenda.AgendaFragment;
import de.almelor.project.android.xworks.components.calendar.master.days.CalendarWeekFragment;
import de.almelor.project.android.xworks.components.calendar.master.month.MonthFragment;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.calendar.detail.CalendarDetailFragment;
import app.calendar.detail.EventDetailFragment;
import app.calendar.detail.EditSaveDialog;
import app.calendar.detail.RecurrenceDialog;
import app.calendar.detail.RecurrenceFragment;
import app.dialog.CalendarCreateDialog;
import app.dialog.DatePickerFragment;
import app.folders2.FolderListFragment;
import app.modules.ModuleAdapter;
import app.recycler.StatefulViewHolder;

/**
 * J07 as a user runs it: the calendar (module 4 from the home grid) on the month with the
 * server's events, a new event saved to the server, and an end before the start refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /** Opens the home grid's module with the given id through the main activity's router. */
    static void openModule(Activity main, long id) {
        // The grid is filled after sign-in, so its adapter is read only once it is a ModuleAdapter
        // with items.
        StandInRun.waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recycler_view);
            return grid != null && grid.getAdapter() instanceof ModuleAdapter && grid.getAdapter().getItemCount() > 0;
        }, "the home grid");
        ModuleAdapter adapter = (ModuleAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        XwModule module = null;
        // There is no break, so the last module with the id wins; with none, null goes to
        // openModule.
        for (XwModule m : adapter.modules) if (m.getId() == id) module = m;
        ((MainActivityBase) main).openModule(module, null, null);
    }

    /**
     * Returns the first added fragment of the type, or null; isAdded skips fragments on their way
     * out.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    static CalendarFragment openMonth(StandInRun run) {
        Activity main = run.signedIn();
        openModule(main, 4);
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        // The CalendarFragment found here is kept for the whole test, while its contentFragment
        // changes with each view chosen in the drawer.
        StandInRun.waitFor(() -> find(fm, CalendarFragment.class) != null, "the calendar screen");
        CalendarFragment calendar = find(fm, CalendarFragment.class);
        // the drawer's calendar list offers the views; the user picks the month
        String label = main.getString(R.string.lblCalendarViewMonth);
        StandInRun.waitFor(() -> drawerRow(main, label) != null, "the month entry in the drawer");
        drawerRow(main, label).performClick();
        // "Team meeting" is already in the server store, so seeing it in the month shows the
        // server's data has loaded.
        StandInRun.waitFor(() -> monthShows(calendar, "Team meeting"), "the server's event in the month");
        return calendar;
    }

    /**
     * Returns the drawer row whose label equals the text, or null while the drawer or its recycler
     * is missing; only laid-out rows are searched.
     */
    static View drawerRow(Activity main, String title) {
        FolderListFragment drawer = ((MainActivityBase) main).getNavigator().getFolderListFragment();
        RecyclerView rows = drawer == null ? null : drawer.folderRecycler;
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.lbl_title);
            if (label != null && title.contentEquals(label.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    /**
     * True only when the current content is a MonthFragment with an adapter and some day it counts
     * holds an event with this summary; every day is scanned until a match.
     */
    static boolean monthShows(CalendarFragment calendar, String summary) {
        if (!(calendar.contentFragment instanceof MonthFragment)) return false;
        MonthFragment month = (MonthFragment) calendar.contentFragment;
        if (month.adapter == null) return false;
        for (int i = 0; i < month.adapter.getDayCount(); i++)
            for (XwCalendarEvent e : month.adapter.getDay(i).getEvents())
                if (summary.equals(e.getSummary())) return true;
        return false;
    }

    /** The editor's row of the given property type. */
    static View row(EventDetailFragment editor, int type) {
        // Rows are matched by the XwCalendarEventProperty type in the view holder's saved state;
        // only laid-out rows count, and a missing type fails with the type in the message.
        RecyclerView list = editor.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof StatefulViewHolder && ((StatefulViewHolder) h).savedState instanceof XwCalendarEventProperty
                    && ((XwCalendarEventProperty) ((StatefulViewHolder) h).savedState).getType() == type) return h.itemView;
        }
        throw new AssertionError("no editor row of type " + type);
    }

    /** Taps the calendar's add button and returns the event editor it opens. */
    static EventDetailFragment add(CalendarFragment calendar) {
        // The editor opens in the calendar's parent manager and is returned once its adapter holds
        // more than one item.
        calendar.addButton.performClick();
        FragmentManager fm = calendar.getParentFragmentManager();
        StandInRun.waitFor(() -> find(fm, EventDetailFragment.class) != null
                && find(fm, EventDetailFragment.class).adapter.getItemCount() > 1, "the event editor");
        return find(fm, EventDetailFragment.class);
    }

    /** The view's header leaves the toolbar on screen, with its drawer button, title and actions. */
    static void toolbarShown(CalendarFragment calendar) {
        // Fails unless the toolbar is shown with a navigation icon, a non-empty title and a
        // visible menu_focus item.
        androidx.appcompat.widget.Toolbar toolbar = calendar.getToolbarView();
        assertTrue(toolbar.isShown() && toolbar.getNavigationIcon() != null);
        assertTrue(toolbar.getTitle() != null && toolbar.getTitle().length() > 0);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_focus).isVisible());
    }

    @Test
    public void monthShowsTheServersEvents() throws Exception {
        try (StandInRun run = new StandInRun()) {
            CalendarFragment calendar = openMonth(run);
            // "Jour fixe" is a second server event the month must show beside the one openMonth
            // waited for.
            assertTrue(monthShows(calendar, "Jour fixe"));
            toolbarShown(calendar);
        }
    }

    @Test
    public void createdEventIsHeldByTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            EventDetailFragment editor = add(openMonth(run));
            ((TextInputLayout) row(editor, 2).findViewById(R.id.tfd_1)).getEditText().setText("Dentist");
            // Row type 2 received the summary; tapping row type 1 opens an AlertDialog list, whose
            // first item is picked with a view built by the list's own adapter.
            row(editor, 1).performClick();
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            // Save is used only once visible, and the server store is then polled for an event
            // with the summary.
            StandInRun.waitFor(() -> editor.toolbar.getMenu().findItem(R.id.menu_save).isVisible(), "the save item");
            editor.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            StandInRun.waitFor(() -> {
                for (Map<String, Object> e : run.server.store().byEmail(StandInRun.USER).events)
                    if ("Dentist".equals(e.get("summary"))) return true;
                return false;
            }, "the server to hold the new event");
        }
    }

    @Test
    public void endBeforeStartIsRefused() throws Exception {
        try (StandInRun run = new StandInRun()) {
            EventDetailFragment editor = add(openMonth(run));
            // Tapping the title of row type 8 opens a DatePickerFragment tagged "start" in the
            // editor's child manager; accepting it leads to the time picker, and the "end" pickers
            // follow the same way.
            row(editor, 8).findViewById(R.id.lbl_title).performClick();
            pickDate(editor, "start");
            pickTime(10, 0);
            // The start is read after 10:00 is set, as the value the refused end is measured
            // against.
            long start = editor.event.getDtStart();
            pickDate(editor, "end");
            pickTime(9, 0);
            // An end at 9:00 against a 10:00 start is refused: the editor shows STR_InvalidInput,
            // the start hour stays 10 and the end stays at start + 3,600,000 ms, one hour later.
            assertEquals(editor.getString(R.string.STR_InvalidInput), ShadowToast.getTextOfLatestToast());
            assertEquals(10, editor.event.getStartCalendar().get(Calendar.HOUR_OF_DAY));
            assertEquals(start + 3_600_000L, editor.event.getDtEnd());
        }
    }

    static void pickDate(EventDetailFragment editor, String which) {
        // Waits for the date picker under this tag, accepts its preset date and waits for the time
        // picker that follows to be showing.
        StandInRun.waitFor(() -> editor.getChildFragmentManager().findFragmentByTag(which) != null, "the " + which + " date");
        Dialog d = ((DatePickerFragment) editor.getChildFragmentManager().findFragmentByTag(which)).getDialog();
        ((DatePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing(), "the " + which + " time");
    }

    static void pickTime(int hour, int minute) {
        // The latest dialog is the showing TimePickerDialog that pickDate has just waited for; its
        // time is set and confirmed.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInRun.waitFor(() -> true, "the main looper");
    }

    /** The view that shows this text (or its tappable row), or null. */
    static View shown(View view, String text) {
        // Searches depth first for a TextView whose text equals the given one; on a match it walks
        // up through View parents and returns the first with a click listener, the TextView itself
        // included, or the TextView when none has one.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v.hasOnClickListeners()) return v;
            return view;
        }
        // Children are searched in order, and the first match is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first two letters of the day's weekday name, as the views show it. */
    static String weekday(XwCalendarModel.Day day) {
        // Locale.ENGLISH keeps the expected text independent of the device locale, e.g. "Monday"
        // gives "Mo"; the test that compares it sets the en-rUS qualifier.
        return day.toCalendar().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).substring(0, 2);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void weekAndAgendaShowTheEventAndItsDetailOpens() throws Exception {
        try (StandInRun run = new StandInRun()) {
            CalendarFragment calendar = openMonth(run);
            Activity main = calendar.requireActivity();
            // the month's header names the weekday of each column of the grid
            MonthFragment month = (MonthFragment) calendar.contentFragment;
            // The toolbar frame's first child is taken as the header, with one TextView per column
            // matched against the first seven days of the month adapter.
            ViewGroup header = (ViewGroup) calendar.getToolbarFrame().getChildAt(0);
            for (int column = 0; column < 7; column++)
                assertEquals(weekday(month.adapter.getDay(column)), ((TextView) header.getChildAt(column)).getText().toString());
            // Choosing the three-day view swaps the content for a CalendarWeekFragment, which must
            // show the event text.
            drawerRow(main, main.getString(R.string.lblCalendarView3Days)).performClick();
            StandInRun.waitFor(() -> calendar.contentFragment instanceof CalendarWeekFragment
                    && calendar.contentFragment.getView() != null && shown(calendar.contentFragment.getView(), "Team meeting") != null, "the event in the week");
            drawerRow(main, main.getString(R.string.lblCalendarViewAgenda)).performClick();
            StandInRun.waitFor(() -> calendar.contentFragment instanceof AgendaFragment
                    && calendar.contentFragment.getView() != null && shown(calendar.contentFragment.getView(), "Team meeting") != null, "the event in the agenda");
            // Only AgendaDayViewHolder rows with a weekday label are checked; days counts them,
            // and at least one must be found.
            RecyclerView agenda = ((AgendaFragment) calendar.contentFragment).recyclerView;
            int days = 0;
            for (int i = 0; i < agenda.getChildCount(); i++) {
                RecyclerView.ViewHolder h = agenda.getChildViewHolder(agenda.getChildAt(i));
                if (!(h instanceof AgendaDayViewHolder) || ((AgendaDayViewHolder) h).dayOfWeekLabel == null) continue;
                assertEquals(weekday(((AgendaDayViewHolder) h).day), ((AgendaDayViewHolder) h).dayOfWeekLabel.getText().toString());
                days++;
            }
            assertTrue(days > 0);
            toolbarShown(calendar);
            // Tapping the event in the agenda opens CalendarDetailFragment, whose text must
            // contain "Room 1" from the server's data.
            shown(calendar.contentFragment.getView(), "Team meeting").performClick();
            FragmentManager fm = calendar.getParentFragmentManager();
            StandInRun.waitFor(() -> find(fm, CalendarDetailFragment.class) != null && find(fm, CalendarDetailFragment.class).getView() != null
                    && StandInRun.textOf(find(fm, CalendarDetailFragment.class).getView()).contains("Room 1"), "the event's detail");
        }
    }

    /** Opens the event's detail from the agenda, as a tap on it there does. */
    static CalendarDetailFragment openDetail(CalendarFragment calendar, String summary) {
        // Always switches to the agenda, whatever view is current, and returns only once the
        // detail has its event loaded.
        Activity main = calendar.requireActivity();
        drawerRow(main, main.getString(R.string.lblCalendarViewAgenda)).performClick();
        StandInRun.waitFor(() -> calendar.contentFragment instanceof AgendaFragment
                && calendar.contentFragment.getView() != null && shown(calendar.contentFragment.getView(), summary) != null, "the event in the agenda");
        shown(calendar.contentFragment.getView(), summary).performClick();
        FragmentManager fm = calendar.getParentFragmentManager();
        StandInRun.waitFor(() -> find(fm, CalendarDetailFragment.class) != null && find(fm, CalendarDetailFragment.class).event != null, "the event's detail");
        return find(fm, CalendarDetailFragment.class);
    }

    /**
     * Returns the first event map in the user's server store with this summary, or null.
     */
    static Map<String, Object> serverEvent(StandInRun run, String summary) {
        for (Map<String, Object> e : run.server.store().byEmail(StandInRun.USER).events)
            if (summary.equals(e.get("summary"))) return e;
        return null;
    }

    /** Picks "all occurrences" in the edit/delete choice and confirms. */
    static void allOccurrences() {
        // Waits for the EditSaveDialog to show, checks option_3 and confirms; the tests below call
        // it after both save and delete.
        StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EditSaveDialog && ShadowDialog.getLatestDialog().isShowing(), "the occurrences choice");
        Dialog d = ShadowDialog.getLatestDialog();
        ((RadioButton) d.findViewById(R.id.option_3)).setChecked(true);
        d.findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void eventEditedMadeWeeklyAndDeletedOnTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            CalendarDetailFragment detail = openDetail(openMonth(run), "Team meeting");
            detail.toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
            FragmentManager fm = detail.getParentFragmentManager();
            StandInRun.waitFor(() -> find(fm, EventDetailFragment.class) != null && find(fm, EventDetailFragment.class).event != null
                    && find(fm, EventDetailFragment.class).adapter.getItemCount() > 1, "the event editor");
            EventDetailFragment editor = find(fm, EventDetailFragment.class);
            ((TextInputLayout) row(editor, 2).findViewById(R.id.tfd_1)).getEditText().setText("Planning");
            // Tapping the subtitle of row type 8 opens the RecurrenceDialog, not the date picker
            // that its title opens.
            row(editor, 8).findViewById(R.id.lbl_subtitle).performClick();
            chooseFrequency(5);
            StandInRun.waitFor(() -> editor.toolbar.getMenu().findItem(R.id.menu_save).isVisible(), "the save item");
            editor.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            // The save reaches the server only after the occurrences choice is confirmed.
            allOccurrences();
            StandInRun.waitFor(() -> serverEvent(run, "Planning") != null
                    && !((java.util.List<?>) serverEvent(run, "Planning").get("recurrenceRules")).isEmpty(), "the server to hold the weekly event");
            // String.valueOf lets the check hold whether the store keeps the frequency as an
            // Integer or a Long.
            assertEquals("5", String.valueOf(((Map<?, ?>) ((java.util.List<?>) serverEvent(run, "Planning").get("recurrenceRules")).get(0)).get("frequency")));
            // The earlier detail is not reused: the CalendarFragment is fetched again from the
            // activity's manager, and a fresh detail is opened under the new summary.
            CalendarDetailFragment again = openDetail(find(((FragmentActivity) detail.requireActivity()).getSupportFragmentManager(), CalendarFragment.class), "Planning");
            again.toolbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
            allOccurrences();
            StandInRun.waitFor(() -> serverEvent(run, "Planning") == null, "the server to drop the event");
        }
    }

    @Test
    public void calendarCreatedFromTheDrawerIsHeldByTheServerAndListed() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = openMonth(run).requireActivity();
            FolderListFragment drawer = ((MainActivityBase) main).getNavigator().getFolderListFragment();
            // The drawer's add button opens a CalendarCreateDialog, whose name field and positive
            // button create the calendar.
            drawer.addButton.performClick();
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CalendarCreateDialog, "the create dialog");
            Dialog create = ShadowDialog.getLatestDialog();
            ((TextInputLayout) create.findViewById(R.id.tfd_1)).getEditText().setText("Holidays");
            create.findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> {
                for (Map<String, Object> c : run.server.store().byEmail(StandInRun.USER).calendars)
                    if ("Holidays".equals(c.get("commonName"))) return true;
                return false;
            }, "the server to hold the new calendar");
            // The new calendar must reach the server store first and then appear as a drawer row.
            StandInRun.waitFor(() -> drawerRow(main, "Holidays") != null, "the new calendar in the drawer");
        }
    }

    /** Picks the frequency in the recurrence choice the editor's recurrence text opens. */
    static void chooseFrequency(int frequency) {
        StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RecurrenceDialog, "the recurrence choice");
        Dialog recurrence = ShadowDialog.getLatestDialog();
        // The options group is taken as the first child of the positive button's grandparent, so
        // this depends on the dialog layout keeping that nesting.
        ViewGroup options = (ViewGroup) ((ViewGroup) recurrence.findViewById(R.id.btn_positive).getParent().getParent()).getChildAt(0);
        for (int i = 0; i < options.getChildCount(); i++)
            if (Integer.valueOf(frequency).equals(options.getChildAt(i).getTag())) ((RadioButton) options.getChildAt(i)).setChecked(true);
        recurrence.findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void customRecurrenceIntervalReachesTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            CalendarDetailFragment detail = openDetail(openMonth(run), "Team meeting");
            detail.toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
            FragmentManager fm = detail.getParentFragmentManager();
            StandInRun.waitFor(() -> find(fm, EventDetailFragment.class) != null && find(fm, EventDetailFragment.class).event != null
                    && find(fm, EventDetailFragment.class).adapter.getItemCount() > 1, "the event editor");
            EventDetailFragment editor = find(fm, EventDetailFragment.class);
            row(editor, 8).findViewById(R.id.lbl_subtitle).performClick();
            // Choosing 99 leads to a RecurrenceFragment, which the next wait expects to have its
            // recurrence set.
            chooseFrequency(99);
            StandInRun.waitFor(() -> find(fm, RecurrenceFragment.class) != null && find(fm, RecurrenceFragment.class).recurrence != null, "the recurrence editor");
            RecurrenceFragment custom = find(fm, RecurrenceFragment.class);
            // Interval 2 is typed here, and the server check at the end expects "2".
            custom.intervalLayout.getEditText().setText("2");
            // weekly, on days that stay chosen whichever weekday the event falls on
            custom.onItemClick(null, null, 1, 1);
            custom.weekdayButtons[0].performClick();
            custom.weekdayButtons[1].performClick();
            custom.toolbar.getMenu().performIdentifierAction(R.id.menu_done, 0);
            // Done closes the RecurrenceFragment and returns to the editor; the row check then
            // formats with an empty day part, so only the interval text must match.
            StandInRun.waitFor(() -> !custom.isAdded() && editor.toolbar.getMenu().findItem(R.id.menu_save).isVisible(), "the save item");
            // the rule's row tells the interval beside the chosen days
            assertTrue(StandInRun.textOf(row(editor, 8)), StandInRun.textOf(row(editor, 8)).contains(String.format(editor.getString(R.string.lblCalendarRecurrenceWeeklyNthByDayF), 2, "")));
            // Saving again needs the occurrences choice before the rule is sent.
            editor.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            allOccurrences();
            // Polls until the stored event has a rule, then reads its interval through
            // String.valueOf, so an Integer or a Long both give "2".
            StandInRun.waitFor(() -> !((java.util.List<?>) serverEvent(run, "Team meeting").get("recurrenceRules")).isEmpty(), "the server to hold the rule");
            assertEquals("2", String.valueOf(((Map<?, ?>) ((java.util.List<?>) serverEvent(run, "Team meeting").get("recurrenceRules")).get(0)).get("interval")));
        }
    }
}
