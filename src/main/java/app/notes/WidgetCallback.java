package app.notes;

/**
 * Callback for the outcome of the JSON submit and remove tasks.
 */
public interface WidgetCallback {
	/**
	 * Notifies a given listener that a JSON process request has finished.
	 */
	void onJsonSubmitted();
	
	/**
	 * Notifies a given listener that a JSON remove request has finished.
	 */
	void onJsonRemoved();
}
