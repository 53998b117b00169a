/*
 * Lets the user choose a whole number from 0 to 990 on a SeekBar. A label shows the value and unit
 * and follows the thumb, and releasing the thumb snaps the value to a multiple of 10. The positive
 * button sends the bar's value to the SliderListener, and the negative button sends back the
 * starting value flagged as cancelled.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrolix.directbox.R;

import java.util.Locale;

import app.ui2.BaseDialogFragment;

@SuppressWarnings("unused")
public class SliderDialog extends BaseDialog {
	public final String title, unit;
	public final int initialValue;

	public SliderListener listener;
	public SliderDialog(Context context, String title, String unit, int value) {
		super(context);
		setContentView(R.layout.dialog_slider_default);

		this.title = title;
		// A null unit becomes "", so the label reads "30 " rather than "30 null".
		this.unit = unit != null ? unit : "";
		this.initialValue = value;
	}

	@Override
	public void attachTo(final BaseDialog dialog, final BaseDialogFragment dialogFragment) {
		super.attachTo(dialog, dialogFragment);

		setTitle(title);

		TextView lblValue = dialog.findViewById(R.id.lbl_value);
		if(lblValue != null) lblValue.setText(String.format(Locale.getDefault(), "%d %s", initialValue, unit));

		SeekBar seekBar = dialog.findViewById(R.id.seek_bar);
		if(seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(lblValue != null) lblValue.setText(String.format(Locale.getDefault(), "%d %s", progress, unit));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Snap to the nearest multiple of 10
					int current = seekBar.getProgress();
					// Remainders 1 to 4 round down and 5 to 9 round up, so 43 becomes 40 and 45
					// becomes 50. The max of 990 is itself a multiple of 10, so rounding up never
					// passes it. When the value changes, setProgress fires onProgressChanged,
					// which refreshes the label.
					int remainder = current % 10;
					if(remainder != 0) {
						if(remainder < 5) current-= remainder;
						else current+= (10 - remainder);
					}
					seekBar.setProgress(current);
				}
			});

			// setMin exists only from Android O on; on older versions the bar's minimum stays at
			// its default of 0.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				seekBar.setMin(0);
			}

			// The max is set before the initial progress because the bar clamps progress to its
			// current max.
			seekBar.setMax(990);
			seekBar.setProgress(initialValue);
		}

		Button btnPositive = dialog.findViewById(R.id.btn_positive);
		if(btnPositive != null) {
			btnPositive.setEnabled(true);
			btnPositive.setOnClickListener(v -> onSubmitClick(seekBar, v));
		}

		Button btnNegative = dialog.findViewById(R.id.btn_negative);
		if(btnNegative != null) {
			btnNegative.setOnClickListener(this::onConfirmClick);
		}
	}

	public interface SliderListener {
		void onValue(int value, boolean cancelled);
	}

	public void setListener(SliderListener listener) {
		this.listener = listener;
	}

	private void onConfirmClick(View v) {
		if(listener != null) listener.onValue(initialValue, true);
		this.dismiss();
	}

	public final void onSubmitClick(SeekBar seekBar, View v) {
		// 200 is used only when the layout has no seek bar.
		int value = 200;
		if(seekBar != null) value = seekBar.getProgress();
		if(listener != null) listener.onValue(value, false);
		this.dismiss();
	}
}
