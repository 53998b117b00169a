package app.push;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.almelor.project.android.xworks.components.notification.XwNotificationWorker;

import java.util.Locale;
import java.util.Map;

/**
 * Hands a received push to WorkManager: the push content (intent, title, body, color) becomes the
 * input data of an XwNotificationWorker, which builds and posts the notification on the channel
 * that the intent's first path segment names.
 */
public class XwNotificationDispatcher {

  public final Context context;
  public final Uri uri;

  public XwNotificationDispatcher(Context context, Uri uri) {
    this.context = context;
    this.uri = uri;
  }

  /**
   * The work name is made from the intent, so pushes for the same item share one unique work and
   * one attempt counter in XwFirebaseMessagingService; a push arriving while another runs under
   * that name is queued after it. The name also goes into the input data as "work".
   */
  @SuppressWarnings("unchecked")
  public void dispatch(Map content) {
    // A null uri gives "notification-null", so all pushes without an intent share one chain.
    String work = String.format(Locale.getDefault(), "notification-%s", uri);

    Data inputData = new Data.Builder()
        .putAll((Map<String, Object>) content)
        .putString("work", work)
        .build();

    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(XwNotificationWorker.class)
        .setInputData(inputData)
        .build();

    // APPEND_OR_REPLACE starts a new chain when the previous work under this name failed or was
    // cancelled, instead of failing the new push with it.
    WorkManager.getInstance(context).enqueueUniqueWork(work, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
  }
}
