/*
 * A confirmation dialog that can switch in place to a progress state and then to a result state.
 * attachTo fills the title, message and buttons as a plain confirmation would. A caller can then
 * call showIndeterminate when work starts, updateProgress while it runs and showResult when it
 * ends, passing the same dialog each time so the views can be found. resultTag carries a
 * caller-chosen marker from showResult to the next button click, letting the listener tell which
 * stage was confirmed.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolix.directbox.R;

import app.ui2.BaseDialogFragment;

@SuppressWarnings("unused")
public class ConfirmProgressDialog extends BaseDialog {
	public final String title, message, positiveLabel, negativeLabel;

	public ConfirmProgressListener listener;
	public ConfirmProgressDialog(Context context, String title, String message, String positiveLabel, String negativeLabel) {
		super(context);
		setContentView(R.layout.dialog_confirm_progress);

		this.title = title;
		this.message = message;
		this.positiveLabel = positiveLabel;
		this.negativeLabel = negativeLabel;
	}

	@Override
	public void attachTo(final BaseDialog dialog, final BaseDialogFragment dialogFragment) {
		super.attachTo(dialog, dialogFragment);

		// A tap outside the dialog cannot cancel it, so it closes through its buttons or other
		// dismissal paths.
		dialog.setCanceledOnTouchOutside(false);

		TextView lblTitle = dialog.findViewById(R.id.lbl_title);
		if(lblTitle != null) lblTitle.setText(title);

		TextView lblMessage = dialog.findViewById(R.id.lbl_message);
		if(lblMessage != null) lblMessage.setText(message);

		Button btnPositive = dialog.findViewById(R.id.btn_positive);
		if(btnPositive != null) {
			btnPositive.setText(positiveLabel);
			btnPositive.setOnClickListener(this::onPositiveClick);
		}

		Button btnNegative = dialog.findViewById(R.id.btn_negative);
		if(btnNegative != null) {
			if(negativeLabel == null) {
				btnNegative.setVisibility(View.GONE);
			} else {
				btnNegative.setText(negativeLabel);
				btnNegative.setOnClickListener(this::onNegativeClick);
			}
		}
	}

	public interface ConfirmProgressListener {
		void onResult(boolean positive, String resultTag);
	}

	public void setListener(ConfirmProgressListener listener) {
		this.listener = listener;
	}

	private void onPositiveClick(View v) {
		// The tag is taken and cleared before the listener runs, so the listener sees the tag from
		// the last showResult. The dialog closes only if the button is still visible and no new
		// tag was set once the listener returns. A listener that calls showIndeterminate, which
		// hides this button, or showResult with a non-null tag keeps the dialog open for the next
		// stage.
		String tmpResultTag = resultTag;
		resultTag = null;
		if(listener != null) listener.onResult(true, tmpResultTag);
		if(v.getVisibility() == View.VISIBLE && resultTag == null) this.dismiss();
	}

	private void onNegativeClick(View v) {
		// Unlike the positive path, this always dismisses after handing over and clearing the
		// pending tag.
		String tmpResultTag = resultTag;
		resultTag = null;
		if(listener != null) listener.onResult(false, tmpResultTag);
		this.dismiss();
	}

	public ProgressBar progressBar;
	/**
	 * Views are made INVISIBLE rather than GONE, so they keep their space in the layout. The
	 * negative button is touched only when it has a label, because otherwise attachTo already made
	 * it GONE. The bar is reset to 0 and set indeterminate, and its reference is kept for
	 * updateProgress.
	 */
	public void showIndeterminate(BaseDialog dialog) {
		setTitle(title);

		TextView lblTitle = dialog.findViewById(R.id.lbl_title);
		if(lblTitle != null) lblTitle.setVisibility(View.INVISIBLE);

		TextView lblMessage = dialog.findViewById(R.id.lbl_message);
		if(lblMessage != null) lblMessage.setVisibility(View.INVISIBLE);

		Button btnPositive = dialog.findViewById(R.id.btn_positive);
		if(btnPositive != null) btnPositive.setVisibility(View.INVISIBLE);

		Button btnNegative = dialog.findViewById(R.id.btn_negative);
		if(btnNegative != null && negativeLabel != null) {
			btnNegative.setVisibility(View.INVISIBLE);
		}

		progressBar = dialog.findViewById(R.id.progress);
		if(progressBar != null) {
			progressBar.setProgress(0);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null or empty newTitle keeps the current dialog title. A null or "" resultTitle collapses
	 * the title label with GONE. The message, the positive button and a labelled negative button
	 * are shown again, and the progress bar is hidden.
	 */
	public void showResult(BaseDialog dialog, String newTitle, String resultTitle, String resultMessage, String resultTag) {
		if(newTitle != null && !newTitle.isEmpty()) {
			setTitle(newTitle);
		}
		this.resultTag = resultTag;

		TextView lblTitle = dialog.findViewById(R.id.lbl_title);
		if(lblTitle != null) {
			int vis = View.VISIBLE;
			if(resultTitle == null || resultTitle.isEmpty()) vis = View.GONE;

			lblTitle.setVisibility(vis);
			lblTitle.setText(resultTitle);
		}

		TextView lblMessage = dialog.findViewById(R.id.lbl_message);
		if(lblMessage != null) {
			lblMessage.setVisibility(View.VISIBLE);
			lblMessage.setText(resultMessage);
		}

		Button btnPositive = dialog.findViewById(R.id.btn_positive);
		if(btnPositive != null) {
			btnPositive.setVisibility(View.VISIBLE);
		}

		Button btnNegative = dialog.findViewById(R.id.btn_negative);
		if(btnNegative != null && negativeLabel != null) {
			btnNegative.setVisibility(View.VISIBLE);
		}

		progressBar = dialog.findViewById(R.id.progress);
		if(progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Has an effect only after showIndeterminate or showResult has looked up progressBar. The
	 * first call switches the bar from indeterminate to determinate, and on Android N and later
	 * the change is animated.
	 */
	public void updateProgress(int progress) {
		if(progressBar != null) {
			progressBar.setIndeterminate(false);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				progressBar.setProgress(progress, true);
			} else {
				progressBar.setProgress(progress);
			}
		}
	}

	/**
	 * A null message hides the label with INVISIBLE, keeping its space. Any other value, including
	 * "", shows it.
	 */
	public void setMessage(BaseDialog dialog, String message) {
		TextView lblMessage = dialog.findViewById(R.id.lbl_message);
		if(lblMessage != null) {
			lblMessage.setText(message);
			lblMessage.setVisibility(message == null ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Set by showResult and consumed by the next button click; null means no result is pending.
	 */
	public String resultTag;
}
