package de.almelor.project.android.xworks.view.richtext.spans;

import android.text.style.StyleSpan;

/**
 * Final with a protected constructor, so only classes in this package can create instances.
 */
public final class MkStyleItalicSpan extends StyleSpan {
	
	//--------------------------------------------------------------------------
	//
	//	Methods
	//
	//--------------------------------------------------------------------------
	

	//--------------------------------------
	//	Constructor
	//--------------------------------------
	
	protected MkStyleItalicSpan() {
		// Passes style 0, which is Typeface.NORMAL, to StyleSpan.
		super(0);
	}

	
}
