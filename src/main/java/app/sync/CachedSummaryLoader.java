/*
 * Loads the cached task summary on a background thread and hands it to the controller on the main
 * thread. doInBackground looks up the module row stored under the controller's calendar uid for
 * the current user and parses its label as JSON with TaskSummary.fromJson. onPostExecute forwards
 * the result through notifySummaryLoaded, which reaches the listener as onSelectionChanged. The
 * controller is held weakly, so a controller that has been collected in the meantime simply gets
 * no callback.
 */
package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Asynchroner Lader der Modul-Zusammenfassung
 */
public class CachedSummaryLoader extends AsyncTask<Void, Void, TaskController.TaskSummary> {

    public final WeakReference<TaskController> controllerRef;
    /**
     * Passed on as the manual flag of the listener callback.
     */
    public final boolean notifyUi;

    public CachedSummaryLoader(TaskController controller, boolean notify)
    {
        controllerRef = new WeakReference<TaskController>(controller);
        notifyUi = notify;

    }

	/**
	 * Modul im Hintergrund-Thread laden
	 * @param arg0
	 * @return
	 */

	@Override
	public TaskController.TaskSummary doInBackground(Void ... arg0)
	{
		XwUser user = SessionManager.getCurrentUser();

        ModuleTable moduleTable = new ModuleTable();
        // The controller and its calendar uid are read when the task runs, so the uid must already
        // be set when the task is started.
        TaskController controller = controllerRef.get();

        if (controller != null && user != null) {
        	
        	XwModule module = moduleTable.findModule(
        											 SessionManager.getWritableDatabase(), 
        											 controller.getCalendarUid(), 
        											 user.getId());
        	
        	// No cached module: null is delivered, so the listener receives a null summary rather
        	// than an empty one.
        	if (module == null) return null;
        	
        	try 
            {
        		JSONObject json = new JSONObject(module.getLabel());
        	    return TaskController.TaskSummary.fromJson(controller.getContext(), json);
			} catch (Exception e) {e.printStackTrace();}
        	
            // Reached when the label is not valid JSON or parsing throws, so a cache entry that
            // exists but cannot be read gives zero counts instead of null.
            return TaskController.TaskSummary.createEmpty(controller.getContext());
        }

		// Reached when the controller was collected or nobody is logged in; the null result is
		// still passed on in onPostExecute.
		return null;
	}

	/**
	 * Modul zurückgeben
	 * @param module
	 */

	 @Override
	public void onPostExecute(TaskController.TaskSummary module)
	{
		super.onPostExecute(module);
        TaskController controller = controllerRef.get();

        if (controller != null) {
            controller.notifySummaryLoaded(module, this.notifyUi);
        }
	}
}
