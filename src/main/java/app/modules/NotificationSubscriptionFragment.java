/*
 * Asks the user to allow push messages and subscribes them to the "mailbox" topic.
 * checkPushSubscription reads user preference 256 and calls requestPushPermission when it is 0.
 * Below Android 13 that shows a confirmation dialog; on newer versions it requests
 * POST_NOTIFICATIONS. Either path then fetches a token from the subscription registry, sets
 * preference 257 to 1 and sends a subscribe request. One SubscriptionClient is created on demand,
 * and its active flag stops a new request from starting while one is pending.
 */
package app.modules;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.Arrays;

import app.dialog.ConfirmDialog;
import app.subscription.SubscriptionClient;
import app.subscription.SubscriptionClient.SubscriptionAction;
import app.subscription.SubscriptionCallback;
import app.subscription.NoOpSubscriptionCallback;
import app.ui2.BaseDialogFragment;

public abstract class NotificationSubscriptionFragment extends BaseDialogFragment {
  public SubscriptionClient subscriptionManager;
  public ConfirmDialog confirmDialog;

  public final SubscriptionCallback subscriptionListener =
      new NoOpSubscriptionCallback() {
        @Override
        public void onSubscriptionResult(
            SubscriptionAction action, long resultCode, String[] topics, String message) {
          // The toast needs the context, so results that arrive after the fragment is detached are
          // ignored.
          if (!isAdded()) return;

          if (message != null) {
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.lblActionError),
                    Toast.LENGTH_LONG)
                .show();
          }
        }
      };

  public final SubscriptionClient getSubscriptionManager() {
    if (subscriptionManager != null) return subscriptionManager;

    subscriptionManager = new SubscriptionClient(context);
    subscriptionManager.setCallback(subscriptionListener);

    return subscriptionManager;
  }

  public void checkPushSubscription(XwUser user) {
    XwUserPreferenceSet userPrefSet = user.getPreferences();

    int check = (userPrefSet != null) ? (int) userPrefSet.getOrDefault(256, 0) : 0;
    // With no preference set, check is 0 but no request is made, since the preference set is
    // needed to record the answer.
    if (check == 0 && userPrefSet != null) requestPushPermission(userPrefSet);
  }

  public final void requestPushPermission(final XwUserPreferenceSet userPrefSet) {
    // Active stays true while a prompt is open, and is cleared when the dialog is answered or the
    // permission result arrives.
    if (getSubscriptionManager().isActive()) return;

    getSubscriptionManager().setActive(true);

    // TIRAMISU is API 33, where POST_NOTIFICATIONS became a runtime permission; older versions get
    // an in-app dialog instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // confirmDialog is assigned only below, so only one dialog is ever built per fragment; later
      // calls return here.
      if (confirmDialog != null) return;

      // Preference 256 is set to 1 before the user answers, so a later checkPushSubscription no
      // longer sees 0, whatever the answer.
      userPrefSet.setPreference(256, String.valueOf(1), 0);
      String title = context.getResources().getString(R.string.lblHint);
      String description = context.getResources().getString(R.string.disclosureSendPush);
      String button = context.getResources().getString(R.string.disclosureSendPushConfirm);

      confirmDialog = new ConfirmDialog(context, title, description, button, null);
      confirmDialog.setListener(
          (mayProceed) -> {
            // The dialog is dismissed and the client freed first, so declining ends the flow
            // without blocking a later request.
            confirmDialog.dismiss();
            getSubscriptionManager().setActive(false);

            if (!mayProceed) return;

            getSubscriptionManager()
                .getRegistry()
                .requestToken(
                    (userToken, error) -> {
                      // On this path a token counts as success only when no error came with it.
                      if (userToken != null && error == null) {
                        userPrefSet.setPreference(257, String.valueOf(1), 0);

                        getSubscriptionManager()
                            .requestSubscription(
                                SubscriptionAction.SUBSCRIBE, userToken, "mailbox");
                      } else {
                        Context ctx = context;
                        Toast.makeText(
                                ctx,
                                ctx.getResources().getString(R.string.errorSendPush),
                                Toast.LENGTH_LONG)
                            .show();
                      }
                    });
          });

      confirmDialog.attachTo(confirmDialog, this);
      confirmDialog.setOwnerActivity(requireActivity());
      confirmDialog.show();
    } else {
      // The preference is marked here too, before the permission prompt appears.
      userPrefSet.setPreference(256, String.valueOf(1), 0);

      PermissionRequest request =
          new PermissionRequest("SUBSCRIBE_PUSH") {
            @Override
            public void onResult(
                String groupId, String[] permissions, String[] grantResults) {
              // Results for other request groups, or without a permissions array, are ignored.
              if (!groupId.equals("SUBSCRIBE_PUSH") || permissions == null) return;

              getSubscriptionManager().setActive(false);

              // The flow continues when POST_NOTIFICATIONS is among the result's permissions;
              // grantResults is not read.
              if (!Arrays.asList(permissions).contains("android.permission.POST_NOTIFICATIONS"))
                return;

              getSubscriptionManager()
                  .getRegistry()
                  .requestToken(
                      (userToken, error) -> {
                        // On this path success means a non-null, non-empty token; the error value
                        // is not checked.
                        if (userToken != null && !userToken.isEmpty()) {
                          userPrefSet.setPreference(257, String.valueOf(1), 0);

                          getSubscriptionManager()
                              .requestSubscription(
                                  SubscriptionAction.SUBSCRIBE, userToken, "mailbox");
                        } else {
                          Toast.makeText(
                                  context,
                                  context.getResources().getString(R.string.errorSendPush),
                                  Toast.LENGTH_LONG)
                              .show();
                        }
                      });
            }
          };

      requestPermissions(request, R.string.disclosureSendPush, "android.permission.POST_NOTIFICATIONS");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Context ctx = context;
    // When the host activity implements ModuleGridListener it becomes the listener that the grid's
    // click and refresh handlers check for.
    if (ctx instanceof ModuleGridListener) listener = (ModuleGridListener) ctx;
  }
}
