package app.avatar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import accounts.ImageEditFragment;

import app.contacts.ContactListView;
import app.files.FilePicker;
import app.helper.FileSelectCallback;
import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Sets the photo of a stored contact: the user picks an image, crops it square, and the JPEG is
 * uploaded through the screen's contact loader. The loader reports the upload to its listener like
 * any other contact update.
 */
public class ContactAvatarEditor {

    /**
     * Request code of the image pick. The hosting fragment passes its OK results to handleResult.
     */
    public static final int REQUEST_PICK_PHOTO = 200;

    public final ContactListView contactLoader;
    public final BaseDialogFragment fragment;

    /**
     * Read at upload time, so a host that switched to another contact uploads for that one.
     */
    public final LongSupplier contactId;

    public ContactAvatarEditor(ContactListView contactLoader, BaseDialogFragment fragment, LongSupplier contactId) {
        this.contactLoader = contactLoader;
        this.fragment = fragment;
        this.contactId = contactId;
    }

    /**
     * Opens the image picker once storage access is granted. The result comes back through the
     * fragment's onSubActivityResult with REQUEST_PICK_PHOTO.
     */
    public void pickAvatar(Activity activity) {
        final String title = activity.getResources().getString(R.string.lblActionSelect);
        fragment.requestPermissions(new BaseDialogFragment.PermissionRequest("SELECT_CONTACT_PHOTO") {
            @Override
            public void onResult(String key, String[] granted, String[] denied) {
                // Only a grant of storage read access opens the picker; a denial or a null grant
                // list ends here without a message.
                if (key.equals("SELECT_CONTACT_PHOTO") &&
                        granted != null &&
                        Arrays.asList(granted).contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Only images are offered.
                    new FilePicker(activity).pickFile(fragment, REQUEST_PICK_PHOTO, title, "image/*", false);
                }
            }
        }, R.string.disclosurePickChangeProfileImage, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Takes the first picked file to the crop screen. Other request codes are not this editor's.
     */
    public void handleResult(int requestCode, Intent data) {
        if (requestCode != REQUEST_PICK_PHOTO) {
            return;
        }
        new FilePicker(fragment.context).processPickResult(fragment, data, new FileSelectCallback<File>() {
            @Override
            public void onLoaded(List<File> files) {
                // The result can come back after the fragment has left its activity; then neither
                // a crop screen nor a toast is shown.
                if (!fragment.isAdded()) {
                    return;
                }
                // Only the first picked file is used. An empty list, or a file that no longer
                // exists, shows the file error instead.
                File file = files.isEmpty() ? null : files.get(0);
                if (file != null && file.exists()) {
                    openCropScreen(file);
                } else {
                    Toast.makeText(fragment.context, R.string.lblActionErrorFile, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The crop screen goes on top of the host and on the back stack, so back returns to it.
     */
    public final void openCropScreen(File imageFile) {
        ImageEditFragment imageEditFragment = ImageEditFragment.newInstance(fragment.isTablet, imageFile.getAbsolutePath());
        // The crop screen reports back to this editor, which uploads for whichever contact the
        // supplier gives at that time.
        imageEditFragment.setResultListener(this::onPhotoCropped);
        FragmentTransaction ft = fragment.getParentFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The class name is both the fragment tag and the back stack entry name.
        ft.add(R.id.view_container_master, imageEditFragment, imageEditFragment.getClass().getName());
        ft.addToBackStack(imageEditFragment.getClass().getName());
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    /**
     * Sends the cropped image as JPEG at quality 80, the quality the user's own avatar is sent at.
     */
    public final void onPhotoCropped(Bitmap result, Throwable error) {
        // A crop that ends after the host has left uploads nothing.
        if (!fragment.isAdded()) {
            return;
        }
        // A missing bitmap counts as failure whatever the error says. When there is a bitmap, the
        // error is not looked at.
        if (result == null) {
            Toast.makeText(fragment.context, R.string.lblActionError, Toast.LENGTH_LONG).show();
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        contactLoader.uploadPhoto(contactId.getAsLong(), stream);
    }
}
