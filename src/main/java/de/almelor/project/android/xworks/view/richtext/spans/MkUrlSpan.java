/*
 * A final URL span, constructible only within this package, that holds a null URL.
 */
package de.almelor.project.android.xworks.view.richtext.spans;

import android.text.style.URLSpan;

public final class MkUrlSpan extends URLSpan {
	
	//--------------------------------------------------------------------------
	//
	//	Methods
	//
	//--------------------------------------------------------------------------
	

	//--------------------------------------
	//	Constructor
	//--------------------------------------
	
	protected MkUrlSpan() {
		// The cast selects URLSpan's String constructor rather than its Parcel one.
		super((String) null);
	}

	
}
