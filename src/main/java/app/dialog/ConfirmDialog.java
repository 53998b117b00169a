/*
 * Shows a confirmation prompt with a title, a message and one or two buttons. The constructor
 * stores the texts and sets the layout. attachTo then writes the texts into the views and wires
 * the buttons. Either button reports its choice once to the ConfirmListener as a boolean and then
 * dismisses the dialog.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolix.directbox.R;

import app.ui2.BaseDialogFragment;

@SuppressWarnings("unused")
public class ConfirmDialog extends BaseDialog {
	public final String title, message, positiveLabel, negativeLabel;

	public ConfirmListener listener;
	public ConfirmDialog(Context context, String title, String message, String positiveLabel, String negativeLabel) {
		super(context);
		setContentView(R.layout.dialog_confirm_default);

		this.title = title;
		this.message = message;
		this.positiveLabel = positiveLabel;
		this.negativeLabel = negativeLabel;
	}

	@Override
	public void attachTo(final BaseDialog dialog, final BaseDialogFragment dialogFragment) {
		super.attachTo(dialog, dialogFragment);

		setTitle(title);

		TextView btnLogin = dialog.findViewById(R.id.lbl_message);
		if(btnLogin != null) btnLogin.setText(message);

		Button btnPositive = dialog.findViewById(R.id.btn_positive);
		if(btnPositive != null) {
			btnPositive.setText(positiveLabel);
			btnPositive.setOnClickListener(this::onPositiveClick);
		}

		Button btnNegative = dialog.findViewById(R.id.btn_negative);
		if(btnNegative != null) {
			// A null negativeLabel hides the button with GONE and attaches no click handler,
			// leaving the positive button as the only choice.
			if(negativeLabel == null) {
				btnNegative.setVisibility(View.GONE);
			} else {
				btnNegative.setText(negativeLabel);
				btnNegative.setOnClickListener(this::onNegativeClick);
			}
		}
	}

	public interface ConfirmListener {
		void onResult(boolean positive);
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is told before dismiss, so it runs while the dialog is still showing. With no
	 * listener set, the click only closes the dialog.
	 */
	private void onPositiveClick(View v) {
		if(listener != null) listener.onResult(true);
		this.dismiss();
	}

	private void onNegativeClick(View v) {
		if(listener != null) listener.onResult(false);
		this.dismiss();
	}
}
