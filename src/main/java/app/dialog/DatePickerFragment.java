/*
 * Wraps a DatePickerDialog in a DialogFragment. The constructor copies year, month and day out of
 * the given Calendar, and onCreateDialog opens the picker on that date with the app's picker
 * theme. The chosen date is forwarded to the DateSetListener together with the title, so one
 * listener can tell several pickers apart.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.melrolix.directbox.R;

import java.util.Calendar;

@SuppressWarnings("unused")
public class DatePickerFragment
		extends
			DialogFragment
		implements
			DatePickerDialog.OnDateSetListener {
	public final Context context;
	public final DateSetListener listener;
	public final String title;
	public final int year, month, day;

	public interface DateSetListener {
		void onDateSelected(DatePicker view, String title, int year, int month, int dayOfMonth);
	}

	public DatePickerFragment(Context context, DateSetListener listener, String title, Calendar calendar){
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, with January as 0, which is the form DatePickerDialog
		// takes and returns, so no conversion is needed here or in onDateSet.
		this.month = calendar.get(Calendar.MONTH);
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new DatePickerDialog(context, R.style.XwTheme_PickerDialog_Overlay, this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// The listener is called without a null check, so the constructor must be given one.
		listener.onDateSelected(view, title, year, month, dayOfMonth);
	}
}
