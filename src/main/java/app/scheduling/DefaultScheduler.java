/*
 * Schedules an event by handing the work to the executor. The worker looks up a backend by the
 * context's b() key, transforms the event with it and stores the result through the guard. The
 * callback receives null on success or the exception that describes the failure, and schedule
 * itself returns before any of this runs.
 */
package app.scheduling;

import d0.x_2;
import e0.d_2;
import f0.b_2;
import t.j_2;
import transport.o_2;
import transport.t_2;
import x.e_2;
import x.m_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Default scheduler implementation that hands events to their registered transport backend.
 */
public class DefaultScheduler implements Scheduler {

    public static final Logger logger = Logger.getLogger(t_2.class.getName());

    public final Executor executor;

    public final e_2 backends;

    public final x_2 eventStore;

    public final d_2 synchronizer;

    public final b_2 guard;

    public DefaultScheduler(final Executor executor, final e_2 backends,
                            final x_2 eventStore, final d_2 synchronizer,
                            final b_2 guard) {
        this.executor = executor;
        this.backends = backends;
        this.eventStore = eventStore;
        this.synchronizer = synchronizer;
        this.guard = guard;
    }

    @Override
    public void schedule(final o_2 context, final w.i event,
                         final j_2 callback) {
        this.executor.execute(() -> doSchedule(context, callback, event));
    }


    /**
     * Runs synchronizer.S before eventStore.a for the same context, and returns null only so it
     * fits the value-returning lambda passed to guard.l.
     */
    public final Object persistEvent(final o_2 context, final w.i transformedEvent) {
        this.synchronizer.S(context, transformedEvent);
        this.eventStore.a(context, 1);

        return null;
    }

    public final void doSchedule(final o_2 context, final j_2 callback,
                                 final w.i event) {
        try {
            m_2 backend = this.backends.get(context.b());
            // An unknown backend is logged and reported to the callback instead of thrown, and
            // nothing is stored.
            if (backend == null) {
                String message = String.format("Transport backend '%s' is not registered", context.b());
                logger.warning(message);
                callback.a(new IllegalArgumentException(message));

                return;
            }

            w.i transformedEvent = backend.b(event);
            this.guard.l(() -> persistEvent(context, transformedEvent));
            callback.a(null);
        } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            callback.a(e);
        }
    }
}
