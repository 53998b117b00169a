/*
 * Turns each URL found in a string into a tappable, accent-colored link that opens through an
 * ACTION_VIEW intent. setTextWithHyperlink scans the text with a regex and attaches a click span
 * and a color span to each match. It then installs LinkMovementMethod so taps reach those spans.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

import com.melrolix.directbox.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XwHyperlinkTextView extends AppCompatTextView {

    public XwHyperlinkTextView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public XwHyperlinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public final void initView() {}

    public void setTextWithHyperlink(@NonNull String text) {

        SpannableString spannableString = new SpannableString(text);

        // Matches http, https, ftp or telnet, ignoring case, followed by slashes or backslashes
        // and a run of URL characters. Each match becomes one link, and text with no match is
        // shown plain.
        Pattern hyperlinkPattern = Pattern.compile("((https?|ftp|telnet):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = hyperlinkPattern.matcher(text);

        while (matcher.find()) {

            int matchStart = matcher.start(0);
            int matchEnd = matcher.end(0);

            // Each span captures its own url, so every link opens the address it covers.
            String url = text.substring(matchStart, matchEnd);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(@NonNull View widget) {

                    try {

                        // The URL scheme is lowercased before opening. Failures such as no app
                        // to handle the intent are only logged, so a tap never crashes the view.
                        widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme()));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Removes the default underline; the color comes from the separate
                    // ForegroundColorSpan.
                    ds.setUnderlineText(false);
                }
            };

            // Exclusive bounds keep text inserted later at either edge of a link out of its span.
            spannableString.setSpan(clickableSpan, matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorAccent, getContext().getTheme()));
            spannableString.setSpan(foregroundColorSpan, matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(spannableString);
        setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod routes taps to each ClickableSpan, and the transparent highlight
        // hides the selection color a tap would show.
        setHighlightColor(Color.TRANSPARENT);
    }

}
