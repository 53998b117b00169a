/*
 * Abstract base for a network operation that is itself both the JSON listener and the result
 * listener of ApiRequest2, so a subclass must override whichever callback its requests deliver,
 * because both defaults throw. It holds the caller's Context and an optional BaseDialogFragment.
 * It lazily builds a NetworkChecker and a thread pool, and it keeps a Handler on the main looper
 * for posting results back to the UI thread. Background work goes through submitTask on that pool,
 * which is rebuilt if it has been shut down. The timestamp is only stored here, for callers to set
 * and read.
 */
package api.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import api.request.ApiRequest2.JsonListener;
import api.request.ApiRequest2.ResultListener;

import app.core.NetworkChecker;
import app.ui2.BaseDialogFragment;

public abstract class ApiOperation implements JsonListener, ResultListener {

    public final Context context;
    public final BaseDialogFragment config;

    /**
     * Created on first call to getHttpClient and reused after that; direct readers of this field
     * may see null before then.
     */
    public NetworkChecker httpClient;
    public final Handler mainHandler;
    public ExecutorService executor;
    public long timestamp;

    public ApiOperation(Context context) {
        this(context, null);
    }

    public ApiOperation(Context context, BaseDialogFragment config) {

        // Bound to the main looper explicitly, so the handler posts to the UI thread even when the
        // operation is built on a background thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.config = config;
    }

    @Override
    public void onResult(int tag, String url, ApiCallback response) {
        // Default throws, so any subclass that receives result callbacks must override this; the
        // message names the concrete subclass.
        throw new UnsupportedOperationException("operationDidFail(int, String, XwApiError) is not implemented in " + this.getClass().getName());
    }

    @Override
    public void onResponse(int tag, String url, JSONObject jobj) {
        throw new UnsupportedOperationException("operationDidSucceed(int, String, JSONObject) is not implemented in " + this.getClass().getName());
    }

    /**
     * Lazy creation without synchronization, so concurrent first calls from several threads can
     * each build a NetworkChecker.
     */
    public NetworkChecker getHttpClient() {
        if (this.httpClient == null) {
            this.httpClient = new NetworkChecker(this.context);
        }
        return this.httpClient;
    }

    public Context getContext() {
        return this.context;
    }

    public ExecutorService getExecutor() {
        // A shut-down executor is replaced rather than reused, because submitting to it would be
        // rejected.
        if (this.executor == null || this.executor.isShutdown()) {
            // With a SynchronousQueue no task waits in a queue: each submit is handed to an idle
            // thread or a new one is started, up to Integer.MAX_VALUE. Core size is processors
            // minus one, at least 1 (8 cores give 7, 1 core gives 1). Extra threads die after 60
            // idle seconds.
            this.executor = new ThreadPoolExecutor(
                    Math.max(Runtime.getRuntime().availableProcessors() - 1, 1),
                    Integer.MAX_VALUE, // Maximum number of threads
                    60L,               // Keep alive time for idle threads
                    TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>() // Queue for passing tasks
            );
        }
        return executor;
    }

    public BaseDialogFragment getConfig() {
        return config;
    }

    //========================================================================================================
    //==                                             ACCESSOR                                              ==
    //========================================================================================================

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Future submitTask(Callable task) {
        try {
            // Returns the Future so callers can wait for the result or cancel the task.
            return getExecutor().submit(task);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed submission, such as a RejectedExecutionException, is printed and reported
            // as null, so callers must null-check the returned Future.
            return null;
        }
    }
}
