/*
 * Edits one event's recurrence rule and hands it back on Done. Arguments carry the ids and
 * frequency; onCreate reads them and onCreateView looks up the toolbar, text fields and weekday
 * buttons. onViewCreated sets up the toolbar and then calls onRefresh, which either binds right
 * away or loads the event through CalendarController and binds in its callback. bindEvent creates
 * the shared recurrence field and wires the interval watcher, frequency dropdown and weekday
 * buttons, and each of these then changes that same rule in place. The Done item passes the rule
 * to the save listener and navigates back.
 */
package app.calendar.detail;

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

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import app.calendar.data.RecurrenceRule;
import app.calendar.events.CalendarCallbackAdapter;
import app.calendar.events.CalendarController;
import app.ui2.BaseDialogFragment;
import app.valrovik.FrequencyAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Full recurrence editor of an event: frequency (daily, weekly, monthly, yearly), interval and,
 * for weekly rules, the weekdays. The stored event is loaded by its ids; a new event (no positive
 * id) starts from a daily rule. Done hands the edited rule to the listener and goes back.
 */
public class RecurrenceFragment extends BaseDialogFragment
        implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Receives the same RecurrenceRule instance that the editor changed in place, together with
     * the ids from the arguments.
     */
    public interface RecurrenceSaveListener {

        void onSave(RecurrenceRule rule, long calendarId, long eventId);
    }

    public static final String ARG_EVENT_ID = RecurrenceFragment.class.getSimpleName() + ".event_id";
    public static final String ARG_CALENDAR_ID = RecurrenceFragment.class.getSimpleName() + ".calendar_id";
    public static final String ARG_FREQUENCY = RecurrenceFragment.class.getSimpleName() + ".frequency";

    /** Weekday button ids, Monday first, the slot order of the rule's weekday flags. */
    public static final int[] WEEKDAY_BUTTONS = {
            R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun
    };

    /**
     * Stays -1 until onCreate reads the arguments; onRefresh treats any value of zero or less as
     * an event with no stored copy to load.
     */
    public long eventId = -1L;
    public long calendarId = -1L;
    /**
     * Read from the arguments, but bindEvent overwrites it from the bound rule, so the editor
     * shows the rule's frequency rather than this argument.
     */
    public int frequencyType;
    public Toolbar toolbar;
    public TextInputLayout intervalLayout;
    public TextInputLayout frequencyLayout;
    public TextView[] weekdayButtons;
    /**
     * Null until bindEvent runs; the weekday, interval and frequency handlers all change this
     * object, and Done passes whatever it holds.
     */
    public RecurrenceRule recurrence;
    public RecurrenceSaveListener listener;
    /**
     * Created on the first refresh that needs to load, then reused by later refreshes.
     */
    public CalendarController eventLoader;
    public final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuDone;

    /**
     * Only the events callback acts; the first event is bound, and an empty list binds the default
     * daily rule.
     */
    public final CalendarCallbackAdapter eventListener = new CalendarCallbackAdapter() {
        @Override
        public void onSummaryLoaded(CalendarController.EventSummary summary, boolean byUser) {
        }

        @Override
        public void onEventsLoaded(List events, boolean byUser, Calendar now, String message) {
            // A load can finish after the fragment was removed; binding then would touch views and
            // resources of a fragment that is no longer added.
            if (!isAdded()) {
                return;
            }
            bindEvent(events.isEmpty() ? null : (XwCalendarEvent) events.get(0));
        }
    };

    public static RecurrenceFragment newInstance(boolean isTablet, long calendarId, long eventId, int frequency) {
        RecurrenceFragment fragment = new RecurrenceFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putLong(ARG_EVENT_ID, eventId);
        args.putLong(ARG_CALENDAR_ID, calendarId);
        args.putInt(ARG_FREQUENCY, frequency);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(RecurrenceSaveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return false;
    }

    @Override
    public boolean isPermissionFlowActive() {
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

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        return true;
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = requireActivity().getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from.
        if (inputManager != null && view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onBackPressed() {
        hideKeyboard();
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getLong(ARG_EVENT_ID);
            calendarId = args.getLong(ARG_CALENDAR_ID);
            frequencyType = args.getInt(ARG_FREQUENCY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, because the fragment framework adds the
        // returned view to the container.
        View v = inflater.inflate(R.layout.fragment_task_detail_recurrence, container, false);
        toolbar = v.findViewById(R.id.toolbar);
        intervalLayout = v.findViewById(R.id.tfd_1);
        frequencyLayout = v.findViewById(R.id.tfd_2);
        // Filled in the order of WEEKDAY_BUTTONS, so weekdayButtons[i] is the same weekday slot i
        // used by the rule's flags.
        weekdayButtons = new TextView[WEEKDAY_BUTTONS.length];
        for (int i = 0; i < WEEKDAY_BUTTONS.length; i++) {
            weekdayButtons[i] = v.findViewById(WEEKDAY_BUTTONS[i]);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is inflated before onPrepareOptionsMenu runs, so the group and the done item
        // exist when they are made visible.
        toolbar.inflateMenu(R.menu.options_menu_calendar);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);
        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCalendar, context.getTheme()));
        }
        toolbar.setTitle(R.string.lblCalendarRecurrence);
        onPrepareOptionsMenu(toolbar.getMenu());

        // Runs last, after all views are looked up, because binding writes into the interval and
        // frequency fields.
        onRefresh();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.menu_calendar_recurrence, true);
        MenuItem doneItem = menu.findItem(R.id.menu_done);
        if (doneItem != null) {
            doneItem.setVisible(true);
        }
    }

    @Override
    public void onPaddingChanged(int padding) {
        View dv = getView();
        if (dv == null) {
            return;
        }
        LinearLayout contentContainer = dv.findViewById(R.id.recurrence_content);
        // Requires the content container's parent to be a FrameLayout; with any other parent this
        // cast throws.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        p.setMarginStart(padding);
        p.setMarginEnd(padding);
        contentContainer.setLayoutParams(p);
    }

    /**
     * A stored event is loaded first; anything else is bound at once.
     */
    public void onRefresh() {
        // A new event has nothing stored, so the default rule is bound without a load.
        if (eventId <= 0) {
            bindEvent(null);
            return;
        }
        if (eventLoader == null) {
            eventLoader = new CalendarController(context);
            eventLoader.setListener(eventListener);
        }
        eventLoader.setTimestamp(System.currentTimeMillis());
        eventLoader.selectEvent(false, calendarId, eventId, null);
    }

    /**
     * Binds the event's rule; without an event or a rule the editor starts from a daily rule. A
     * stored frequency of 0 or 99 is shown as daily, an interval of 0 as 1.
     */
    public void bindEvent(XwCalendarEvent event) {
        // Example: with no event, or an event without recurrence, the rule starts as new
        // RecurrenceRule(4), a daily rule.
        recurrence = (event == null || !event.hasRecurrence()) ? new RecurrenceRule(4) : event.buildRecurrence();
        if (event != null) {
            recurrence.attachEvent(event);
        }

        // Example: a stored 99 (custom) or 0 (none) becomes 4, daily, while a stored 6 stays
        // monthly; this keeps the index frequencyType - 4 used below within the four labels.
        frequencyType = (recurrence.getFrequency() == 99 || recurrence.getFrequency() == 0) ? 4 : recurrence.getFrequency();
        // Example: a stored interval of 0 is shown as 1.
        int interval = Math.max(1, recurrence.getInterval());

        EditText intervalText = intervalLayout.getEditText();
        // Removing before adding keeps repeated binds from registering the watcher twice; setText
        // runs after the watcher is added, so it also writes the shown interval back into the rule
        // (a stored 0 becomes 1).
        intervalText.removeTextChangedListener(this);
        intervalText.addTextChangedListener(this);
        intervalText.setText(String.valueOf(interval));

        String[] frequencies = {
                context.getResources().getString(R.string.lblCalendarRecurrenceDaily),
                context.getResources().getString(R.string.lblCalendarRecurrenceWeekly),
                context.getResources().getString(R.string.lblCalendarRecurrenceMonthly),
                context.getResources().getString(R.string.lblCalendarRecurrenceAnnual)
        };

        EditText fc = frequencyLayout.getEditText();
        if (fc instanceof AutoCompleteTextView) {
            FrequencyAdapter frequencyAdapter = new FrequencyAdapter(context);
            AutoCompleteTextView ac = (AutoCompleteTextView) fc;
            // A threshold of one character lets the dropdown open as soon as the field holds any
            // text.
            ac.setThreshold(1);
            frequencyAdapter.setItems(Arrays.asList(frequencies));
            ac.setAdapter(frequencyAdapter);
            ac.setOnItemClickListener(this);
            // The field cannot take focus, so it cannot be typed into and the frequency changes
            // only through a list pick.
            fc.setFocusable(false);
            // frequency codes start at 4 (daily), matching the order of the labels
            fc.setText(frequencies[frequencyType - 4]);
        }

        // Writes the normalized frequency back into the rule and sets the weekday row to match;
        // for a frequency other than weekly this also clears the weekday flags.
        applyFrequency(frequencyType);

        // Listeners are attached here rather than in onCreateView, so taps have no effect until a
        // rule exists.
        for (TextView button : weekdayButtons) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Weekday buttons show only for weekly rules; leaving weekly clears the weekdays.
     */
    private void applyFrequency(int frequency) {
        View dv = getView();
        if (dv == null) {
            // Without a view nothing is changed, and that includes the rule's frequency.
            return;
        }
        recurrence.setFrequency(frequency);
        int visibility = (frequency == 5) ? View.VISIBLE : View.GONE;
        dv.findViewById(R.id.lbl_frequency_def).setVisibility(visibility);
        dv.findViewById(R.id.layout_frequency_def).setVisibility(visibility);

        if (frequency == 5) {
            // Switching back to weekly shows every weekday unset, because leaving weekly has
            // already cleared the flags.
            boolean[] weekdays = weekdayFlags();
            for (int i = 0; i < weekdayButtons.length; i++) {
                tintWeekday(i, weekdays[i]);
            }
        } else {
            // A fresh array is all false, so no weekday stays set on a non-weekly rule.
            recurrence.setWeekDayFlags(new boolean[7]);
        }
    }

    private boolean[] weekdayFlags() {
        // A rule with no days yet counts as seven unset days, so index 0..6 is always valid for
        // the caller.
        return recurrence.byDays == null ? new boolean[7] : recurrence.toWeekDayFlags();
    }

    /**
     * A set day gets an accent background with white text; an unset day gets the overlay
     * background with primary text.
     */
    private void tintWeekday(int index, boolean set) {
        Resources res = context.getResources();
        weekdayButtons[index].setBackgroundTintList(ColorStateList.valueOf(
                res.getColor(set ? R.color.colorAccent : R.color.colorOverlayAlpha90, context.getTheme())));
        weekdayButtons[index].setTextColor(ColorStateList.valueOf(
                res.getColor(set ? R.color.colorWhite : R.color.colorTextPrimary, context.getTheme())));
    }

    /**
     * Each weekday button toggles its flag (0 = Monday … 6 = Sunday).
     */
    @Override
    public void onClick(View v) {
        for (int i = 0; i < WEEKDAY_BUTTONS.length; i++) {
            if (v.getId() == WEEKDAY_BUTTONS[i]) {
                // The flags are copied, toggled and written back as a whole; example: the Tuesday
                // button matches i = 1 and flips slot 1.
                boolean[] weekdays = weekdayFlags();
                weekdays[i] = !weekdays[i];
                recurrence.setWeekDayFlags(weekdays);
                tintWeekday(i, weekdays[i]);
            }
        }
    }

    /**
     * Dropdown positions 0..3 map to frequency codes 4..7.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View v, int position, long id) {
        // Example: position 2 gives code 6, monthly.
        frequencyType = position + 4;
        applyFrequency(frequencyType);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Empty or non-numeric text keeps the last interval.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text occurs while the user clears the field; skipping it keeps the last interval
        // instead of failing to parse.
        if (s.length() == 0) {
            return;
        }
        try {
            // Text beyond the int range also throws NumberFormatException and keeps the last
            // interval; an explicit 0 is stored as typed.
            recurrence.setInterval(Integer.parseInt(s.toString()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Only the done item saves; back closes without notifying.
     */
    private boolean onMenuDone(MenuItem item) {
        if (item.getItemId() != R.id.menu_done) {
            // Returning false leaves other items to other handlers.
            return false;
        }
        if (listener != null) {
            listener.onSave(recurrence, calendarId, eventId);
        }
        // Navigates back only after the listener has run, so the caller has the rule before the
        // editor closes.
        requireActivity().onBackPressed();
        return true;
    }
}
