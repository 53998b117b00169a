package app.scheduling;

import android.content.Context;

import d0.x_2;

/**
 * Creates the {@link x_2} instance; the last parameter is not used.
 */
public abstract class EventStoreModule {

    /**
     * Every call constructs a new d0.d_2.
     */
    public static x_2 createEventStore(final Context context, final e0.d_2 synchronizer,
            final d0.f_2 schemaCreator, final g0.a_2 config) {
        return new d0.d_2(context, synchronizer, schemaCreator);
    }
}
