package app.auth2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Publishes the quick accesses of the signed-in user's module menu, a new mail (-4) and a document
 * scan (-3), as launcher shortcuts. The menu decides which of them the user gets; each shortcut
 * opens the main activity with the xworks link that its deep-link handling routes to that module.
 * Launcher shortcuts exist from API 25 on, which is why MainActivityBase runs this task only there.
 */
@RequiresApi(Build.VERSION_CODES.N_MR1)
public class StartupTask implements Callable<Void> {

    /**
     * Held weakly, so a pending task does not keep a finished activity alive.
     */
    public final WeakReference<Activity> activityRef;

    public StartupTask(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public Void call() {
        Activity activity = activityRef.get();
        XwUser user = SessionManager.getCurrentUser();
        // Without a live activity or a signed-in user nothing is published, and the shortcuts
        // already on the launcher stay as they are.
        if (activity == null || user == null) {
            return null;
        }

        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        // Without a shortcut service nothing is published.
        if (shortcutManager == null) {
            return null;
        }

        List<ShortcutInfo> shortcuts = new ArrayList<>();
        // Only the rows with ids -4 and -3 become shortcuts; every other menu row is skipped. The
        // label is the module's own name.
        List modules = new ModuleTable().buildMenuModules(activity, SessionManager.getReadableDatabase(), user.getId(), true, false, false);
        for (Object entry : modules) {
            XwModule module = (XwModule) entry;
            if (module.getId() == -4L) {
                // Fixed shortcut ids, so publishing again replaces these shortcuts instead of
                // adding copies.
                shortcuts.add(createShortcut(activity, "mailbox_compose", "xworks://app/mailbox/compose", module.getName(), R.drawable.ic_module_new));
            } else if (module.getId() == -3L) {
                shortcuts.add(createShortcut(activity, "cloud_scan", "xworks://app/cloud/scan", module.getName(), R.drawable.ic_module_scan));
            }
        }

        // Replaces the shortcuts of the previous user, so an account switch leaves none behind that
        // the new user may not use.
        shortcutManager.setDynamicShortcuts(shortcuts);
        return null;
    }

    public static ShortcutInfo createShortcut(Activity activity, String id, String link, String label, int iconRes) {
        // The intent targets the class of the activity that ran the task, with the link as its
        // data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), activity, activity.getClass());

        return new ShortcutInfo.Builder(activity, id)
                .setShortLabel(label)
                .setIcon(Icon.createWithResource(activity, iconRes))
                .setIntent(intent)
                .build();
    }
}
