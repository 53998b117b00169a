/*
 * Intent action that parses its stored URL into a Uri, builds the intent through the base class,
 * and reports a fixed maps package name.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MapsIntentAction extends BaseIntentAction {

	public MapsIntentAction(String url) {
		super(url);
	}

	@Override
	public Intent createIntent(Context context) {
		Uri uri = Uri.parse(url);
		return buildIntent(uri);
	}

	@Override
	public String getMapsPackage(Context context) {
		return "com.google.android.apps.maps";
	}
}
