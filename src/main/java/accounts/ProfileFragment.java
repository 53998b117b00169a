/*
 * Shows a user's profile: display fields, an avatar that can be replaced from the camera or the
 * gallery, and storage usage for two modules. onViewCreated binds the fields, loads the avatar
 * through a lazily created AvatarLoader and starts StorageStatsTask on a thread pool. The task
 * reads each module's JSON label from the database and reports each result from its worker thread;
 * postStorageStats moves that report onto the main looper for bindStorageStats. Replacing the
 * photo goes permission request, camera or file picker, ImageEditFragment for a square crop, then
 * onAvatarLoaded uploads the bitmap, and avatarLoadListener shows the result.
 */
package accounts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.avatar.AvatarCallback;
import app.avatar.AvatarCallbackAdapter;
import app.avatar.AvatarLoader;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.dialog.FileSourceDialog;
import app.files.FilePicker;
import app.picker.ActivityResultCallback;
import app.picker.CameraLauncher2;
import app.picker.CameraResult;
import app.picker.LauncherBase;
import app.picker.LauncherResult;
import app.ui2.AccountListener;
import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;

import app.util2.FileSizeFormatter;

import app.helper.FileSelectCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
public class ProfileFragment extends BaseDialogFragment {

  /**
   * Bundle key under which newInstance stores the parcelable user that onCreate reads back.
   */
  public static final String ARG_USER = ProfileFragment.class.getSimpleName() + ".user";

  /**
   * Byte counts for one module, filled from its JSON label by StorageStatsTask and formatted for
   * display by bindStorageStats.
   */
  public static class StorageStats {

    public final long moduleId;

    public long usedSpace;

    public long diskSpace;

    public StorageStats(long id) {
      moduleId = id;
      usedSpace = 0;
      // Disk space starts at 1 rather than 0, so an unset stats object never formats a zero
      // capacity.
      diskSpace = 1;
    }

    public String formatDiskSpace(Resources resources) {
      return FileSizeFormatter.formatFileSize(diskSpace, true);
    }

    /**
     * Used space is clamped to capacity before formatting: a used value of 12 GB with a disk of 10
     * GB displays as 10 GB.
     */
    public String formatUsedSpace(Resources resources) {
      return FileSizeFormatter.formatFileSize(Math.min(usedSpace, diskSpace), true);
    }

    public void setDiskSpace(long diskSpace) {
      this.diskSpace = diskSpace;
    }

    public void setUsedSpace(long usedSpace) {
      this.usedSpace = usedSpace;
    }
  }

  public interface StorageStatsCallback {

    void onStatsLoaded(XwModule module, StorageStats stats, boolean sharedStorage);
  }

  /**
   * Looks up two modules for the user id given as the first parameter (0 when none is given). Each
   * module found is turned into a StorageStats and reported straight to the callback from the
   * worker thread, so there can be zero, one or two reports per run, in the order 1 then 6.
   */
  public static class StorageStatsTask extends AsyncTask<Long, StorageStats, Void> {

    /**
     * Holds the callback weakly; if it has been collected, get() returns null and both lookups are
     * still run but nothing is reported.
     */
    public final WeakReference<StorageStatsCallback> activityRef;

    public StorageStatsTask(StorageStatsCallback callback) {
      activityRef = new WeakReference<>(callback);
    }

    @Override
    protected Void doInBackground(Long... params) {
      long userId = 0;
      if (params != null && params.length > 0) {
        userId = params[0];
      }
      StorageStatsCallback callback = activityRef.get();
      ModuleTable moduleTable = new ModuleTable();
      XwModule kopanoModule = moduleTable.findModule(
          SessionManager.getWritableDatabase(), String.valueOf(1), userId);
      if (kopanoModule != null && callback != null) {
        try {
          // The module label is parsed as JSON; missing keys fall back to 0 or false. A parse
          // failure is printed and the second module is still processed.
          JSONObject obj = new JSONObject(kopanoModule.getLabel());
          StorageStats drive = new StorageStats(kopanoModule.getId());
          drive.setDiskSpace(obj.optLong("diskSpace", 0));
          drive.setUsedSpace(obj.optLong("usedDisKSpace", 0));
          boolean isShared = obj.optBoolean("isShared", false);
          callback.onStatsLoaded(kopanoModule, drive, isShared);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      XwModule driveModule = moduleTable.findModule(
          SessionManager.getWritableDatabase(), String.valueOf(6), userId);
      if (driveModule != null && callback != null) {
        try {
          JSONObject obj = new JSONObject(driveModule.getLabel());
          StorageStats drive = new StorageStats(driveModule.getId());
          drive.setDiskSpace(obj.optLong("diskSpace", 0));
          drive.setUsedSpace(obj.optLong("usedDisKSpace", 0));
          boolean isShared = obj.optBoolean("isShared", false);
          callback.onStatsLoaded(driveModule, drive, isShared);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(StorageStats... values) {
      super.onProgressUpdate(values);
    }
  }

  public final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemSelected;
  public Toolbar toolbar;
  public XwUser user;
  public ImageView avatarView;
  public File avatarFile;
  public AvatarLoader avatarLoader;
  public StorageStatsTask storageTask;
  /**
   * Updates avatarView once the loader finishes. Results that arrive after the fragment is
   * detached are ignored. Any error shows a toast, and a placeholder result that comes with an
   * error leaves the current image in place.
   */
  public final AvatarCallback avatarLoadListener = new AvatarCallbackAdapter() {
    @Override
    public void onAvatarReady(
        final Bitmap bitmap,
        boolean usePlaceholder,
        final boolean avatarChanged,
        String errorMessage) {
      if (!isAdded()) {
        return;
      }
      if (errorMessage != null) {
        Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
      }
      if (usePlaceholder && errorMessage != null) return;
      avatarView.setImageTintList(ColorStateList.valueOf(context.getResources()
          .getColor(R.color.colorTextPrimary, context.getTheme())));
      // A changed avatar is swapped in immediately; otherwise the bitmap fades in over 200 ms with
      // a decelerating curve.
      if (avatarChanged) {
        avatarView.setImageBitmap(bitmap);
      } else {
        avatarView.setImageBitmap(bitmap);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200);
        avatarView.setAnimation(fadeIn);
      }
    }
  };
  /**
   * Passed to ImageEditFragment in openCropScreen so the cropped bitmap comes back into
   * onAvatarLoaded.
   */
  public final ImageEditFragment.CropResultListener photoCropListener = this::onAvatarLoaded;

  public ProfileFragment() {
    super();
  }

  /**
   * Puts the flag and the user into the argument Bundle; the user is required later, since
   * onPrepareOptionsMenu and onViewCreated dereference it.
   */
  public static ProfileFragment newInstance(boolean isTablet, XwUser user) {

    ProfileFragment fragment = new ProfileFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_IS_TABLET, isTablet);
    args.putParcelable(ARG_USER, user);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public boolean onCreateToolbarMenu(Toolbar toolbarView) {
    toolbarView.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
    toolbarView.setNavigationOnClickListener(this::onNavigationClick);
    return true;
  }

  private void onNavigationClick(View view) {
    requireActivity().onBackPressed();
  }

  @Override
  public void onSubActivityResult(int requestCode, int resultCode, Intent data) {
    super.onSubActivityResult(requestCode, resultCode, data);
    if (resultCode != Activity.RESULT_OK) return;
    if (requestCode == 200) {
      showMessage(context.getResources().getString(R.string.lblUploadPrepare));
      FilePicker filePicker = new FilePicker(context);
      filePicker.processPickResult(this, data, new FileSelectCallback<File>() {
        @Override
        public void onLoaded(List<File> files) {
          dismissMessage();
          // Only the first picked file is cropped; an empty list shows an error toast, while a
          // first entry that is null or missing is ignored with no message.
          if (!files.isEmpty()) {
            avatarFile = files.get(0);
            if (avatarFile != null && avatarFile.exists()) {
              openCropScreen(avatarFile);
            }
          } else {
            Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  }

  /**
   * Adds the crop screen on top of this fragment in the master container and pushes it on the back
   * stack, so the back press in ImageEditFragment.onCropComplete returns here.
   */
  public final void openCropScreen(File imageFile) {
    ImageEditFragment imageEditFragment = ImageEditFragment.newInstance(
        this.isTablet, imageFile.getAbsolutePath());
    imageEditFragment.setResultListener(photoCropListener);
    String stackName = imageEditFragment.getClass().getName();
    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    ft.add(
        R.id.view_container_master, imageEditFragment,
        imageEditFragment.getClass().getName());
    ft.addToBackStack(stackName);
    ft.setReorderingAllowed(true);
    ft.commit();
  }

  /**
   * A non-null crop is uploaded through the shared loader, whose callback later updates
   * avatarView; a null bitmap shows an error toast, and the error itself is not inspected.
   */
  public final void onAvatarLoaded(Bitmap result, Throwable error) {
    if (!isAdded()) return;
    if (result != null) {
      getAvatarLoader().uploadBitmap(result);
    } else {
      Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the dialog's choice code: 1 starts the camera flow, 5 the gallery flow, and 6 passes null
   * to the loader's upload. Other codes and aborted dialogs do nothing.
   */
  public final void onPhotoSourceChosen(int resultCode, boolean aborted) {
    if (aborted) return;
    switch (resultCode) {
      case 1:
        requestCameraPermission();
        break;
      case 5:
        requestGalleryPermission();
        break;
      case 6:
        getAvatarLoader().uploadBitmap(null);
        break;
      default:
        break;
    }
  }

  public final void requestCameraPermission() {
    requestPermissions(
        new PermissionRequest("TAKE_PHOTO") {
          @Override
          public void onResult(String requestTag, String[] permissions,
              String[] grantResults) {
            // Continues only when the tag matches and the returned permissions array lists both
            // the camera and the storage permission.
            if (requestTag.equals("TAKE_PHOTO") &&
                permissions != null &&
                Arrays.asList(permissions).contains(Manifest.permission.CAMERA) &&
                Arrays.asList(permissions)
                    .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              CameraLauncher2 launcher = new CameraLauncher2(requireActivity(),
                  ProfileFragment.this);
              ((MainActivityBase) requireActivity()).getSessionListener().processWith(launcher)
                  .launch(((MainActivityBase) requireActivity()),
                      new ActivityResultCallback() {
                        @Override
                        public void onResult(LauncherBase sender,
                            ActivityResult activityResult,
                            LauncherResult result) {
                          // On success the result data must be a CameraResult; requireNonNull
                          // throws at once if it is missing, rather than failing later on the
                          // file.
                          if (result.isSuccess()) {
                            CameraResult data = (CameraResult) result.getData();
                            Objects.requireNonNull(data);
                            File file = data.getFile();
                            if (!file.exists()) {
                              Toast.makeText(context,
                                  R.string.lblActionErrorFile,
                                  Toast.LENGTH_LONG).show();
                            } else {
                              openCropScreen(file);
                            }
                          } else {
                            Toast.makeText(context, R.string.lblActionErrorFile,
                                Toast.LENGTH_LONG).show();
                          }
                        }
                      });
            }
          }
        }, R.string.disclosureScanDocument, Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  public final void requestGalleryPermission() {
    requestPermissions(new PermissionRequest("SELECT_PHOTO") {
      @Override
      public void onResult(String requestTag, String[] permissions, String[] grantResults) {
        // Opens the picker with request code 200 and any MIME type once the storage permission
        // appears in the result; onSubActivityResult handles the outcome.
        if (requestTag.equals("SELECT_PHOTO") &&
            permissions != null &&
            Arrays.asList(permissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
          FilePicker filePicker = new FilePicker(context);
          filePicker.pickFile(ProfileFragment.this, 200,
              context.getResources().getString(R.string.lblActionSelect),
              "*/*", false);
        }
      }
    }, R.string.disclosurePickChangeProfileImage,
        Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  public final void showPhotoSourceDialog() {
    // The camera option is offered only when the device reports a camera; the chosen code comes
    // back through onPhotoSourceChosen.
    FileSourceDialog sourceDialog = new FileSourceDialog(context,
        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA),
        false, false, false, true, true);
    sourceDialog.setListener(this::onPhotoSourceChosen);
    sourceDialog.attachTo(sourceDialog, this);
    sourceDialog.setOwnerActivity(requireActivity());
    sourceDialog.show();
  }

  /**
   * Creates the loader on first use and registers avatarLoadListener once, so avatar loading and
   * uploads share one instance and one callback.
   */
  public final AvatarLoader getAvatarLoader() {
    if (avatarLoader != null) {
      return avatarLoader;
    }
    avatarLoader = new AvatarLoader(context);
    avatarLoader.setCallback(avatarLoadListener);
    return avatarLoader;
  }

  @Override
  public Toolbar getToolbarView() {
    return toolbar;
  }

  @Override
  public boolean onBackPressed() {
    // Stops a storage lookup that may still be running when the user leaves the screen.
    if (storageTask != null && !storageTask.isCancelled()) {
      storageTask.cancel(true);
    }
    if (avatarView != null && avatarView.getTag() != null &&
        avatarView.getTag() instanceof Boolean) {
      Boolean placeHolder = (Boolean) avatarView.getTag();
      placeHolder.booleanValue();
    }
    return super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The hosting context acts as the account listener only if it implements AccountListener;
    // otherwise listener stays as the base class left it.
    if (context instanceof AccountListener) {
      listener = (AccountListener) context;
    }
    Bundle args = getArguments();
    if (args != null) {
      user = args.getParcelable(ARG_USER);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_profile, container, false);

    toolbar = v.findViewById(R.id.toolbar);
    avatarView = v.findViewById(R.id.avatar_view);

    return v;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Logout is offered only when the shown user equals the signed-in user; the edit-image item is
    // hidden in every case.
    boolean self = user.equals(SessionManager.getCurrentUser());
    menu.findItem(R.id.menu_edit_image).setVisible(false);
    menu.findItem(R.id.menu_logout).setVisible(self);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    toolbar.inflateMenu(R.menu.options_menu_profile);
    toolbar.setOnMenuItemClickListener(menuItemListener);
    onCreateToolbarMenu(toolbar);
    toolbar.setTitle(context.getResources().getString(R.string.lblDashboardAccount));
    TextView name = view.findViewById(R.id.homescreen_profile_name);
    name.setText(user.getDisplayName());

    TextView email = view.findViewById(R.id.homescreen_profile_email);
    email.setText(user.getNickname());

    TextView accountEntity = view.findViewById(R.id.homescreen_profile_tariff);
    accountEntity.setText(user.getLanguage());

    TextView accountNumber = view.findViewById(R.id.homescreen_profile_balance);
    // The balance row shows the user's avatar URL and timezone joined by a space.
    accountNumber.setText(String.format(Locale.getDefault(), "%s %s",
        user.getAvatarUrl(), user.getTimezone()));

    view.findViewById(R.id.btn_manage_accounts).setOnClickListener(v -> onManageAccounts());

    // The balance row and its label are hidden for the named brand or for users whose role is 1.
    if (SessionManager.isBrand("topfarmplan") ||
        user.getRole() == 1) {
      view.findViewById(R.id.homescreen_profile_balance).setVisibility(View.GONE);
      view.findViewById(R.id.homescreen_profile_balance_lbl).setVisibility(View.GONE);
    }

    // The menu is prepared only after inflateMenu, because it looks up items by id; the avatar and
    // storage loads start last, once all views are bound.
    onPrepareOptionsMenu(toolbar.getMenu());
    getAvatarLoader().loadAvatar();
    loadStorageStats();
  }

  /**
   * Does nothing when there is no view, because the task's results are bound into that view; the
   * task is kept in storageTask so onBackPressed can cancel it.
   */
  public final void loadStorageStats() {
    View contentView = getView();
    if (contentView == null) {
      return;
    }
    storageTask = new StorageStatsTask((module, stats, sharedStorage) -> postStorageStats(
        contentView, module, stats, sharedStorage));
    storageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getId());
  }

  /**
   * The task reports from its worker thread, so binding is posted to the main looper; posts run in
   * order, so module 6 is bound after module 1.
   */
  public final void postStorageStats(View contentView, XwModule module, StorageStats stats,
      boolean isShared) {
    new Handler(Looper.getMainLooper()).post(
        () -> bindStorageStats(module, contentView, stats, isShared));
  }

  public final void bindStorageStats(XwModule module, View view, StorageStats stats,
      boolean isShared) {
    // The switch uses the module's own id: 1 fills the mailbox row and 6 the cloud row, and any
    // other id changes nothing.
    int moduleHint = (int) module.getId();
    switch (moduleHint) {
      case 1: {
        TextView driveStorage = view.findViewById(R.id.homescreen_mailbox_balance);
        driveStorage.setText(String.format(Locale.getDefault(),
            context.getResources().getString(R.string.lblDashboardStorageCapacityUsedF),
            stats.formatUsedSpace(context.getResources()),
            stats.formatDiskSpace(context.getResources())));
        // Shared storage shows a single combined mailbox-and-cloud row and hides the cloud row;
        // the next branch restores both rows.
        if (isShared) {
          TextView driveStorageLabel = view.findViewById(
              R.id.homescreen_mailbox_balance_lbl);
          driveStorageLabel.setText(String.format(Locale.getDefault(), "%s & %s",
              context.getResources().getString(R.string.lblModuleMailbox),
              context.getResources().getString(R.string.lblModuleCloud)));
          view.findViewById(R.id.homescreen_cloud_balance_lbl).setVisibility(View.GONE);
          view.findViewById(R.id.homescreen_cloud_balance).setVisibility(View.GONE);
        } else {
          TextView driveStorageLabel = view.findViewById(
              R.id.homescreen_mailbox_balance_lbl);
          driveStorageLabel.setText(R.string.lblModuleMailbox);
          view.findViewById(R.id.homescreen_cloud_balance_lbl).setVisibility(View.VISIBLE);
          view.findViewById(R.id.homescreen_cloud_balance).setVisibility(View.VISIBLE);
        }
        break;
      }
      case 6: {
        // Only unshared cloud storage gets its own usage text; when shared, the module 1 branch
        // already shows the combined figure.
        if (isShared) {
          view.findViewById(R.id.homescreen_cloud_balance_lbl).setVisibility(View.GONE);
          view.findViewById(R.id.homescreen_cloud_balance).setVisibility(View.GONE);
        } else {
          view.findViewById(R.id.homescreen_cloud_balance_lbl).setVisibility(View.VISIBLE);
          view.findViewById(R.id.homescreen_cloud_balance).setVisibility(View.VISIBLE);
          TextView kopanoStorage = view.findViewById(R.id.homescreen_cloud_balance);
          kopanoStorage.setText(String.format(Locale.getDefault(),
              context.getResources().getString(R.string.lblDashboardStorageCapacityUsedF),
              stats.formatUsedSpace(context.getResources()),
              stats.formatDiskSpace(context.getResources())));
        }
        break;
      }
    }
  }

  public final boolean onMenuItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_edit_image:
        showPhotoSourceDialog();
        return true;

      case R.id.menu_logout:
        sendLogoutBroadcast();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * setPackage limits delivery of the logout action to receivers in the app's own package.
   */
  public final void sendLogoutBroadcast() {
    final Intent logoutAction = new Intent("A_USER_LOGOUT");
    logoutAction.setPackage(SessionManager.getAppPackageName());
    context.sendBroadcast(logoutAction);
  }

  /**
   * Tells the host listener about a new XwUser with id -3 and a false flag; nothing happens when
   * no listener was found in onCreate.
   */
  public final void onManageAccounts() {
    if (listener != null) {
      XwUser placeholder = new XwUser();
      placeholder.setId(-3);
      listener.onAccountChanged(placeholder, false);
    }
  }

  @Override
  public boolean isPermissionFlowActive() {
    return true;
  }

  /**
   * Applies the padding as start and end margins on the content layout; the cast assumes its
   * parent gives it FrameLayout parameters.
   */
  @Override public void onPaddingChanged(int padding) {
    View contentView = getView();
    if (contentView == null) {
      return;
    }
    LinearLayout container = contentView.findViewById(R.id.content_layout);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
    params.setMarginStart(padding);
    params.setMarginEnd(padding);
    container.setLayoutParams(params);
  }

}
