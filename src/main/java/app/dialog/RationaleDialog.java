/*
 * Confirm dialog with accept and decline labels whose layout adds a privacy label that is turned
 * into a clickable link. attachTo runs the ConfirmDialog binding first, then turns the whole label
 * text into one underlined span and rebinds the negative button.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

import app.ui2.BaseDialogFragment;

public class RationaleDialog extends ConfirmDialog {
    public RationaleDialog(Context context, String title, String message) {
        super(context, title,
                message,
                context.getResources().getString(R.string.lblAccept),
                context.getResources().getString(R.string.lblDecline)
        );
        setContentView(R.layout.dialog_confirm_rationale);
    }

    @Override
    public void attachTo(BaseDialog dialog, BaseDialogFragment fragment) {
        super.attachTo(dialog, fragment);

        TextView lbl_privacy = dialog.findViewById(R.id.lbl_privacy);
        if(lbl_privacy != null) {
            // The label's layout text becomes the link text. The span runs from 0 to its length,
            // so a tap anywhere on the label triggers it.
            String link = lbl_privacy.getText().toString();
            SpannableString spannable = new SpannableString(link);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Only a listener that implements PrivacyConfirmListener gets the link
                    // callback, and only then is the dialog dismissed; with any other listener the
                    // tap does nothing.
                    if(listener instanceof PrivacyConfirmListener) {
                        ((PrivacyConfirmListener) listener).onPrivacyLinkClick();
                        dismiss();
                    }
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    textPaint.setUnderlineText(true);
                    textPaint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.colorTextPrimary, context.getTheme()));
                }
            };

            spannable.setSpan(clickableSpan, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            lbl_privacy.setText(spannable);
            lbl_privacy.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight hides the tap highlight that LinkMovementMethod would
            // otherwise draw.
            lbl_privacy.setHighlightColor(Color.TRANSPARENT);
        }

        /* Fetch and bind negative button, initialize click handler */
        Button btnNeg = dialog.findViewById(R.id.btn_negative);
        if (btnNeg != null) {
            // The negative button reports false to the listener and dismisses, replacing any click
            // handler set on it earlier.
            btnNeg.setText(negativeLabel);
            btnNeg.setOnClickListener(this::onPositiveClick);
        }

    }
    public final void onPositiveClick(View view) {
        if(listener != null) {
            listener.onResult(false);
        }
        dismiss();
    }

    public interface PrivacyConfirmListener extends ConfirmDialog.ConfirmListener {
        void onPrivacyLinkClick();
    }
}
