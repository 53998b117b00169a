/*
 * Sets a text view's line height from its text appearance. d runs once after construction, and
 * setTextAppearance reapplies a for each new appearance; both act only when b returns true. At
 * construction, f first checks whether the view's own attributes or default style give a line
 * height. Only when none is found does c look up the textAppearance resource, and a then reads a
 * line height from it and applies it when the value is at least 0.
 */
package ui.textview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import b1.c_2;

import j0.b_2;
import j0.l_2;

public class MaterialTextView extends AppCompatTextView {

	public MaterialTextView(Context context, AttributeSet attributeSet) {
		// Falls back to the platform textViewStyle as the default style attribute.
		this(context, attributeSet, android.R.attr.textViewStyle);
	}

	public MaterialTextView(Context context, AttributeSet attributeSet,
			int defStyleAttr) {
		super(j1.a_2.c(context, attributeSet, defStyleAttr, 0), attributeSet,
			defStyleAttr);
		// Runs after super, so getContext() in d returns the context passed to the superclass; the
		// default style resource is 0.
		d(attributeSet, defStyleAttr, 0);
	}

	// Takes the line height from the text appearance unless the view sets one itself.
	public final void d(AttributeSet attributeSet, int defStyleAttr,
			int defStyleRess) {
		Context context = getContext();
		if (b(context)) {
			Resources.Theme theme = context.getTheme();
			if (!f(context, theme, attributeSet, defStyleAttr, defStyleRess)) {
				int textApperanceId = c(theme, attributeSet, defStyleAttr,
						defStyleRess);
				if (textApperanceId != -1) {
					a(theme, textApperanceId);
				}
			}
		}
	}
	
	public final void a(Resources.Theme theme,
			int textApperanceId) {
		TypedArray textAppearanceAttributes = theme.obtainStyledAttributes(textApperanceId,
				l_2.MaterialTextAppearance);
		
	    int ap = e(getContext(), textAppearanceAttributes, 
	    		l_2.MaterialTextAppearance_android_lineHeight, l_2.MaterialTextAppearance_lineHeight);
	    // Recycled once the value is read, before setLineHeight.
	    textAppearanceAttributes.recycle();
	    if (ap >= 0) {
	    	setLineHeight(ap);
	    }
	}

	// Returns the first dimension found among the given attributes, or -1.
	public static int e(Context context,
			TypedArray attributes, int... resourceIds) {
		int resourceId = -1;
		// Stops at the first non-negative value, so earlier ids win: if the android line height
		// gives -1 and the second id gives a value, the second is returned; an empty id list
		// returns -1.
		for (int i = 0; i < resourceIds.length && resourceId < 0; i++) {
			resourceId = c_2.d(context, attributes, resourceIds[i], -1);
		}
		
		return resourceId; 
	}

	public static boolean f(Context context, Resources.Theme theme,
			AttributeSet attributeSet, int defStyleAttr, int defStyleRess) {
		TypedArray textViewAttributes = theme.obtainStyledAttributes(attributeSet, 
				l_2.MaterialTextView, defStyleAttr, defStyleRess);
		
	    int ap = e(context, textViewAttributes,   
	    		l_2.MaterialTextView_android_lineHeight, l_2.MaterialTextView_lineHeight);
	    
	    textViewAttributes.recycle();
		
		return ap != -1;
	}

	public static int c(Resources.Theme theme,
			AttributeSet attributeSet, int defStyleAttr, int defStyleRess) {
		TypedArray atr = theme.obtainStyledAttributes(attributeSet, l_2.MaterialTextView, defStyleAttr, defStyleRess);
		// Gives -1 when no textAppearance is set, and d then applies nothing.
		int textAppearanceId = atr.getResourceId(l_2.MaterialTextView_android_textAppearance, -1);
		atr.recycle();
		return textAppearanceId;
	}

	@Override
	public void setTextAppearance(Context context, int resId) {
		// Unlike d, this path does not consult f, so a line height from the new appearance
		// replaces one set on the view.
		super.setTextAppearance(context, resId);
		if (b(context)) {
			a(context.getTheme(), resId);
		}
	}

	public static boolean b(Context context) {
		return b1.b_2.b(context, b_2.textAppearanceLineHeightEnabled, true);
	}
}
