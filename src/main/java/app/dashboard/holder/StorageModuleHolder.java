/*
 * Fills a dashboard storage card with used capacity, an object count and a usage ring. loadContent
 * starts a CloudSyncManager search for the card's module key when online. storageListener receives
 * the StorageQuota and writes to the inherited labels and progress view, but only while the
 * holder's item uid matches the view tag.
 */
package app.dashboard.holder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.melrolix.directbox.R;

import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.module.dashboard.ModuleAdapter;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.Locale;

public class StorageModuleHolder extends DashboardItemHolder
{

    /**
     * Original pixel size of the count label. A value of 0 means it has not been captured yet; it
     * is captured on the first callback.
     */
    private float info2BaseTextSize;

    public StorageModuleHolder(View itemView, ModuleAdapter.ModuleItemListener moduleListener) {
        super(itemView, moduleListener);
    }

    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean isOnline) {
        if(isOnline)
        {
            CloudSyncManager manager = new CloudSyncManager(context);
            manager.setListener(storageListener);
            manager.startSearch(true, item.getModule().getKey());
        }
    }

    public final CloudListener storageListener = new CloudEventAdapter() {
        @Override
        public void onStateChanged(CloudSyncManager.StorageQuota data, boolean isLocal)
        {
            if(item != null && item.getUid().equals(itemView.getTag()))
            {
                info1Label.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblDashboardStorageCapacityUsedF), data.getUsedSpaceText(context.getResources()), data.getDiskSpaceText(context.getResources())));
                // The full count is written first; the overlap check below may replace it with a
                // shortened form.
                info2Label.setText(String.valueOf(data.getObjectCount()));

                // getUsagePercent is a fraction, so 0.25 shows as '25%' and fills a quarter of the
                // ring.
                progressView.setTitle(String.format(Locale.getDefault(), "%.0f%%", 100 * data.getUsagePercent()));
                progressView.setMainProgressAnimated(data.getUsagePercent());

                // When the ring overlaps the count label, the count is shortened, e.g. 12345
                // becomes "12k+", and the text is shrunk to 90%. The size is taken from the
                // label's original size, so repeated callbacks do not shrink it further.
                if(info2BaseTextSize == 0)
                {
                    info2BaseTextSize = info2Label.getTextSize();
                }
                if(progressView.getLeft() < info2Label.getRight())
                {
                    // Here the cut-off is 999 rather than 9999: 1500 becomes '1k+' while 999 stays
                    // in full.
                    String objectCount = data.getObjectCount() > 999 ? data.getObjectCount() / 1000 + "k+" : String.valueOf(data.getObjectCount());
                    info2Label.setText(objectCount);
                    info2Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, info2BaseTextSize * 0.9f);
                }
                else
                {
                    // Without overlap the label returns to its original size and keeps the full
                    // count set above.
                    info2Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, info2BaseTextSize);
                }
            }
        }
    };
}
