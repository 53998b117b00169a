/*
 * Asks the user for a one-line or multi-line string. attachTo fills the text field with the
 * initial text, puts the caret at the end and shows the keyboard. The OK button stays enabled only
 * while the trimmed text is non-empty, unless empty input is allowed, and any slash typed or
 * pasted is stripped. OK and the Enter key hand the trimmed text to the TextListener with
 * cancelled false, while Cancel hands back the unchanged initial text with cancelled true.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import app.ui2.BaseDialogFragment;

@SuppressWarnings("unused")
public class EditTextDialog extends BaseDialog {
	public final String title, initialText, hint;
	public final boolean allowEmpty, multiline;

	public TextListener listener;
	public EditTextDialog(Context context, String initialText, String hint) {
		this(context, initialText, hint, false);
	}

	@SuppressWarnings("SameParameterValue")
	public EditTextDialog(Context context, String initialText, String hint, boolean allowEmpty) {
		this(context, context.getResources().getString(R.string.STR_Filename), initialText, hint, allowEmpty, false);
	}

	public EditTextDialog(Context context, String title, String initialText, String hint, boolean allowEmpty, boolean multiline) {
		super(context);
		setContentView(R.layout.dialog_edit_text_default);

		// A null title or initial text becomes "", so the later trim and setText calls never see
		// null; hint may stay null.
		this.title = title != null ? title : "";
		this.initialText = initialText != null ? initialText : "";
		this.hint = hint;
		this.allowEmpty = allowEmpty;
		this.multiline = multiline;
	}

	@Override
	public void attachTo(final BaseDialog dialog, final BaseDialogFragment dialogFragment) {
		super.attachTo(dialog, dialogFragment);

		setTitle(title);

		TextInputLayout textField = dialog.findViewById(R.id.tfd_1);
		if(textField != null && textField.getEditText() != null) {
			textField.setHint(hint);

			textField.getEditText().setMinLines(1);

			if(multiline) {
				// Multi-line input grows up to 10 visible lines before it scrolls.
				textField.getEditText().setMaxLines(10);
				textField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				textField.getEditText().setMaxLines(1);
				// Plain text class with the no-suggestions flag.
				textField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}


			textField.getEditText().setText(initialText);
			// Places the caret after the last character, so typing appends to the initial text.
			textField.getEditText().setSelection(textField.getEditText().getText().toString().length());

			// Focus and the soft keyboard are requested 50 ms later, posted on the field, rather
			// than during attachTo itself.
			textField.postDelayed(() -> focusInput(textField), 50);
		}

		Button okButton = dialog.findViewById(R.id.btn_positive);
		if(okButton != null) {
			// The starting state uses the same rule as afterTextChanged. For example, an initial
			// text of "  " with allowEmpty false starts with OK disabled.
			okButton.setEnabled(allowEmpty || !initialText.trim().isEmpty());
			okButton.setOnClickListener(v -> onPositiveClick(textField, v));
		}

		// setFilters replaces the field's whole filter array, so this slash filter is the only one
		// left.
		textField.getEditText().setFilters(new InputFilter[] { inputFilter });
		textField.getEditText().addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(okButton == null) return;

				if(s != null) {
					String str = s.toString().trim();
					okButton.setEnabled(!str.isEmpty() || allowEmpty);
				} else {
					okButton.setEnabled(false);
				}
			}
		});

		textField.setOnKeyListener((v, keyCode, event) -> onKey(textField, v, keyCode, event));

		Button cancelButton = dialog.findViewById(R.id.btn_negative);
		if(cancelButton != null) {
			cancelButton.setOnClickListener(v -> onNegativeClick(v));
		}
	}

	public final void focusInput(TextInputLayout textField) {
		textField.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(textField, 0);
	}

	public final void onPositiveClick(TextInputLayout textField, View v) {
		String text = textField.getEditText().getText().toString().trim();
		if(listener != null) listener.onResult(text, false);
		this.dismiss();
	}

	/**
	 * Enter on key down submits the same trimmed text as OK and returns true to consume the key.
	 * Other keys, and the key-up event, pass through with false.
	 */
	public final boolean onKey(TextInputLayout textField, View v, int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(keyCode == KeyEvent.KEYCODE_ENTER) {
				String text = textField.getEditText().getText().toString().trim();
				if(listener != null) listener.onResult(text, false);
				this.dismiss();
				return true;
			}

		}
		return false;
	}

	private void onNegativeClick(View v) {
		// Cancel reports the original initial text, not what was typed.
		if(listener != null) listener.onResult(initialText, true);
		this.dismiss();
	}

	// Removes slashes from the entered text
	public static CharSequence filterSlashes(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Under the InputFilter contract, returning null keeps the incoming text unchanged, while
		// a returned string is inserted in its place. For example, pasting "a/b/c" inserts "abc".
		if(source == null) return null;

		String input = source.toString();
		if(input.contains("/")) {
			return input.replaceAll("/", "");
		}

		return null;
	}

	public final InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> filterSlashes(source, start, end, dest, dstart, dend);

	public interface TextListener {
		void onResult(String text, boolean cancelled);
	}

	public void setListener(TextListener listener) {
		this.listener = listener;
	}
}
