package app.scheduling;

import t.j_2;
import transport.o_2;

/**
 * Schedules an event of a transport context and reports the outcome to a callback.
 */
public interface Scheduler {

    /**
     * The outcome goes to callback. DefaultScheduler passes null on success and the exception on
     * failure.
     */
    void schedule(o_2 context, w.i event, j_2 callback);
}
