/*
 * Recolors the switch's thumb and track each time its checked state is set, so the tint follows
 * the state without callers doing anything. setChecked passes the new state to applyColors, which
 * picks a color pair and multiplies it into both drawables.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Switch;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;

public class XwColorSwitch extends Switch {

    public XwColorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When checked, the thumb gets the accent color, or a fixed color when SessionManager reports
     * the brand checked below. When unchecked, the thumb gets a light gray. The track is mid gray
     * in both cases.
     */
    public final void applyColors(Context context, boolean tintOn) {

        int colorOn;
        int colorOff;

        if (tintOn) {

            colorOn = context.getResources().getColor(R.color.colorAccent);

            if (SessionManager.isBrand("vodafone")) {
                colorOn = Color.parseColor("#1B8298");
            }

            colorOff = Color.argb(255, 128, 128, 128);

        } else {

            colorOn = Color.argb(255, 236, 236, 236);
            colorOff = Color.argb(255, 128, 128, 128);
        }

        try {

            if (getThumbDrawable() != null) {
                getThumbDrawable().setColorFilter(colorOn, PorterDuff.Mode.MULTIPLY);
            }

            if (getTrackDrawable() != null) {
                getTrackDrawable().setColorFilter(colorOff, PorterDuff.Mode.MULTIPLY);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setChecked(boolean checked) {

        super.setChecked(checked);
        applyColors(getContext(), checked);
    }
}
