/*
 * Fills a dashboard mailbox card with storage use, unread and total message counts, then asks the
 * app's mailbox home-screen widgets to refresh. loadContent starts a MessageCacheManager search
 * for the card's module key when online. The mailboxListener field receives the resulting
 * StorageStats and writes to the inherited labels and progress ring. It acts only while the
 * holder's item uid still matches the view tag.
 */
package app.dashboard.holder;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.messages.sync.MessageCacheManager;
import app.messages.sync.MessageListener;
import app.messages.sync.CacheListenerAdapter;
import app.module.dashboard.ModuleAdapter;
import de.almelor.project.android.xworks.app.widget.XwAppWidgetMailboxProvider;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.Locale;

public class MailboxModuleHolder extends DashboardItemHolder
{

    public MailboxModuleHolder(View itemView, ModuleAdapter.ModuleItemListener moduleListener) {
        super(itemView, moduleListener);
    }

    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean isOnline) {
        // Nothing is requested offline; each online call creates a new manager that reports to
        // this holder's listener.
        if(isOnline)
        {
            MessageCacheManager manager = new MessageCacheManager(context);
            manager.setListener(mailboxListener);
            manager.search(true, item.getModule().getKey());
        }
    }

    public final MessageListener mailboxListener = new CacheListenerAdapter() {
        @Override
        public void onSelectionChanged(MessageCacheManager.StorageStats data, boolean isLocal)
        {
            if(item != null && item.getUid().equals(itemView.getTag()))
            {
                info1Label.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblDashboardStorageCapacityUsedF), data.formatUsedSpace(context.getResources()), data.formatDiskSpace(context.getResources())));
                // getUsedPercent is a fraction: 0.42 becomes 42 and prints as '42%' with no
                // decimals. The same fraction drives the ring.
                progressView.setTitle(String.format(Locale.getDefault(), "%.0f%%", 100 * data.getUsedPercent()));
                progressView.setMainProgressAnimated(data.getUsedPercent());

                // Counts above 9999 are cut to whole thousands with a 'k+' suffix, so 12345 / 1000
                // = 12 gives '12k+', while 9999 is shown in full. The total count below uses the
                // same rule.
                String msgCount = data.getUnreadMessageCount() > 9999 ? data.getUnreadMessageCount() / 1000 + "k+" : String.valueOf(data.getUnreadMessageCount());
                info2Label.setText(msgCount);
                String totalCount = data.getMessageCount() > 9999 ? data.getMessageCount() / 1000 + "k+" : String.valueOf(data.getMessageCount());
                msgCount = String.format(Locale.getDefault(), context.getResources().getString(R.string.lblDashboardMailboxTotalMessagesF), totalCount);
                SpannableString text = new SpannableString(msgCount);
                // The total count inside the sentence is enlarged by a third. The span starts
                // where the count's text first occurs in the formatted sentence.
                int index = msgCount.indexOf(totalCount);
                text.setSpan(new RelativeSizeSpan(1.33f), index, index + totalCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                info3Label.setText(text);

                // If the ring starts left of the total-count label's right edge, the two overlap,
                // so the ring is centred vertically with a bias of 0.5. The bias is not reset when
                // they do not overlap.
                if(progressView.getLeft() < info3Label.getRight())
                {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)progressView.getLayoutParams();
                    params.verticalBias = 0.5f;
                    progressView.setLayoutParams(params);
                }

                // Trigger widget update
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        // From API 31 on, every placed mailbox widget id is collected and an
                        // update broadcast limited to the app's package is sent with those ids and
                        // ARG_FETCH_REMOTE set to false. Any failure is printed and ignored, so
                        // the card update above stays in place.
                        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, XwAppWidgetMailboxProvider.class));

                        Intent updateIntent = new Intent();
                        updateIntent.setPackage(SessionManager.getAppPackageName());
                        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        updateIntent.putExtra("ARG_FETCH_REMOTE", false);
                        context.sendBroadcast(updateIntent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
