/*
 * Base for background jobs. TaskExecutor attaches a callback and a main-thread handler, then runs
 * call() on a worker, and postResult lets call() send progress updates through that handler to the
 * callback.
 */
package app.request;

import android.os.Handler;

import java.util.concurrent.Callable;

public abstract class CallableTask implements Callable {

    public final String name;
    public TaskExecutor.TaskCallback callback;
    public Handler handler;

    public CallableTask(String name) {
        this.name = name;
    }

    @Override
    public abstract Object call();

    public final void deliver(Object result) {
        callback.onProgress(this, result);
    }

    public final void postResult(Object result) {
        // Before attach runs the handler is null, so progress posted that early is dropped.
        if (handler == null) {
            return;
        }
        handler.post(() -> deliver(result));
    }

    public final void attach(TaskExecutor.TaskCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }
}
