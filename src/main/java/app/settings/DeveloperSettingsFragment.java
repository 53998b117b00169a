/*
 * Shows a developer settings list with two section headers and two action rows, and carries out
 * those actions. One row asks for an error code in a text dialog, then passes it to the hosting
 * activity, which delivers it as an error after 500 ms. The other row requests the push token and
 * opens an e-mail draft with the token in it. No switches or context menu entries are handled, so
 * onItemToggle and onItemContextMenu are empty.
 */
package app.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.compose2.RecipientResolver;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem;

import java.util.ArrayList;
import java.util.List;

import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;
import app.db.message.MessageType;
import app.dialog.EditTextDialog;
import app.push.PushTokenHelper;
import app.ui2.BaseDialogFragment;

import app.mail.MailComposer;

public class DeveloperSettingsFragment extends BaseSettingsFragment {

    public static DeveloperSettingsFragment newInstance(boolean isTablet)
    {
        // With null args, moduleId stays 0, so the modules menu item stays visible.
        return newInstanceWithArgs(isTablet, null);
    }


    public static DeveloperSettingsFragment newInstanceWithArgs(boolean isTablet, XwModuleArgs args)
    {
        DeveloperSettingsFragment fragment = new DeveloperSettingsFragment();

        Bundle argData = new Bundle();
        argData.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        argData.putParcelable(ARGS_KEY, args);
        fragment.setArguments(argData);

        return fragment;
    }

    @Override
    public void onItemContextMenu(View v, XwPreferenceItem item, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {

    }
    @Override
    public String getTitle(Resources resources)
    {
        return resources.getString(R.string.lblDeveloperSettings);
    }

    @Override
    public void onItemAction(View v, XwPreferenceItem item, int position)
    {
        // Only the two action rows react. The section headers have negative ids, so no case
        // matches them.
        switch ((int)item.getId())
        {
            case 2561: // Simulate error
                simulateError();
                return;
            case 2577: // Firebase token
                showFirebaseToken();
                return;
        }
    }

    @Override
    public void onItemToggle(View v, XwPreferenceItem item, int position, boolean isChecked)
    {

    }

    @Override
    public void bindItems(XwUser user)
    {
        // Get resources and preferences
        Resources resources = context.getResources();
        user.getPreferences();

        // Create items
        List<XwPreferenceItem> items = new ArrayList<>();

        // General section
        XwPreferenceItem generalSection = new XwPreferenceItem(-1L, user.getId(), null);
        generalSection.setPosition(1);
        generalSection.setTitle(resources.getString(R.string.lblGeneralSettings));
        items.add(generalSection);

        // The action rows carry a null value and use hard-coded title text instead of string
        // resources, so their labels do not change with the device language.
        XwPreferenceItem simulateError = new XwPreferenceItem(2561L, user.getId(), null);
        simulateError.setPosition(2);
        simulateError.setTitle("Fehler simulieren");
        simulateError.setSubtitle("API Fehlercode simulieren");
        items.add(simulateError);

        // Push section
        XwPreferenceItem pushSection = new XwPreferenceItem(-2L, user.getId(), null);
        pushSection.setPosition(1);
        pushSection.setTitle(resources.getString(R.string.lblNotificationSettingsPush));
        items.add(pushSection);

        XwPreferenceItem showFirebaseToken = new XwPreferenceItem(2577L, user.getId(), null);
        showFirebaseToken.setPosition(2);
        showFirebaseToken.setTitle("Dein Firebase Token");
        showFirebaseToken.setSubtitle("Per E-Mail versenden");
        items.add(showFirebaseToken);

        // Update list
        adapter.updateItemsWithScroll(items, recyclerView, false);
    }

    public final void sendTokenEmail(String token, String recipient)
    {
        // A null token ends the flow and no draft is created.
        if(token == null) return;

        // Create a message for the token
        XwMessage message = XwMessage.createTokenMessage(context.getResources(), token);

        RecipientResolver resolver = new RecipientResolver();
        // Recipients come from the resolver's answerAll on the token message, with both flags
        // false.
        ArrayList myRecipients = new ArrayList<>(resolver.answerAll(message, false, false));

        MailComposer composer = new MailComposer(context);
        // The hosting activity is cast to BaseActivity, so this flow requires the fragment to sit
        // in one.
        composer.compose((BaseActivity) requireActivity(), 1, MessageType.EMAIL, message, myRecipients);
    }


    /**
     * A cancelled dialog delivers nothing. Otherwise the typed text is passed unchanged, and the
     * activity must be a MainActivityBase for the cast to succeed.
     */
    public final void onSimulationResult(String input, boolean cancelled){
        if(cancelled) return;

        MainActivityBase activity = (MainActivityBase) requireActivity();
        activity.deliverErrorDelayed(input, 500L);
    }

    public final void showFirebaseToken(){
        PushTokenHelper pushTokenHelper = new PushTokenHelper();
        // The token arrives through a callback and goes straight to sendTokenEmail.
        pushTokenHelper.requestToken((token, recipient) -> sendTokenEmail(token, recipient));
    }

    public final void simulateError()
    {
        EditTextDialog dialog = new EditTextDialog(context, "Fehler simulieren", null, "Fehlercode", false, false);
        dialog.setListener((String input, boolean cancelled) -> onSimulationResult(input, cancelled));
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Adds nothing. The base class returns false, so context selections stay unhandled here.
        return super.onContextItemSelected(item);
    }
}
