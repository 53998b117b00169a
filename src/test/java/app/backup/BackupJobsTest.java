/*
 * This Robolectric test turns on photo backup through the settings screen and picks the camera
 * folder and a cloud "Photos" folder on the backup screen. It then reports new photo files to
 * BackupObserver and waits until each one is uploaded and the header counts every photo as done.
 * The device's photo library is the nested Media provider, serving a static list that photo()
 * fills, so each photo needs both its file and its row. The helpers lay views out at a fixed 1080
 * × 1920 size and search them by text or tag.
 */
package app.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.FileObserver;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.cloud.master.CloudJobsTest;
import app.settings.SettingsFragment;
import app.settings.SettingsJobsTest;
import app.dialog.FolderSelectDialog;
import com.melrolix.directbox.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.view.ViewGroup;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melrolix.directbox.StandInRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18: photos of a chosen device folder are backed up to a chosen cloud folder. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    @Before
    public void testWorkManager() {
        // Clearing the delegate and setting up the testing WorkManager before each test keeps work
        // enqueued by the backup off any instance left from an earlier test.
        WorkManagerImpl.setDelegate(null);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    @Test
    public void newPhotosInAWatchedFolderAreUploadedToTheBackupFolder() throws Exception {
        // Media.photos is static and outlives a test, so it is emptied first.
        Media.photos.clear();
        // Media is registered under MediaStore's authority, so library queries reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is reported, so the network checks before an upload see one.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // This first photo exists before sign-in and is one of the three counted at the end.
        photo(camera, "IMG_0001.jpg", 1000);
        try (StandInRun run = new StandInRun()) {
            Activity launcher = run.launch();
            StandInRun.signIn(launcher, StandInRun.USER, StandInRun.PASSWORD);
            ActivityController<?> screen = run.openMain(launcher);
            Activity main = screen.get();
            // Backup is turned on as a user does: Settings, Cloud, the "Backup enabled" switch.
            StandInRun.openModule(main, -1);
            String cloud = main.getString(R.string.lblModuleCloud), wifiOnly = main.getString(R.string.lblSettingsBackupWifiOnly);
            StandInRun.waitFor(() -> StandInRun.fragment(main, SettingsFragment.class) != null
                    && SettingsJobsTest.shows(StandInRun.fragment(main, SettingsFragment.class).getView(), main.getString(R.string.lblModuleSettings)), "the settings list");
            View settings = StandInRun.fragment(main, SettingsFragment.class).getView();
            // The settings list is scrolled 200 px at a time, at most 20 times, until the Cloud
            // entry is shown. waitFor with an always-true condition serves as one pause between
            // scrolls.
            for (int i = 0; i < 20 && !SettingsJobsTest.shows(settings, cloud); i++) {
                ((RecyclerView) settings.findViewById(R.id.recycler_view)).scrollBy(0, 200);
                StandInRun.waitFor(() -> true, "the scroll");
            }
            assertTrue(SettingsJobsTest.clickTop(settings, cloud));
            View root = main.getWindow().getDecorView();
            // laidOut forces a measure and layout on every poll, so rows added since the last pass
            // are found.
            StandInRun.waitFor(() -> SettingsJobsTest.toggleOf(laidOut(root), main.getString(R.string.lblSettingsBackupEnabled)) != null, "the backup switch");
            // The Wi-Fi-only switch is absent while backup is off; it appears only after the
            // backup switch is turned on.
            assertFalse(SettingsJobsTest.shows(root, wifiOnly));
            SettingsJobsTest.toggleOf(root, main.getString(R.string.lblSettingsBackupEnabled)).performClick();
            StandInRun.waitFor(() -> SettingsJobsTest.toggleOf(laidOut(root), wifiOnly) != null, "the Wi-Fi-only switch");
            // Back on the home grid, the Backup tile is there.
            main.onBackPressed();
            main.onBackPressed();
            // Module 101 is the backup screen; the test waits until BackupFragment is resumed.
            StandInRun.openModule(main, 101);
            StandInRun.waitFor(() -> shown(main) != null && StandInRun.fragment(main, BackupFragment.class).isResumed(), "the backup screen");
            StandInRun.waitFor(() -> click(shown(main), 2), "the photos step of the backup screen");
            StandInRun.waitFor(() -> toggle(main, "Back up photos"), "the photo backup switch");
            StandInRun.waitFor(() -> row(main, "Camera") != null, "the camera folder as a source");
            // The dialog is built here only to call loadFolders. Polling until the cloud's folders
            // include "Photos" makes sure the dialog opened next can list it.
            StandInRun.waitFor(() -> new FolderSelectDialog(main, "", 6L, null).loadFolders().stream()
                    .anyMatch(f -> "Photos".equals(f.getName())), "the cloud's folders");
            row(main, "Target").performClick();
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FolderSelectDialog && ShadowDialog.getLatestDialog().isShowing(), "the folder dialog");
            View folders = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            View photos = withText(folders, "Photos");
            while (!photos.hasOnClickListeners()) photos = (View) photos.getParent();
            photos.performClick();
            // toggle returns false until the Camera row exists, so waitFor retries until its
            // switch is on.
            StandInRun.waitFor(() -> toggle(main, "Camera"), "the camera folder switch");

            // The user leaves the app and comes back: the main screen starts watching for photos.
            screen.pause().resume();
            // After the resume the observer must already be watching; no wait is needed.
            assertTrue(BackupObserver.getInstance().watching);
            // Two new photos are taken one after the other: each file, its row in the photo library
            // and the file event; each lands in the cloud before the next is taken.
            for (String name : new String[]{"IMG_0002.jpg", "IMG_0003.jpg"}) {
                // The date added grows with the list: the first new photo gets 1000 + 1000 × 1 =
                // 2000 and the second gets 3000, so each one is newer than the last.
                photo(camera, name, 1000 + 1000 * Media.photos.size());
                // The event is delivered by a direct call with FileObserver.CREATE and the path
                // relative to external storage, as a file watcher would report it.
                BackupObserver.getInstance().onEvent(FileObserver.CREATE, "DCIM/Camera/" + name);
                // runTransfers and the name check are polled together, so transfers keep running
                // until the file appears in the cloud.
                StandInRun.waitFor(() -> CloudJobsTest.runTransfers(main) && CloudJobsTest.cloudFileNames(run, "Photos").contains(name), name + " in the cloud's Photos folder");
            }
            // The backup screen counts every photo of the camera folder as uploaded.
            BackupHeaderFragment header = (BackupHeaderFragment) StandInRun.fragment(main, BackupFragment.class)
                    .getChildFragmentManager().findFragmentByTag(BackupHeaderFragment.class.getName());
            // "3 / 3" counts the photo taken before sign-in plus the two new ones.
            StandInRun.waitFor(() -> CloudJobsTest.runTransfers(main) && "3 / 3".equals(header.progressWidget.progressView.title), "3 of 3 photos uploaded on the backup screen");
        }
    }

    static void photo(File dir, String name, long added) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The file's content is a few fixed bytes; only the file and its library row matter for
        // the backup.
        Files.write(file.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        Map<String, Object> row = new HashMap<>();
        // Ids start at 1 and follow the list size, so the first photo is 1 and the third is 3.
        row.put(MediaStore.MediaColumns._ID, (long) Media.photos.size() + 1);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, added);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, added);
        // DATE_ADDED and DATE_MODIFIED are in seconds, while DATE_TAKEN is in milliseconds, hence
        // the factor 1000.
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, added * 1000);
        // Every photo shares one bucket id and the bucket name "Camera", so all of them fall under
        // the backup screen's Camera row.
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, 77L);
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        Media.photos.add(row);
    }


    /** The row of the backup list whose title starts with this text. */
    static View row(Activity main, String title) {
        // The list is laid out first so its child rows exist. Titles match by prefix, so "Camera"
        // also finds a row whose text continues after it.
        RecyclerView list = laidOut((RecyclerView) shown(main).findViewById(R.id.recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StandInRun.textOf(list.getChildAt(i)).startsWith(title)) return list.getChildAt(i);
        }
        return null;
    }

    /** Turns on the switch of the row with this title. */
    static boolean toggle(Activity main, String title) {
        View row = row(main, title);
        if (row == null) return false;
        ((CompoundButton) row.findViewById(R.id.toggle_switch)).setChecked(true);
        return true;
    }

    static <V extends View> V laidOut(V view) {
        // EXACTLY specs give every searched view the same 1080 × 1920 bounds, whatever its
        // parent's size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    static View withText(View view, String text) {
        // Unlike shows in AccountsJobsTest, there is no visibility check; the first depth-first
        // match is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View shown(Activity main) {
        BackupFragment f = StandInRun.fragment(main, BackupFragment.class);
        // This is null until BackupFragment exists and has created its view.
        return f == null ? null : f.getView();
    }

    /** Taps the header button with this step tag. */
    static boolean click(View view, int tag) {
        // The tag must equal the boxed step number and the view must have a click listener;
        // performClick's result becomes the match result.
        if (Integer.valueOf(tag).equals(view.getTag()) && view.hasOnClickListeners()) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), tag)) return true;
        }
        return false;
    }

    /** The device's photo library: the photos of the camera folder. */
    public static class Media extends ContentProvider {
        /**
         * This list is shared by the test and the provider instance Robolectric creates, because
         * both reach it statically.
         */
        static final List<Map<String, Object>> photos = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Each row follows the projection's column order, and a column a photo lacks comes
            // back null. Selection, arguments and sort order are ignored, so every query returns
            // all photos.
            MatrixCursor cursor = new MatrixCursor(p);
            for (Map<String, Object> photo : photos) {
                Object[] values = new Object[p.length];
                for (int i = 0; i < p.length; i++) values[i] = photo.get(p[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        /**
         * Insert, delete and update change nothing and report no result.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
