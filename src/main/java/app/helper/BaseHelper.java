package app.helper;

import android.content.Context;

/**
 * Base of the helpers that load or pick files and contacts for a screen; keeps the context they
 * work with.
 */
public abstract class BaseHelper {

    public final Context context;

    /**
     * The context is held as passed for the helper's whole lifetime.
     */
    public BaseHelper(Context context) {
        this.context = context;
    }
}
