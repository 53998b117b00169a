/*
 * Shows text in which one substring is an accent-colored, tappable span that calls back into the
 * caller. setClickableSubstring builds the spans and installs LinkMovementMethod so taps are
 * delivered to them.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

public class XwInteractiveTextView extends AppCompatTextView {

    public interface ClickCallback {
        void onClicked();
    }

    public XwInteractiveTextView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public XwInteractiveTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClickableSubstring(String text, String clickableText, boolean underline, ClickCallback clickCallback) {

        SpannableString spannableString = new SpannableString(text);

        // Only the first occurrence is linked, and clickableText must occur in text, since an
        // index of -1 would make setSpan reject the range. Example: text "Read the terms" with
        // clickableText "terms" gives the range 9 to 14.
        int match = text.indexOf(clickableText);

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(@NonNull View widget) {

                clickCallback.onClicked();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // The underline follows the caller's flag, unlike the default ClickableSpan, which
                // always underlines.
                ds.setUnderlineText(underline);
            }
        };

        spannableString.setSpan(clickableSpan, match, clickableText.length() + match, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ResourcesCompat.getColor(getContext().getResources(), R.color.colorAccent, getContext().getTheme()));
        spannableString.setSpan(foregroundColorSpan, match, clickableText.length() + match, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(spannableString);
        setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the selection color a tap would otherwise show.
        setHighlightColor(Color.TRANSPARENT);
    }
}
