/*
 * Shows a single-choice list of recurrence frequencies and reports the choice through a listener.
 * setupContent must run first: it builds the radio options and buttons, seeds the selection with
 * the incoming frequency and attaches the view to the dialog. After that, checking an option only
 * updates the stored frequency. Either button passes that stored value to the listener, if one is
 * set, and then dismisses.
 */
package app.calendar.detail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melrolix.directbox.R;

import app.dialog.BaseDialog;
import app.ui2.BaseDialogFragment;

/**
 * Frequency choice for a recurrence: none (0), daily (4), weekly (5), monthly (6), yearly (7), or
 * custom (99), which the caller answers by opening the full recurrence editor. It reports either
 * a positive result with the chosen frequency or a negative result.
 */
public class RecurrenceDialog extends BaseDialog {

    /**
     * Both buttons pass the frequency selected at the moment of the click, so a negative result
     * also carries a value, which callers may ignore.
     */
    public interface RecurrenceChoiceListener
    {
        void onResult(boolean positive, int frequency);
    }

    /**
     * Index i must match labels[i] in setupContent, and each option is tagged with FREQUENCIES[i];
     * a code added here without a label at the same position makes labels[i] throw.
     */
    public static final int[] FREQUENCIES = { 0, 4, 5, 6, 7, 99 };

    private final String titleText;
    private final String positiveText;
    private final String negativeText;

    /**
     * Starts as the frequency handed to setupContent and changes only when an option is checked.
     */
    private int selectedFrequency;

    private RecurrenceChoiceListener listener;

    public RecurrenceDialog(Context ctx, String title, String positive, String negative)
    {
        super(ctx);

        this.titleText = title;
        this.positiveText = positive;
        this.negativeText = negative;
    }

    /**
     * Builds the options with the given frequency checked and binds the buttons.
     */
    public void setupContent(BaseDialog dialog, BaseDialogFragment manager, int frequency) {

        // Seeded before any option exists, so confirming without touching the list returns the
        // incoming value unchanged, even one that matches no option (then no button is checked).
        this.selectedFrequency = frequency;

        int padding = (int) context.getResources().getDimension(R.dimen.defaultElementSpacing);
        int[] labels = {
                R.string.lblCalendarRecurrenceNone,
                R.string.lblCalendarRecurrenceDaily,
                R.string.lblCalendarRecurrenceWeekly,
                R.string.lblCalendarRecurrenceMonthly,
                R.string.lblCalendarRecurrenceAnnual,
                R.string.lblTasksCustom
        };

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding * 3, padding * 3, padding * 3, padding * 3);
        content.setBackgroundColor(context.getResources().getColor(R.color.colorBackground, context.getTheme()));

        RadioGroup radioGroup = new RadioGroup(context);

        for (int i = 0; i < FREQUENCIES.length; i++) {
            RadioButton option = new RadioButton(context);
            // A generated id per option lets the RadioGroup track the checked button and lets
            // onOptionChecked find it again by id.
            option.setId(View.generateViewId());
            option.setText(labels[i]);
            option.setTag(FREQUENCIES[i]);
            radioGroup.addView(option);

            // The initial check happens before the change listener is registered, so it does not
            // go through onOptionChecked; the seed comes from the field set above.
            if (FREQUENCIES[i] == frequency)
                option.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onOptionChecked(group, checkedId));
        content.addView(radioGroup);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button negative = new Button(context, null, android.R.attr.borderlessButtonStyle);
        negative.setId(R.id.btn_negative);
        // With no negative text the button is still added but hidden, so only the positive action
        // is offered.
        if (negativeText == null)
            negative.setVisibility(View.GONE);
        else {
            negative.setText(negativeText);
            negative.setOnClickListener(v -> onNegativeClick(v));
        }
        buttons.addView(negative);

        Button positive = new Button(context, null, android.R.attr.borderlessButtonStyle);
        positive.setId(R.id.btn_positive);
        positive.setText(positiveText);
        positive.setOnClickListener(v -> onPositiveClick(v));
        buttons.addView(positive);

        content.addView(buttons);

        setContentView(content);

        super.attachTo(dialog, manager);

        setTitle(titleText);
    }

    private void onPositiveClick(View v) {

        if (listener != null)
            listener.onResult(true, selectedFrequency);

        // The listener runs before dismiss, so it still sees the dialog as open.
        dismiss();
    }

    private void onNegativeClick(View v) {

        if (listener != null)
            listener.onResult(false, selectedFrequency);

        dismiss();
    }

    private void onOptionChecked(RadioGroup group, int checkedId)
    {
        View option = group.findViewById(checkedId);

        // The tag is the option's frequency code; for example, checking the weekly option reads
        // tag 5.
        if (option != null && option.getTag() instanceof Integer)
            selectedFrequency = (Integer) option.getTag();
    }

    public void setListener(RecurrenceChoiceListener l) {
        listener = l;
    }
}
