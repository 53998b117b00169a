/*
 * An absolute font-size text span whose only constructor is protected, so instances can only be
 * created from this package.
 */
package de.almelor.project.android.xworks.view.richtext.spans;

import android.text.style.AbsoluteSizeSpan;

public final class MkFontSizeSpan extends AbsoluteSizeSpan {
	
	//--------------------------------------------------------------------------
	//
	//	Methods
	//
	//--------------------------------------------------------------------------
	

	//--------------------------------------
	//	Constructor
	//--------------------------------------
	
	protected MkFontSizeSpan() {
		// Size 0, in the pixel unit that AbsoluteSizeSpan(int) uses.
		super(0);
	}

	
}
