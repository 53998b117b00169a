package core;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.auth2.SessionManager;
import app.database.XworksDatabase;

/**
 * The application of an app built on this framework: the app sets {@link #activityClass} to its
 * main screen before onCreate, and onCreate starts what every screen uses.
 */
public class BaseApplication extends SessionManager
{
    /** the main screen of the app, started by the start activity, the widget and the notifications */
    public static Class activityClass;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The database is opened before any screen or worker runs.
        XworksDatabase.obtainInstance(this);

        // The manifest is not merged with the libraries' ones, so WorkManager's own start-up
        // provider is absent and the workers need it set up here.
        if (!WorkManager.isInitialized())
        {
            // WorkManager.initialize throws when WorkManager is already set up, so it runs only
            // behind this check.
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }
}
