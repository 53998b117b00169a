/*
 * An italic StyleSpan that cannot be subclassed and can only be constructed from within this
 * package, because its sole constructor is protected.
 */
package de.almelor.project.android.xworks.view.richtext.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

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
		// Passes Typeface.ITALIC to StyleSpan.
		super(Typeface.ITALIC);
	}

	
}
