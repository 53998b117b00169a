package app.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreference;

import java.util.ArrayList;
import java.util.List;

import app.passwordreset.BiometricPrefs;
import app.ui2.BaseDialogFragment;

/**
 * Security settings: the switch of the biometric app lock. The lock state is kept by
 * BiometricPrefs, not with the user's preferences; the main screen asks for the unlock when it
 * comes back after the lock timespan.
 */
public class BiometricFragment extends BaseSettingsFragment
{
    /**
     * The tablet flag is passed in the arguments, so a fragment the framework recreates still has
     * it.
     */
    public static BiometricFragment newInstance(boolean isTablet)
    {
        BiometricFragment fragment = new BiometricFragment();

        Bundle argData = new Bundle();
        argData.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        fragment.setArguments(argData);

        return fragment;
    }

    @Override
    public String getTitle(Resources resources)
    {
        return resources.getString(R.string.lblSecuritySettings);
    }

    @Override
    public void onItemAction(View v, XwPreferenceItem item, int position)
    {
        // The only row is a switch; its toggle changes the lock.
    }

    @Override
    public void onItemToggle(View v, XwPreferenceItem item, int position, boolean isChecked)
    {
        // Item 16 is the only row this screen builds. Any other id is ignored.
        switch ((int)item.getId())
        {
            case 16: // Biometric unlock
                // The lock is written only to BiometricPrefs. The user's preference set is never
                // changed here.
                new BiometricPrefs(context).setBiometricEnabled(isChecked);
                break;
        }
    }

    @Override
    public void bindItems(XwUser user)
    {
        Resources resources = context.getResources();
        List<XwPreferenceItem> items = new ArrayList<>();

        // The row shows the stored lock state the way the switch rows read their preference.
        XwUserPreference lockState = new XwUserPreference();
        lockState.setId(user.getId());
        lockState.setVersion(16);
        lockState.setType(0);
        // Stored as "1" or "0", so PreferenceAdapter.isChecked shows the switch on when the lock
        // is enabled.
        lockState.setValue(new BiometricPrefs(context).isBiometricEnabled() ? "1" : "0");

        XwPreferenceItem biometricUnlock = new XwPreferenceItem(16L, user.getId(), lockState);
        // Position 4 makes PreferenceAdapter build this row with the switch layout.
        biometricUnlock.setPosition(4);
        biometricUnlock.setTitle(resources.getString(R.string.lblSecuritySettingBiometricUnlock));
        items.add(biometricUnlock);

        adapter.updateItemsWithScroll(items, recyclerView, false);
    }
}
