/*
 * A foreground-colour text span whose only constructor is protected, so only code in this package
 * can create it.
 */
package de.almelor.project.android.xworks.view.richtext.spans;

import android.text.style.ForegroundColorSpan;

public final class MkForegroundColorSpan extends ForegroundColorSpan {
	
	//--------------------------------------------------------------------------
	//
	//	Methods
	//
	//--------------------------------------------------------------------------
	

	//--------------------------------------
	//	Constructor
	//--------------------------------------
	
	protected MkForegroundColorSpan() {
		// Colour int 0, which as ARGB is fully transparent.
		super(0);
	}

	
}
