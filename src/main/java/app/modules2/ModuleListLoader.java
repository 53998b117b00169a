/*
 * Reads the current user's menu modules from the readable database through ModuleTable. It returns
 * an empty list when the weakly held context has been collected.
 */
package app.modules2;

import android.content.Context;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ModuleListLoader implements Callable<List<XwModule>> {

    /**
     * Kontext (schwache Referenz)
     */
    public final WeakReference<Context> contextRef;

    /**
     * Nicht sichtbare Module einbeziehen
     */
    public final boolean includeHidden;

    /**
     * Nur sichtbare Module einbeziehen
     */
    public final boolean onlyVisible;

    /**
     * Nach Anzeigereihenfolge sortieren
     */
    public final boolean sortByOrder;


    /**
     * Konstruktor
     */
    public ModuleListLoader(Context    context,
                            boolean includeHidden,
                            boolean onlyVisible,
                            boolean sortByOrder) {
        contextRef = new WeakReference<>(context);
        this.includeHidden = includeHidden;
        this.onlyVisible = onlyVisible;
        this.sortByOrder = sortByOrder;
    }


    @Override
    public List<XwModule> call() {
        // With no logged-in user the id 0 is passed to the query.
        long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        Context context = contextRef.get();

        // The context is held weakly, so it may be gone by the time the task runs.
        if (context == null) {
            return new ArrayList<>();
        }

        // The three flags are passed through unchanged, in the order includeHidden, onlyVisible,
        // sortByOrder.
        return (new ModuleTable()).buildMenuModules(context,
                                                    SessionManager.getReadableDatabase(),
                                                    userId,
                                                    includeHidden,
                                                    onlyVisible,
                                                    sortByOrder);
    }
}
