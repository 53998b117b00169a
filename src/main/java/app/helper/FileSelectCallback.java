package app.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the list a helper has gathered (picked files, media buckets or items, recipients). The
 * helper sets the list and then runs the callback, on the main thread unless
 * shouldPostToMainThread says otherwise.
 */
public abstract class FileSelectCallback<T> implements Runnable {

    /**
     * Starts empty, so run() before setItems hands onLoaded an empty list.
     */
    public List<T> items = new ArrayList<>();

    public void setItems(List<T> items) {
        // Replaces the reference; a null passed here reaches onLoaded.
        this.items = items;
    }

    public boolean shouldPostToMainThread() {
        return true;
    }

    @Override
    public void run() {
        onLoaded(items);
    }

    public abstract void onLoaded(List<T> items);
}
