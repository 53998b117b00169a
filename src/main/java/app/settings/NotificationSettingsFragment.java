/*
 * Toggling a row writes "1" or "0" into the user's preferences, then rebuilds the whole topic set
 * and sends it once a push token arrives. The subscription client is created lazily with the
 * fragment's callback, so every result comes back to subscriptionListener. Errors show a toast
 * only while the fragment is added. bindItems builds the switch rows, showing cloud and calendar
 * only for users who have those modules.
 */
package app.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.auth2.SessionManager;
import app.passwordreset.FeatureFlags;
import app.subscription.NoOpSubscriptionCallback;
import app.subscription.SubscriptionCallback;
import app.subscription.SubscriptionClient;
import app.ui2.BaseDialogFragment;

/**
 * Push notification settings: one switch per kind of push (preferences 257 mailbox, 258 cloud,
 * 259 calendar, 260 system, the kinds XwUserPreferenceSet.getAvailableModules reads). A change is
 * stored with the user's preferences, and the device subscription is updated to the kinds that are
 * on; with none on, the update ends the subscription.
 */
public class NotificationSettingsFragment extends BaseSettingsFragment
{
    /**
     * Starts as null; code goes through getSubscriptionManager, which creates it on first use.
     */
    public SubscriptionClient subscriptionManager;

    /**
     * Shows a generic error only when the result carries an error code; success stays silent.
     */
    public final SubscriptionCallback subscriptionListener = new NoOpSubscriptionCallback()
    {
        @Override
        public void onSubscriptionResult(SubscriptionClient.SubscriptionAction action, long accountId, String[] types, String errorCode)
        {
            // Results can arrive after the fragment has been detached; then context is not used
            // for a toast.
            if (!isAdded() || errorCode == null)
                return;

            Toast.makeText(context, context.getResources().getString(R.string.lblActionError), Toast.LENGTH_LONG).show();
        }
    };

    public static NotificationSettingsFragment newInstance(boolean isTablet)
    {
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();

        Bundle argData = new Bundle();
        // Kept in the arguments, so a fragment that Android re-creates still has the flag.
        argData.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        fragment.setArguments(argData);

        return fragment;
    }

    public final SubscriptionClient getSubscriptionManager()
    {
        if (subscriptionManager != null)
            return subscriptionManager;

        // Created once and kept, so later calls reuse the same client and callback.
        subscriptionManager = new SubscriptionClient(context);
        subscriptionManager.setCallback(subscriptionListener);

        return subscriptionManager;
    }

    @Override
    public String getTitle(Resources resources)
    {
        return resources.getString(R.string.lblNotificationSettings);
    }

    @Override
    public void onItemAction(View v, XwPreferenceItem item, int position)
    {
        // Every row is a switch; only its toggle changes something.
    }

    @Override
    public void onItemToggle(View v, XwPreferenceItem item, int position, boolean isChecked)
    {
        XwUser user = SessionManager.getCurrentUser();

        switch ((int)item.getId())
        {
            case 257: // Mailbox
            case 258: // Cloud
            case 259: // Calendar
            case 260: // System
                // The row id is also the preference id, and PreferenceAdapter.isChecked reads the
                // stored "1" as on.
                user.getPreferences().setPreference((int)item.getId(), isChecked ? "1" : "0", 0);
                // Each toggle sends the full set of enabled kinds, not only the one that changed.
                updateSubscription(user);
                break;
        }
    }

    /**
     * The stored choice is read back at once, as the preference cache is updated synchronously.
     */
    public final void updateSubscription(XwUser user)
    {
        // Read before the asynchronous token request, so the callback sends the set as it was when
        // the switch was toggled.
        final Set<String> topics = user.getPreferences().getAvailableModules(user);

        getSubscriptionManager().getRegistry().requestToken((userToken, error) ->
        {
            // The update is sent only with a token and no error; otherwise nothing is sent.
            if (userToken != null && error == null)
            {
                getSubscriptionManager().requestSubscription(SubscriptionClient.SubscriptionAction.UPDATE_SUBSCRIPTION,
                        userToken, topics.toArray(new String[0]));
            }
            else if (isAdded())
            {
                // Checked with isAdded, because the token can arrive after the screen has closed.
                Toast.makeText(context, context.getResources().getString(R.string.errorSendPush), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void bindItems(XwUser user)
    {
        Resources resources = context.getResources();
        XwUserPreferenceSet preferences = user.getPreferences();

        List<XwPreferenceItem> items = new ArrayList<>();

        // Mailbox and system rows are always listed; getPreference supplies the stored value that
        // the switch shows.
        XwPreferenceItem mailbox = new XwPreferenceItem(257L, user.getId(), preferences.getPreference(257));
        // Position 4 makes PreferenceAdapter use the switch layout for this row.
        mailbox.setPosition(4);
        mailbox.setTitle(resources.getString(R.string.lblNotificationSettingsPushMailbox));
        mailbox.setSubtitle(resources.getString(R.string.lblNotificationSettingsPushMailboxDescription));
        items.add(mailbox);

        // Cloud and calendar are offered only to users with that module, as getAvailableModules
        // counts them only then.
        if (FeatureFlags.isCloudEnabled() && user.isMatch(String.valueOf(6)))
        {
            XwPreferenceItem cloud = new XwPreferenceItem(258L, user.getId(), preferences.getPreference(258));
            cloud.setPosition(4);
            cloud.setTitle(resources.getString(R.string.lblNotificationSettingsPushCloud));
            cloud.setSubtitle(resources.getString(R.string.lblNotificationSettingsPushCloudDescription));
            items.add(cloud);
        }

        // Unlike cloud, the calendar row depends on no feature flag, only on the user's module.
        if (user.isMatch(String.valueOf(4)))
        {
            XwPreferenceItem calendar = new XwPreferenceItem(259L, user.getId(), preferences.getPreference(259));
            calendar.setPosition(4);
            calendar.setTitle(resources.getString(R.string.lblNotificationSettingsPushCalendar));
            calendar.setSubtitle(resources.getString(R.string.lblNotificationSettingsPushCalendarDescription));
            items.add(calendar);
        }

        XwPreferenceItem system = new XwPreferenceItem(260L, user.getId(), preferences.getPreference(260));
        system.setPosition(4);
        system.setTitle(resources.getString(R.string.lblNotificationSettingsPushSystem));
        system.setSubtitle(resources.getString(R.string.lblNotificationSettingsPushSystemDescription));
        items.add(system);

        adapter.updateItemsWithScroll(items, recyclerView, false);
    }
}
