/*
 * Creates a DefaultScheduler from five providers: get() reads executor, backends, event store,
 * synchronizer and guard in that order, casts each, and hands them to newInstance, which calls the
 * constructor. Nothing is cached, so every get() yields a new scheduler and reads each provider
 * again.
 */
package app.scheduling;

import d0.x_2;
import e0.d_2;
import u7.a_2;
import x.e_2;
import y.b_2;

import java.util.concurrent.Executor;

/**
 * Factory for {@link DefaultScheduler}.
 */
public final class SchedulerFactory implements b_2 {

    public final a_2 executorProvider;

    public final a_2 backendsProvider;

    public final a_2 eventStoreProvider;

    public final a_2 synchronizerProvider;

    public final a_2 guardProvider;

    public SchedulerFactory(final a_2 executorProvider, final a_2 backendsProvider,
                            final a_2 eventStoreProvider, final a_2 synchronizerProvider,
                            final a_2 guardProvider) {
        this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.synchronizerProvider = synchronizerProvider;
        this.guardProvider = guardProvider;
    }

    @Override
    public DefaultScheduler get() {
        // A provider that returns the wrong type shows up as a ClassCastException here, not when
        // the factory is built.
        return newInstance((Executor) this.executorProvider.get(), (e_2) this.backendsProvider.get(),
                (x_2) this.eventStoreProvider.get(), (d_2) this.synchronizerProvider.get(),
                (f0.b_2) this.guardProvider.get());
    }

    public static SchedulerFactory create(final a_2 executorProvider,
                                          final a_2 backendsProvider, final a_2 eventStoreProvider,
                                          final a_2 synchronizerProvider, final a_2 guardProvider) {
        return new SchedulerFactory(executorProvider, backendsProvider, eventStoreProvider, synchronizerProvider,
                guardProvider);
    }

    /**
     * Lets callers that already hold the five values build a scheduler without providers; the
     * argument order matches DefaultScheduler's constructor.
     */
    public static DefaultScheduler newInstance(final Executor executor,
                                               final e_2 backends, final x_2 eventStore,
                                               final d_2 synchronizer, final f0.b_2 guard) {
        return new DefaultScheduler(executor, backends, eventStore, synchronizer, guard);
    }
}
