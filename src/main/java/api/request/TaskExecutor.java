/*
 * Lazily creates one process-wide TaskExecutor whose thread pool runs the blocking mode of
 * NetworkRequest. submit and shutdown both go through getExecutor, which builds a new pool when
 * none exists or the previous one was shut down.
 */
package api.request;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    public static TaskExecutor instance;
    public ExecutorService executor;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            int cores = Runtime.getRuntime().availableProcessors();
            int corePoolSize = Math.max(cores - 1, 1);
            // There is one core thread fewer than the processor count, with a minimum of one, so 4
            // cores give 3. The SynchronousQueue holds no tasks, so a submit with no idle thread
            // starts a new one without an upper bound. Idle extra threads exit after 60 seconds.
            executor = new ThreadPoolExecutor(
                    corePoolSize,
                    Integer.MAX_VALUE,
                    60L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<>()
            );
        }
        return executor;
    }

    public final Future submit(Callable task) {
        return getExecutor().submit(task);
    }

    public void shutdown() {
        getExecutor().shutdown();
    }
}
