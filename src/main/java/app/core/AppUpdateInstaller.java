package app.core;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.melrolix.directbox.R;

/**
 * Takes the user to the store page of this app, where the newer version that the server's client
 * version check asks for is installed (the deprecated-client snackbar of the main screen and the
 * obsolete-client warning screen).
 */
public class AppUpdateInstaller {

	/** the store page of an app, followed by its package name, as the settings share it **/
	public static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * Only used for the package name. The activity is started from the context given to install.
	 */
	public final Context context;

	public AppUpdateInstaller(Context context) {
		this.context = context;
	}

	/**
	 * Opens the store page of the installed package from the given context. A failure to start it,
	 * such as no app handling the link, is reported as a toast.
	 */
	public void install(Context context) {
		try {
			// The link is STORE_URL with this app's package name appended.
			Intent intent = new UrlIntentAction(STORE_URL + this.context.getPackageName()).createIntent(context);
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
		}
	}
}
