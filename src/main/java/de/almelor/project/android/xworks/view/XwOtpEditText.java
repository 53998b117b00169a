package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Input field of the one-time password on the multi-factor sign-in screen; the screen reads its
 * text, clears it and listens to its changes and editor actions like those of any edit text.
 */
public class XwOtpEditText extends AppCompatEditText {

    public XwOtpEditText(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument form; without it the view cannot be declared in
     * XML.
     */
    public XwOtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XwOtpEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
