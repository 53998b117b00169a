/*
 * Builds the calendar module's summary in the background from the cached module row, whose label
 * holds the summary JSON, and passes it to CalendarController.notifySummary on the main thread.
 */
package app.calendar.events;

import android.os.AsyncTask;

import app.calendar.events.CalendarController.EventSummary;
import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ModuleSummaryLoadTask extends AsyncTask<Void, Void, EventSummary> {
    public final WeakReference<CalendarController> controller;
    public final boolean notify;

    public ModuleSummaryLoadTask(CalendarController controller, boolean notify) {
        this.controller = new WeakReference<>(controller);
        this.notify = notify;
    }

    /**
     * Gives null when the controller is gone, no user is signed in, or no module row exists for
     * the module id and user; an empty summary when the label is null, empty or not valid JSON;
     * otherwise the summary from EventSummary.fromJson.
     */
    public EventSummary loadSummary(Void... voids) {
        XwUser user = SessionManager.getCurrentUser();
        ModuleTable table = new ModuleTable();
        CalendarController controller = this.controller.get();
        if (controller == null || user == null) {
            return null;
        }
        // loadModule sets this id before starting the task, so the task sees the module just
        // requested.
        String moduleId = controller.getModuleId();
        long userId = user.getId();
        XwModule module = table.findModule(SessionManager.getWritableDatabase(), moduleId, userId);
        if (module == null) {
            return null;
        }
        try {
            return module.getLabel() == null || module.getLabel().isEmpty() ? EventSummary.empty(controller.getContext()) : EventSummary.fromJson(controller.getContext(), new JSONObject(module.getLabel()));
        } catch (Exception e) {
            e.printStackTrace();
            return EventSummary.empty(controller.getContext());
        }
    }

    public void deliverSummary(EventSummary summary) {
        super.onPostExecute(summary);
        CalendarController controller = this.controller.get();
        if (controller != null) {
            // A null summary is still forwarded, so onSummaryLoaded must accept null.
            controller.notifySummary(summary, this.notify);
        }
    }

    @Override
    public EventSummary doInBackground(Void... voids) {
        return loadSummary(voids);
    }

    @Override
    public void onPostExecute(EventSummary summary) {
        deliverSummary(summary);
    }
}
