package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * An action that shows a url in another app. Subclasses build the intent from the url; the maps
 * action also names the package that the caller binds the intent to.
 */
public abstract class BaseIntentAction {

	public final String url;

	public BaseIntentAction(String url) {
		this.url = url;
	}

	/**
	 * Called by the user of the action, who then starts the returned intent.
	 */
	public abstract Intent createIntent(Context context);

	/**
	 * A view intent for the uri, started by the caller.
	 */
	public Intent buildIntent(Uri uri) {
		// No package or component is set, so the system picks the app unless the caller binds one.
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * The package an intent of this action is bound to; null leaves the choice to the system.
	 */
	public String getMapsPackage(Context context) {
		// The default is null. Only an action that binds to a package overrides it.
		return null;
	}
}
