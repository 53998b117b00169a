/*
 * Base for background loads run on an executor. It holds the page's Callbacks and a Handler on the
 * main looper, and subclasses post start, end and progress calls through that handler so they
 * reach views on the UI thread.
 */
package app.files.preview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.util.concurrent.Callable;

public abstract class LoadTask implements Callable {

    public interface Callbacks {

        void onLoadStart();

        void onLoadEnd();

        void onProgress(int progress);

        Context getContext();

        XwCloudFile getFile();
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Callbacks callbacks;

    public LoadTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public Handler getHandler() {
        return handler;
    }
}
