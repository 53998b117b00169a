/*
 * Builds an event store on each get() by reading the context, synchronizer, schema and config from
 * their providers and casting each to the type provideEventStore expects. provideEventStore
 * delegates to EventStoreModule.createEventStore, which constructs a new store on every call, and
 * passes the result with a message through d_2.c.
 */
package app.scheduling;

import android.content.Context;

import d0.x_2;
import u7.a_2;
import y.b_2;
import y.d_2;

/**
 * Factory for the {@link x_2} created by {@link EventStoreModule}.
 */
public final class EventStoreFactory implements b_2 {

    public final a_2 contextProvider;

    public final a_2 synchronizerProvider;

    public final a_2 schemaProvider;

    public final a_2 configProvider;

    public EventStoreFactory(final a_2 contextProvider,
                             final a_2 synchronizerProvider, final a_2 schemaProvider,
                             final a_2 configProvider) {
        this.contextProvider = contextProvider;
        this.synchronizerProvider = synchronizerProvider;
        this.schemaProvider = schemaProvider;
        this.configProvider = configProvider;
    }

    @Override
    public x_2 get() {
        // The casts follow the constructor's provider order. A provider that yields another type
        // fails here with a ClassCastException, not at construction.
        return provideEventStore((Context) this.contextProvider.get(), (e0.d_2) this.synchronizerProvider.get(),
                (d0.f_2) this.schemaProvider.get(), (g0.a_2) this.configProvider.get());
    }

    /**
     * Static entry point equivalent to the constructor, with the same argument order.
     */
    public static EventStoreFactory create(final a_2 contextProvider,
                                           final a_2 synchronizerProvider,
                                           final a_2 schemaProvider, final a_2 configProvider) {
        return new EventStoreFactory(contextProvider, synchronizerProvider, schemaProvider, configProvider);
    }

    public static x_2 provideEventStore(final Context context,
                                        final e0.d_2 synchronizer, final d0.f_2 schemaCreator,
                                        final g0.a_2 config) {
        return (x_2) d_2.c(
                EventStoreModule.createEventStore(context, synchronizer, schemaCreator, config),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
