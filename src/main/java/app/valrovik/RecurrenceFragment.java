/*
 * Lets the user edit a task's recurrence rule in a dialog with an interval field, a four-label
 * frequency dropdown and seven weekday toggle buttons. newInstance stores the calendar and task
 * ids in the arguments, onCreate reads them, onCreateView looks up the views, and onViewCreated
 * sets up the toolbar and calls onRefresh. onRefresh either binds a new daily rule or asks a
 * TaskController to load the task, whose result reaches bindTask through taskListener. Every edit
 * writes straight into the shared recurrence field, and the done menu item hands that rule with
 * both ids to the RecurrenceListener before closing.
 */
package app.valrovik;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.util.Arrays;
import java.util.List;

import app.sync.MessageListCallbacks;
import app.sync.TaskController;
import app.ui2.BaseDialogFragment;
import recurrence.RecurrenceRule;

public class RecurrenceFragment extends BaseDialogFragment
        implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {


    /**
     * Argument keys are the class's simple name plus a suffix; newInstance writes them and
     * onCreate reads them back.
     */
    public static final String ARG_TASK_ID = RecurrenceFragment.class.getSimpleName() + ".task_id";
    public static final String ARG_CALENDAR_ID = RecurrenceFragment.class.getSimpleName() + ".calendar_id";
    public static final String ARG_FREQUENCY = RecurrenceFragment.class.getSimpleName() + ".frequency";
    /**
     * Stays -1 when no arguments are given; onRefresh treats any id of 0 or less as no task and
     * binds a new rule.
     */
    public long taskId = -1L;
    public long calendarId = -1L;
    public Toolbar toolbar;
    public TextInputLayout intervalLayout;
    public TextInputLayout frequencyLayout;
    public TextView monButton, tueButton, wedButton, thuButton, friButton, satButton, sunButton;
    /**
     * The rule being edited, null until bindTask runs; onClick, onTextChanged and applyFrequency
     * all write into it, and the listeners that call them are attached only in bindTask.
     */
    public RecurrenceRule recurrence;
    public RecurrenceListener listener;
    public TaskController taskLoader;
    /**
     * Frequency code from 4 to 7, matching dropdown positions 0 to 3 in the order daily, weekly,
     * monthly, annual.
     */
    public int frequencyType;
    /**
     * Only onListRefreshed acts: it drops results that arrive once the fragment is no longer
     * added, because bindTask touches views, and binds the first task of the list or null when the
     * list is empty.
     */
    public final MessageListCallbacks taskListener = new MessageListCallbacks() {
        @Override
        public void onListRefreshed(List tasks, boolean allLoaded, String query) {
            if(!isAdded()) {
                return;
            }

            XwTask task = tasks.isEmpty() ? null : (XwTask) tasks.get(0);
            bindTask(task);

        }
        @Override
        public void onListLoaded(List tasks, boolean allLoaded, String query) {}
        @Override
        public void onStatusChanged(boolean isRefreshing, String url) {}
        @Override
        public void onItemRemoved(String itemId) {}
        @Override
        public void onTaskUpdated(XwTask updated, String itemId) {}
        @Override
        public void onSelectionChanged(TaskController.TaskSummary updated, boolean isSelectionActive) {}
        @Override
        public void onError(String error) {}
    };
    public XwTask task;
    /**
     * Value shown in the interval field, with a stored 0 shown as 1; later typing updates
     * recurrence, not this field.
     */
    public int interval;
    public final Toolbar.OnMenuItemClickListener menuItemListener = RecurrenceFragment.this::onMenuDone;

    /**
     * Packs the values into the argument bundle that onCreate reads; note the parameter order is
     * calendarId before taskId.
     */
    public static RecurrenceFragment newInstance(boolean isTablet, long calendarId, long taskId, int frequency) {
        RecurrenceFragment dialog = new RecurrenceFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putLong(ARG_TASK_ID, taskId);
        args.putLong(ARG_CALENDAR_ID, calendarId);
        args.putInt(ARG_FREQUENCY, frequency);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public boolean allowsSwipeDismiss() {
        return false;
    }

    @Override
    public void hideKeyboard() {
        // Returns quietly when nothing holds focus, since there is then no window token to hide
        // the keyboard from; any failure while hiding is only printed.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (inputManager == null || view == null) {
            return;
        }
        try {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        hideKeyboard();
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Takes the rule's weekday flags (index 0 Monday to 6 Sunday), flips the entry for the
        // tapped button and writes the array back with setWeekdayFlags, then repaints only that
        // button: a chosen day gets the accent background and white text, an unchosen one the
        // overlay background and primary text. For example, tapping Wednesday while weekdays[2] is
        // false sets it true and turns that button accent.
        boolean[] weekdays = recurrence.getWeekdayFlags();

        Resources res = context.getResources();

        if(v.getId() == R.id.btn_mon) {
            weekdays[0] = !weekdays[0];
            recurrence.setWeekdayFlags(weekdays);
            monButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[0] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            monButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[0] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }

        else if(v.getId() == R.id.btn_tue) {
            weekdays[1] = !weekdays[1];
            recurrence.setWeekdayFlags(weekdays);
            tueButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[1] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            tueButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[1] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }

        else if(v.getId() == R.id.btn_wed) {
            weekdays[2] = !weekdays[2];
            recurrence.setWeekdayFlags(weekdays);
            wedButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[2] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            wedButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[2] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }

        else if(v.getId() == R.id.btn_thu) {
            weekdays[3] = !weekdays[3];
            recurrence.setWeekdayFlags(weekdays);
            thuButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[3] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            thuButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[3] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }

        else if(v.getId() == R.id.btn_fri) {
            weekdays[4] = !weekdays[4];
            recurrence.setWeekdayFlags(weekdays);
            friButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[4] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            friButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[4] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }

        else if(v.getId() == R.id.btn_sat) {
            weekdays[5] = !weekdays[5];
            recurrence.setWeekdayFlags(weekdays);
            satButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[5] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            satButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[5] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }

        else if(v.getId() == R.id.btn_sun) {
            weekdays[6] = !weekdays[6];
            recurrence.setWeekdayFlags(weekdays);
            sunButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[6] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            sunButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[6] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        // The back arrow leaves without calling the listener, so the rule is reported only through
        // the done item.
        toolbar.setNavigationOnClickListener(this::goBack);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView and onViewCreated, so the onRefresh call at the end of
        // onViewCreated sees the ids; without arguments they stay -1.
        Bundle args = getArguments();
        if(args != null) {
            taskId = args.getLong(ARG_TASK_ID);
            calendarId = args.getLong(ARG_CALENDAR_ID);
            frequencyType = args.getInt(ARG_FREQUENCY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here; nothing is bound until onRefresh supplies the rule.
        View v = inflater.inflate(R.layout.fragment_task_detail_recurrence, container, false);
        toolbar = v.findViewById(R.id.toolbar);

        // tfd_1 holds the interval text field and tfd_2 the frequency dropdown, as bindTask uses
        // them.
        intervalLayout = v.findViewById(R.id.tfd_1);
        frequencyLayout = v.findViewById(R.id.tfd_2);

        monButton = v.findViewById(R.id.btn_mon);
        tueButton = v.findViewById(R.id.btn_tue);
        wedButton = v.findViewById(R.id.btn_wed);
        thuButton = v.findViewById(R.id.btn_thu);
        friButton = v.findViewById(R.id.btn_fri);
        satButton = v.findViewById(R.id.btn_sat);
        sunButton = v.findViewById(R.id.btn_sun);

        return v;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View v, int position, long id) {
        // Dropdown positions 0 to 3 map to frequency codes 4 to 7; picking weekly at position 1
        // gives 5 and shows the weekday row.
        frequencyType = position+4;
        applyFrequency(frequencyType);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Called from onViewCreated on the toolbar's own menu; the null check covers a menu that
        // has no done item.
        menu.setGroupVisible(R.id.menu_calendar_recurrence, true);
        MenuItem doneItem = menu.findItem(R.id.menu_done);
        if(doneItem != null) {
            doneItem.setVisible(true);
        }
    }

    public void onRefresh() {
        // With no saved task the default rule is bound at once instead of loading anything.
        if(taskId <= 0) {
            bindTask(null);
            return;
        }
        // A fresh timestamp is set before each request, and the answer arrives later through
        // taskListener.onListRefreshed rather than as a return value.
        getTaskLoader().setTimestamp(System.currentTimeMillis());
        getTaskLoader().setCalendarAndTask(false, calendarId, taskId, null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An emptied field is skipped so the rule keeps its last interval while the user retypes;
        // text that does not parse as an int is printed and also leaves the interval unchanged.
        // For example, typing 3 into a cleared field sets the interval to 3.
        if(s.length() == 0) {
            return;
        }
        try {
            recurrence.setInterval(Integer.parseInt(s.toString()));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is inflated before onPrepareOptionsMenu shows the done item, and onRefresh
        // comes last because bindTask needs every view found in onCreateView.
        toolbar.inflateMenu(R.menu.options_menu_calendar);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);

        if(shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorTasks, context.getTheme()));
        }
        toolbar.setTitle(R.string.lblCalendarRecurrence);
        onPrepareOptionsMenu(toolbar.getMenu());

        onRefresh();
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public void onPaddingChanged(int padding) {

        // Does nothing while no view exists. The padding becomes the start and end margins of the
        // content container, whose layout params must be FrameLayout.LayoutParams for the cast to
        // succeed.
        View dv = getView();

        if(dv == null) {
            return;
        }

        LinearLayout contentContainer = dv.findViewById(R.id.recurrence_content);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        p.setMarginStart(padding);
        p.setMarginEnd(padding);
        contentContainer.setLayoutParams(p);
    }

    /**
     * Without a listener, pressing done still closes the dialog but reports the rule to no one.
     */
    public void setListener(RecurrenceListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the code in the rule and shows or hides the weekday row, but returns before touching
     * the rule when there is no view, so the frequency is not saved then. Weekly repaints all
     * seven buttons from the rule's flags with the same colours as onClick; any other code hides
     * the row and replaces the flags with seven false entries, so switching away from weekly and
     * back starts with no day chosen.
     */
    private void applyFrequency(int frequency) {

        View dv = getView();

        if(dv == null) {
            return;
        }

        recurrence.setFrequency(frequency);
        // 5 is the weekly frequency, the only one with selectable weekdays
        if(frequency == 5) {

            boolean[] weekdays = recurrence.getWeekdayFlags();

            Resources res = context.getResources();

            dv.findViewById(R.id.lbl_frequency_def).setVisibility(View.VISIBLE);
            dv.findViewById(R.id.layout_frequency_def).setVisibility(View.VISIBLE);

            monButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[0] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            monButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[0] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
            tueButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[1] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            tueButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[1] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
            wedButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[2] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            wedButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[2] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
            thuButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[3] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            thuButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[3] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
            friButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[4] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            friButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[4] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
            satButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[5] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            satButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[5] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
            sunButton.setBackgroundTintList(ColorStateList.valueOf(
                    res.getColor(weekdays[6] ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())
            ));
            sunButton.setTextColor(ColorStateList.valueOf(
                    res.getColor(weekdays[6] ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())
            ));
        }
        else {
            dv.findViewById(R.id.lbl_frequency_def).setVisibility(View.GONE);
            dv.findViewById(R.id.layout_frequency_def).setVisibility(View.GONE);
            recurrence.setWeekdayFlags(new boolean[7]);
        }

    }

    /**
     * Created on first use with taskListener attached, then reused for every later refresh.
     */
    private TaskController getTaskLoader() {

        if(taskLoader != null) {
            return taskLoader;
        }

        taskLoader = new TaskController(context);
        taskLoader.setListener(taskListener);
        taskLoader.setTimestamp(System.currentTimeMillis());

        return taskLoader;
    }

    private void goBack(View v) {
        requireActivity().onBackPressed();
    }

    /**
     * Handles only the done item and returns false for any other, marking it unhandled; the rule
     * is reported with both ids before the back press closes the dialog.
     */
    private boolean onMenuDone(MenuItem item) {

        if(item.getItemId() != R.id.menu_done) {
            return false;
        }

        if(listener != null) {
            listener.onRecurrenceChanged(recurrence, calendarId, taskId);
        }
        getActivity().onBackPressed();

        return true;
    }

    /**
     * Resets the whole form from a task's rule, or from a new daily rule when task is null.
     */
    public void bindTask(XwTask task) {

        this.task = task;

        recurrence = task == null ? new RecurrenceRule(4) : task.getRecurrenceRule();
        // Codes 99 and 0 both fall back to 4, so a stored 99 shows Daily; the label lookup below
        // expects a code from 4 to 7.
        frequencyType = recurrence.getFrequency() == 99 ? 4 : recurrence.getFrequency();
        if(frequencyType == 0) {
            frequencyType = 4;
        }
        // A stored interval of 0 is shown as 1, and writing it into the field below also sets 1 on
        // the rule through onTextChanged.
        interval = recurrence.getInterval();
        if(interval == 0) {
            interval = 1;
        }

        // Removing before adding keeps a single watcher when bindTask runs again, and the watcher
        // is attached before setText so the shown value reaches the rule.
        intervalLayout.getEditText().removeTextChangedListener(this);
        intervalLayout.getEditText().addTextChangedListener(this);
        intervalLayout.getEditText().setText(String.valueOf(interval));

        String[] frequencies = {
                context.getResources().getString(R.string.lblCalendarRecurrenceDaily),
                context.getResources().getString(R.string.lblCalendarRecurrenceWeekly),
                context.getResources().getString(R.string.lblCalendarRecurrenceMonthly),
                context.getResources().getString(R.string.lblCalendarRecurrenceAnnual)
        };

        FrequencyAdapter frequencyAdapter = new FrequencyAdapter(context);
        EditText fc = frequencyLayout.getEditText();
        if(fc instanceof AutoCompleteTextView) {
            AutoCompleteTextView ac = (AutoCompleteTextView) fc;
            // A threshold of 1 and no focus turn the field into a pick-only dropdown, and the
            // adapter's filter always offers all four labels.
            ac.setThreshold(1);
            frequencyAdapter.setItems(Arrays.asList(frequencies));
            ac.setAdapter(frequencyAdapter);
            ac.setOnItemClickListener(this);
            fc.setFocusable(false);
            // frequency codes start at 4 (daily), matching the order of the labels
            fc.setText(frequencies[frequencyType-4]);

        }
        frequencyLayout.getEditText().removeTextChangedListener(this);

        // Runs after the dropdown text is set, to store the code and show or hide the weekday row.
        applyFrequency(frequencyType);

        // Weekday clicks are attached only here, after recurrence exists, because onClick reads
        // it.
        monButton.setOnClickListener(this);
        tueButton.setOnClickListener(this);
        wedButton.setOnClickListener(this);
        thuButton.setOnClickListener(this);
        friButton.setOnClickListener(this);
        satButton.setOnClickListener(this);
        sunButton.setOnClickListener(this);
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    /**
     * Receives the edited rule together with the calendar and task ids the dialog was opened with,
     * once for each press of done.
     */
    public interface RecurrenceListener {

        void onRecurrenceChanged(RecurrenceRule recur, long calendarId, long taskId);
    }
}
