package app.modules;

import android.view.View;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;

import app.ui2.AccountListener;

/**
 * Implemented by the hosting context; ModuleGridFragment forwards module clicks and refresh
 * requests to it.
 */
public interface ModuleGridListener extends AccountListener {
  /** Is called when a new module was selected by the user. */
  void openModule(XwModule module, XwModuleArgs args, View sharedView);

  /** Is called when a refresh of the list of modules was requested. */
  void onRefreshRequested();
}
