package de.almelor.project.android.xworks.view.richtext.spans;

import android.text.style.StyleSpan;

/**
 * Final with a protected constructor, so only classes in this package can create instances.
 */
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
		// Passes style 0, which is Typeface.NORMAL, to StyleSpan.
		super(0);
	}

	
}
