/*
 * A save-choice dialog with a title, a radio group and up to two buttons. The constructor stores
 * the texts and sets the layout. attachTo, called with the dialog and its managing fragment, then
 * wires up the radio group and the buttons. Checking a radio option updates selectedOption, and
 * the positive button reports that value to the SaveChoiceListener before the dialog is dismissed.
 */
package app.calendar.detail;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.melrolix.directbox.R;

import app.dialog.BaseDialog;
import app.ui2.BaseDialogFragment;

public class EditSaveDialog extends BaseDialog {

    private final String titleText;
    private final String positiveText;
    private final String negativeText;

    public interface SaveChoiceListener
    {
        void onResult(boolean positive, int selected);
    }

    /**
     * Starts at 2, the same value option_1 maps to, so pressing the positive button without
     * touching the radio group reports 2.
     */
    private int selectedOption;

    private EditSaveDialog.SaveChoiceListener listener;

    public EditSaveDialog(Context ctx, String title, String positive, String negative)
    {
        super(ctx);

        setContentView(R.layout.fragment_calendar_edit_dialog_save);

        this.titleText = title;
        this.positiveText = positive;
        this.negativeText = negative;
        this.selectedOption = 2;
    }

    @Override
    public void attachTo(BaseDialog dialog, BaseDialogFragment manager) {

        super.attachTo(dialog, manager);

        // The title is applied here rather than in the constructor, after the base attachTo has
        // run.
        setTitle(titleText);

        // Views are looked up on the dialog passed in; any missing one is skipped rather than
        // causing a failure.
        RadioGroup radioGroup = dialog.findViewById(R.id.radio_group);

        if (radioGroup != null) {

            radioGroup.setOnCheckedChangeListener(((group, checkedId) -> onOptionChecked(group, checkedId)));
        }

        Button button = dialog.findViewById(R.id.btn_positive);

        if (button != null) {

            button.setText(positiveText);
            button.setOnClickListener(v -> onPositiveClick(v));
        }

        button = dialog.findViewById(R.id.btn_negative);

        if (button!=null) {

            // A null negative text hides the negative button entirely.
            if (negativeText == null)
                button.setVisibility(View.GONE);

            else {

                button.setText(negativeText);
                button.setOnClickListener(v -> {
                    onNegativeClick(v);
                });
            }
        }
    }

    private void onPositiveClick(View v) {

        // Without a listener the choice is lost, but the dialog is still dismissed.
        if (listener!=null)
            listener.onResult(true, selectedOption);

        dismiss();
    }

    private void onNegativeClick(View v) {

        // The negative result always carries 0 as the selection.
        if (listener!=null)
            listener.onResult(false, 0);

        dismiss();
    }

    private void onOptionChecked(RadioGroup group, int checkId)
    {
        // The mapping does not follow radio order: option_1 gives 2, option_2 gives 3 and option_3
        // gives 1. Any other id keeps the previous value.
        if (checkId == R.id.option_1)
            selectedOption = 2;

        else if (checkId == R.id.option_2)
            selectedOption = 3;

        else if (checkId == R.id.option_3)
            selectedOption = 1;
    }

    /**
     * Must be set before a button is pressed, since the listener is only read at click time.
     */
    public void setListener(SaveChoiceListener l) {
        listener = l;
    }
}
