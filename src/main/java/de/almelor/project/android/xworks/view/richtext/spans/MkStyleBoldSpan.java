/*
 * A bold StyleSpan that cannot be subclassed and can only be constructed from within this package,
 * because its sole constructor is protected.
 */
package de.almelor.project.android.xworks.view.richtext.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public final class MkStyleBoldSpan extends StyleSpan {
	
	//--------------------------------------------------------------------------
	//
	//	Methods
	//
	//--------------------------------------------------------------------------
	

	//--------------------------------------
	//	Constructor
	//--------------------------------------
	
	protected MkStyleBoldSpan() {
		// Passes Typeface.BOLD to StyleSpan.
		super(Typeface.BOLD);
	}

	
}
