/*
 * Runs scanning and attaching as a signed-in user under Robolectric: a scanned document uploaded
 * into a chosen cloud folder, a web page's scan and barcode requests answered through JavaScript,
 * and a file or camera photo attached in the composer and sent. Each test signs in through
 * StandInRun, grants the needed permissions and camera feature, drives the UI, and plays the
 * result of the external screen back into the activity. It then polls the server store,
 * WorkManager or the WebView's last evaluated script. Before each test, freshWorkManager replaces
 * WorkManager's static instance, and online marks the network validated so network-constrained
 * upload work can run. scanAndPick, attachments and uploaded are shared by several tests.
 */
package app.picker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import androidx.appcompat.widget.Toolbar;

import app.auth2.MainActivityBase;
import app.compose.MailboxComposeFragment;
import app.compose2.MessageComposer;
import app.dialog.EditTextDialog;
import app.dialog.FolderSelectDialog;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.mlkit.vision.documentscanner.StandInScanActivity;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;
import com.melrolix.xworks.docscanner.XwScannerActivity;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;

/** J19 document scanning as a signed-in README user runs it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * Robolectric keeps WorkManager's statics from test to test; a new process starts without them
     * (an old instance would watch the network of an earlier test).
     */
    @Before
    public void freshWorkManager() {
        // Drops any delegate left from an earlier test, so getInstance falls back to the default
        // instance.
        WorkManagerImpl.setDelegate(null);
        // The private static default instance is nulled by reflection, because
        // WorkManager.initialize throws IllegalStateException when an instance already exists.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // A default Configuration is used; the instance it creates is bound to this test's
        // application.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    /**
     * A device online: Robolectric's default network is connected but not validated, which
     * WorkManager's CONNECTED constraint (API 26+) asks for.
     */
    static void online(Context context) {
        // online must run before the code under test enqueues its work, so that WorkManager sees a
        // validated network.
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Starts from empty capabilities, so only the transport and the two capabilities added
        // below are present.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The VALIDATED capability is the one Robolectric's default network lacks, and without it
        // the upload work stays waiting.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the currently active network, which is the network
        // WorkManager's constraint tracking queries.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** J19: the scan module scans a page, asks for a cloud folder and uploads the PDF into it. */
    @Test
    public void scannedDocumentIsUploadedToThePickedFolder() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Marked online before sign-in, so any work the session enqueues already sees the
            // network.
            online(run.context);
            MainActivityBase main = (MainActivityBase) run.signedIn();
            // Permissions are granted on the application, so the camera and storage checks pass
            // without a permission dialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(run.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            // The file count before the scan; the new upload is expected to appear at index files,
            // one past the old end.
            int files = account.cloudFiles.size();
            // Opening module 6 and waiting until its folders, including "Documents", are loaded
            // lets the folder picker later list them.
            StandInRun.openModule(main, 6);
            // A throwaway FolderSelectDialog with the same id 6L is built on each poll only to
            // call loadFolders; it is never shown.
            StandInRun.waitFor(() -> new FolderSelectDialog(main, "", 6L, null).loadFolders().stream()
                    .anyMatch(f -> "Documents".equals(f.getName())), "the cloud's folders");

            // A module with id -3 is opened directly, with null arguments, instead of through the
            // home grid.
            XwModule scan = new XwModule();
            scan.setModuleId(-3);
            main.openModule(scan, null, null);
            scanAndPick(main, "Documents");
            // The Documents folder is looked up by its "name" field in the account's cloud
            // folders, and its "id" both names the upload work and is checked on the uploaded
            // file.
            Map<String, Object> documents = Store.find(account.cloudFolders, "name", "Documents");
            // Waits for the WorkManager job to finish before checking the server, so a slow upload
            // fails with "the upload to run" instead of with a count mismatch.
            StandInRun.waitFor(() -> uploaded(run.context, documents.get("id")), "the upload to run");
            StandInRun.waitFor(() -> account.cloudFiles.size() == files + 1, "the server to hold the scan");
            Map<String, Object> uploaded = account.cloudFiles.get(files);
            // The map's string form is the failure message; the file must end in ".pdf" and sit in
            // the Documents folder.
            assertTrue(String.valueOf(uploaded), String.valueOf(uploaded.get("name")).endsWith(".pdf")
                    && documents.get("id").equals(uploaded.get("folderId")));
        }
    }

    /** Plays the scanner screen the app opens (one page), then picks the named folder in the folder picker that follows. */
    static void scanAndPick(MainActivityBase main, String folderName) {
        // The app launches the scanner through an IntentSender, so the test first waits until the
        // activity has recorded that request.
        StandInRun.waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null, "the scanner to be asked for");
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // Sending the request starts the scanner intent, which is then taken from the
        // application's started activities.
        request.send();
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The StandInScanActivity is built from that intent and set up, and it fills in its result
        // as a one-page scan.
        Activity scanned = Robolectric.buildActivity(StandInScanActivity.class, scanner).setup().get();
        // The scanner's result code and intent are handed to the activity result registry under
        // the request's code, as the system would return them after the scan.
        main.getActivityResultRegistry().dispatchResult(request.requestCode, shadowOf(scanned).getResultCode(), shadowOf(scanned).getResultIntent());

        // The folder picker opens only after the scan result is handled, so the test waits for it
        // to become the latest dialog.
        StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FolderSelectDialog, "the folder picker");
        FolderSelectDialog picker = (FolderSelectDialog) ShadowDialog.getLatestDialog();
        // Every adapter item is checked, so each folder with the given name is clicked;
        // onItemClicked is passed a null view.
        for (int i = 0; i < picker.adapter.getItemCount(); i++) {
            IXwFolder folder = (IXwFolder) picker.adapter.getItem(i);
            if (folderName.equals(folder.getName())) picker.onItemClicked(null, folder, i);
        }
    }

    /** J14: a scan the web module's page asks for is saved to the picked cloud folder, and the page is told of the file. */
    @Test
    public void pageScanIsSavedAndAnswered() throws Exception {
        try (StandInRun run = new StandInRun()) {
            online(run.context);
            MainActivityBase main = (MainActivityBase) run.signedIn();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(run.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            int files = account.cloudFiles.size();
            StandInRun.openModule(main, 6);
            StandInRun.waitFor(() -> new FolderSelectDialog(main, "", 6L, null).loadFolders().stream()
                    .anyMatch(f -> "Documents".equals(f.getName())), "the cloud's folders");
            // Module 7 hosts a WebView; waiting for a loaded URL makes sure the page's
            // WebViewClient is in place before the request is fired.
            StandInRun.openModule(main, 7);
            StandInRun.waitFor(() -> main.findViewById(R.id.web_view) != null
                    && shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl() != null, "the web module's page");
            WebView page = main.findViewById(R.id.web_view);

            // Calls the client with the app's own URL scheme, as if the page had navigated to it;
            // the id s1 and type scan must come back in the callback.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "xworks://widget/action?id=s1&type=scan&requestCode=2");
            scanAndPick(main, "Documents");
            // After the folder is picked, a file name dialog opens; its positive button accepts
            // the name it proposes.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EditTextDialog, "the file name dialog");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> account.cloudFiles.size() == files + 1, "the server to hold the scan");
            // String.valueOf turns a null script before the first evaluation into "null", so the
            // contains check stays false without throwing.
            StandInRun.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("widget.nativecallback"), "the answer to the page");
            String answer = shadowOf(page).getLastEvaluatedJavascript();
            // The callback must carry the request's id and type in the quoted form the test
            // searches for.
            assertTrue(answer, answer.contains("actionId: 's1'") && answer.contains("type: 'scan'"));
        }
    }

    /** J19: a file picked with the system file chooser in the composer is attached to the mail. */
    @Test
    public void chosenFileIsAttachedInCompose() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The file is written into the app's external files directory, where a file Uri from
            // Uri.fromFile can reach it once READ_EXTERNAL_STORAGE is granted.
            File agenda = new File(run.context.getExternalFilesDir(null), "agenda.txt");
            Files.write(agenda.toPath(), "Monday: planning".getBytes(StandardCharsets.UTF_8));
            XwModule compose = new XwModule();
            // Module id -4 opens the composer; with null arguments it starts an empty mail.
            compose.setModuleId(-4);
            main.openModule(compose, null, null);
            StandInRun.waitFor(() -> StandInRun.fragment(main, MailboxComposeFragment.class) != null
                    && StandInRun.fragment(main, MailboxComposeFragment.class).getView() != null, "the composer");
            View composer = StandInRun.fragment(main, MailboxComposeFragment.class).getView();

            ((Toolbar) composer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_attachment, 0);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_file) != null, "the attachment sources");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_file).performClick();
            // peek leaves the started intent in the queue so that waitFor does not consume it;
            // getNext on the following line then takes it.
            StandInRun.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, "the file chooser");
            Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
            // Answers the chooser with RESULT_OK and the file's Uri as data, the way a document
            // picker returns its selection.
            shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(agenda)));
            MailboxComposeFragment fragment = StandInRun.fragment(main, MailboxComposeFragment.class);
            // The attachment list is read again on each poll because the file is added
            // asynchronously after the result arrives.
            StandInRun.waitFor(() -> attachments(fragment).stream().anyMatch(a -> String.valueOf(a.getFileName()).endsWith("agenda.txt")), "the file attached to the mail");
        }
    }

    /** J19: a photo taken with the camera app from the composer is attached to the mail and sent with it. */
    @Test
    public void cameraPhotoIsAttachedInCompose() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
            shadowOf(run.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            // The Sent folder's id is taken before sending, so the final poll can match messages
            // filed in it.
            Object sent = account.folderOfType(Store.SENT).get("id");
            XwModule compose = new XwModule();
            compose.setModuleId(-4);
            // The segments give the composer a recipient, so sending only raises the no-subject
            // warning.
            main.openModule(compose, XwModuleArgs.fromSegments(Arrays.asList("mailbox", "compose", "alex@example.com")), null);
            StandInRun.waitFor(() -> StandInRun.fragment(main, MailboxComposeFragment.class) != null
                    && StandInRun.fragment(main, MailboxComposeFragment.class).getView() != null, "the composer");
            View composer = StandInRun.fragment(main, MailboxComposeFragment.class).getView();

            ((Toolbar) composer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_attachment, 0);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo) != null, "the attachment sources");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
            StandInRun.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, "the camera app");
            Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
            // The camera app writes its photo to the file behind the address it was handed (the
            // provider's "external_files" root), then answers.
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The file path is the Uri's path with the "/external_files/" prefix removed, resolved
            // under the external files directory; for example, a path "/external_files/x.jpg" maps
            // to that directory's x.jpg.
            File photo = new File(run.context.getExternalFilesDir(null), output.getPath().substring("/external_files/".length()));
            // Writes a few bytes where the app expects the photo, since no real camera writes the
            // file.
            Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            // Null data is enough, because the app already knows the output location it handed to
            // the camera.
            shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
            MailboxComposeFragment fragment = StandInRun.fragment(main, MailboxComposeFragment.class);
            StandInRun.waitFor(() -> attachments(fragment).stream().anyMatch(a -> String.valueOf(a.getFileName()).endsWith(".jpg")), "the photo attached to the mail");

            ((Toolbar) composer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_send, 0);
            // Sending without a subject raises a confirmation; the wait requires its positive
            // button before clicking it.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive) != null, "the no-subject warning");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            // The mail counts as sent only when the server holds a message in the Sent folder
            // whose body parts mention a ".jpg".
            StandInRun.waitFor(() -> account.messages.stream().anyMatch(m -> sent.equals(m.get("folderId"))
                    && String.valueOf(m.get("bodyParts")).contains(".jpg")), "the mail with the photo in Sent on the server");
        }
    }

    /** J14/J19: a barcode the web module's page asks for is scanned and its value answered to the page. */
    @Test
    @Config(instrumentedPackages = "com.melrolix.xworks.docscanner") // loads the scanner screen without its device-only native library
    public void pageBarcodeIsScannedAndAnswered() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(run.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            StandInRun.openModule(main, 7);
            StandInRun.waitFor(() -> main.findViewById(R.id.web_view) != null
                    && shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl() != null, "the web module's page");
            WebView page = main.findViewById(R.id.web_view);

            // Fires a barcode request with id b1 and request code 3 as if the page had navigated
            // to that URL.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "xworks://widget/action?id=b1&type=barcode&requestCode=3");
            StandInRun.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, "the barcode scanner");
            // getNext consumes the scanner intent so that the result below is matched to it.
            Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
            // The scanner screen answers with the code it read.
            Barcode code = new Barcode();
            // The test sets this value and then expects the same string back in the page's
            // callback.
            code.displayValue = "4006381333931";
            // The Barcode goes under XwScannerActivity.RESULT_ARG_BARCODE, the key the app reads
            // the scanner's result from.
            shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(XwScannerActivity.RESULT_ARG_BARCODE, code));
            StandInRun.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("widget.nativecallback"), "the answer to the page");
            String answer = shadowOf(page).getLastEvaluatedJavascript();
            assertTrue(answer, answer.contains("actionId: 'b1'") && answer.contains("result: '4006381333931'"));
        }
    }

    /** The attachments the composer holds for the mail being written. */
    static List<XwMessageAttachment> attachments(MailboxComposeFragment fragment) {
        // Reads the fragment's private "model" field by reflection; before the composer has one,
        // the list is empty instead of failing.
        MessageComposer model = ReflectionHelpers.getField(fragment, "model");
        return model == null ? List.of() : model.getAttachments();
    }

    /** Whether the app's upload work for this cloud folder has run to its end. */
    static boolean uploaded(Context context, Object folderId) {
        try {
            // The unique work name joins "upload-ext-" with the folder id, so a folder id of 12 is
            // named "upload-ext-12"; get() blocks until WorkManager answers.
            List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload-ext-" + folderId).get();
            // Only the first WorkInfo is checked, and any finished state counts, whether
            // succeeded, failed or cancelled.
            return !work.isEmpty() && work.get(0).getState().isFinished();
        } catch (Exception e) {
            // Checked exceptions from the future are rethrown as AssertionError, so the lambdas
            // that call this need no throws clause and a failed query fails the test.
            throw new AssertionError(e);
        }
    }
}
