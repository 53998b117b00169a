package app.sync;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.util.List;

/**
 * Callback contract for receiving task results back in the UI layer.
 */
public interface MessageListCallbacks {

    /**
     * Called when a task has been updated or the update failed.
     *
     * @param task      the affected task
     * @param errorMsg  error details when the operation did not succeed
     */
    void onTaskUpdated(XwTask task, String errorMsg);

    /**
     * Called when a task list has been loaded.
     *
     * @param tasks    the loaded task list
     * @param hasMore  whether more tasks are available
     * @param errorMsg error details when loading failed
     */
    void onListLoaded(List<XwTask> tasks, boolean hasMore, String errorMsg);

    /**
     * Called when an item has been removed.
     *
     * @param pathToFile identifier of the removed item
     */
    void onItemRemoved(String pathToFile);

    /**
     * Called when a task list has been refreshed.
     *
     * @param tasks    the refreshed task list
     * @param hasMore  whether more tasks are available
     * @param errorMsg error details when the refresh failed
     */
    void onListRefreshed(List<XwTask> tasks, boolean hasMore, String errorMsg);

    /**
     * Called when the selection of a task changes.
     *
     * @param selectedTask the task whose selection changed
     * @param isSelected   whether the task is selected
     */
    void onSelectionChanged(TaskController.TaskSummary selectedTask, boolean isSelected);

    /**
     * Called to report a busy/idle state.
     *
     * @param isLoading whether an operation is in progress
     * @param message   accompanying status text
     */
    void onStatusChanged(boolean isLoading, String message);

    /**
     * Called when an error occurs.
     *
     * @param errorMsg the error description
     */
    void onError(String errorMsg);
}
