/*
 * Intent action that parses its stored URL into a Uri and passes it to the base class's
 * buildIntent.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlIntentAction extends BaseIntentAction {

	public UrlIntentAction(String url) {
		super(url);
	}

	@Override
	public Intent createIntent(Context context) {
		Uri uri = Uri.parse(url);
		return buildIntent(uri);
	}
}
