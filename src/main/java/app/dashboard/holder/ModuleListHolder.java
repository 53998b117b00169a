package app.dashboard.holder;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolix.directbox.R;

import api.request.TaskExecutor;
import app.module.dashboard.ModuleAdapter;
import app.modules2.ModuleIconLoader;
import app.modules2.ModuleListLoader;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Dashboard card listing the user's modules, as the module grid shows them. Each row is tagged
 * with its module, so a tap opens that module through the base class.
 */
public class ModuleListHolder extends DashboardItemHolder
{

    public ModuleListHolder(View itemView, ModuleAdapter.ModuleItemListener moduleListener) {
        super(itemView, moduleListener);
    }

    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean load) {
        // With load false, the rows of the last load stay as they are.
        if (!load) {
            return;
        }
        // The uid is captured now, because the holder may be rebound before the modules arrive.
        final String uid = item.getUid();
        final Future<List<XwModule>> modulesLoader = TaskExecutor.getInstance().submit(new ModuleListLoader(context, true, false, true));

        // Future.get blocks, so the wait happens on its own thread and the rows are built on the
        // main thread.
        new Thread(() -> {
            try {
                // An interrupted or failed load is only logged. The card keeps whatever rows it
                // had.
                List<XwModule> modules = modulesLoader.get();
                // Posting to the main looper moves the view work off the waiting thread.
                new Handler(Looper.getMainLooper()).post(() -> showModules(uid, modules));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public final void showModules(String uid, List<XwModule> modules) {
        // Skips results for an item this holder is no longer bound to.
        if (item == null || !item.getUid().equals(uid) || !uid.equals(itemView.getTag()) || !(cardContent instanceof LinearLayout)) {
            return;
        }
        LinearLayout root = (LinearLayout) cardContent;
        // Old rows are removed first, so repeated loads do not stack rows.
        root.removeAllViews();

        for (XwModule module : modules) {
            // Inflated against root for its layout params but not attached. The row is added below
            // with full width.
            View row = LayoutInflater.from(context).inflate(R.layout.list_item_module, root, false);
            ((TextView) row.findViewById(R.id.lbl_title)).setText(module.getName());
            // Icons load on the shared thread pool, in parallel rather than one after another.
            new ModuleIconLoader(module, context, (ImageView) row.findViewById(R.id.icon_view), false)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The module tag makes the base onClick open this module instead of the card's item.
            row.setTag(module);
            row.setOnClickListener(this);
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
