package app.sync;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.util.List;

/**
 * Empty listener, nur Callbacks die noetig sind ueberschreiben
 */
public abstract class BaseTaskListener implements MessageListCallbacks
{
    /**
	 * List loaded callback
	 * 
	 * @param messages 	list
	 * @param manual 	indicates whether this action was manually fired or not
	 * @param error		message
	 */
	@Override
	public void onListLoaded(List<XwTask> messages, boolean manual, String error) {
	}

    /**
     * Status of an action changed
     *
     * @param message
     * @param manual
     */
    @Override
    public void onStatusChanged(boolean message, String manual) {
    }

    /**
     * Items refreshed
     *
     * @param messages
     * @param manual
     * @param error
     */
    @Override
    public void onListRefreshed(List<XwTask> messages, boolean manual, String error) {
    }

    /**
     * Selection changed
     *
     * @param module
     * @param manual
     */
    @Override
    public void onSelectionChanged(TaskController.TaskSummary module, boolean manual) {
    }

    /**
     * Item removed from list
     *
     * @param error the error-result code
     */
    @Override
    public void onItemRemoved(String error) {
    }

    /**
     * Error callback
     *
     * @param message
     */
    @Override
    public void onError(String message) {
    }
}
