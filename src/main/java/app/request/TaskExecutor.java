/*
 * Runs CallableTask jobs on a shared thread pool and delivers their outcome on the main thread.
 * execute attaches the callback and the main handler to the task, then hands runTask to the pool.
 * runTask calls the task and posts either the result or the exception's message to onComplete.
 */
package app.request;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    public static TaskExecutor instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ExecutorService executor;

    /**
     * Lazily creates one shared instance; synchronized so that concurrent first calls do not
     * create two.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }

        return instance;
    }

    public void execute(CallableTask task, TaskCallback callback) {
        task.attach(callback, mainHandler);
        obtainExecutor().execute(() -> runTask(task, callback));
    }

    public final ExecutorService obtainExecutor() {
        if (executor == null || executor.isShutdown()) {
            // Keeps one processor free for the main thread, with at least one core thread. For
            // example, 8 processors give 7 core threads.
            int cores = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);

            // A SynchronousQueue holds no waiting tasks, so a submission with no idle thread
            // starts a new one, up to Integer.MAX_VALUE threads. Threads beyond the core count
            // stop after 60 seconds idle.
            executor = new ThreadPoolExecutor(
                    cores,
                    Integer.MAX_VALUE,
                    60L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<>()
            );
        }

        return executor;
    }

    /**
     * Runs on a pool thread. Each task ends in exactly one onComplete on the main thread, whether
     * call() returns or throws an Exception.
     */
    public final void runTask(CallableTask task, TaskCallback callback) {
        try {
            Object result = task.call();
            mainHandler.post(() -> notifySuccess(callback, task, result));
        } catch (Exception exception) {
            exception.printStackTrace();
            mainHandler.post(() -> notifyError(callback, task, exception));
        }
    }

    public static void notifySuccess(TaskCallback callback, CallableTask task, Object result) {
        callback.onComplete(task, result, null);
    }

    public static void notifyError(TaskCallback callback, CallableTask task, Exception exception) {
        // The callback receives only the message, such as a server error code from HttpRequest,
        // and never the exception object.
        callback.onComplete(task, null, exception.getMessage());
    }

    public interface TaskCallback {
        void onProgress(CallableTask task, Object result);
        void onComplete(CallableTask task, Object result, String error);
    }
}
