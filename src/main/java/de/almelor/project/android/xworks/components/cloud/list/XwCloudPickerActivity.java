/*
 * Lets the signed-in user pick cloud files and returns their uuids to the caller as an activity
 * result. onCreate needs a current user and intent extras, looks up the user's root folder, and
 * places a CloudListFragment in the master container, tagged with its class name. finish reads the
 * selection back from that fragment by the same tag and turns it into the result, so back
 * navigation also reports the current selection.
 */
package de.almelor.project.android.xworks.components.cloud.list;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melrolix.directbox.R;

import app.cloud.CloudListFragment;

import app.auth2.BaseActivity;
import app.auth2.FragmentNavigator;
import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;

import java.util.List;

public class XwCloudPickerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_picker_cloud);

        super.onCreate(savedInstanceState);

        XwUser user =   SessionManager.getCurrentUser();
        Bundle args =   this.getIntent() != null ? this.getIntent().getExtras() : null;

        // Without a user or extras there is nothing to list; finish finds no fragment at this
        // point and so returns RESULT_CANCELED.
        if(user == null|| args == null ){
            this.finish();

            return;
        }

        boolean isTablet= this.getResources().getBoolean(R.bool.isTablet);

        // Multiple selection defaults to true when the caller leaves out the allowMultiple extra.
        boolean allowMultipleSelection = args.getBoolean("allowMultiple", true);

        CloudFolderTable    folderTable     = new CloudFolderTable();
        XwCloudFolder       rootFolder      = folderTable.getRootFolder(user.getId());
        // With no cached root folder, a null uuid is handed to the fragment.
        String              rootFolderUuid  = rootFolder != null ? rootFolder.getIdString() : null;

        final FragmentManager   fm  = this.getSupportFragmentManager();
        Fragment                f   = CloudListFragment.newInstance(isTablet, allowMultipleSelection, rootFolderUuid);

        // The tag is the fragment's class name, which finish relies on when it looks the fragment
        // up with findFragmentByTag.
        fm.beginTransaction().replace(R.id.view_container_master, f, f.getClass().getName()).commit();
    }

    @Override
    public void finish() {
        Intent          intent          = new Intent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        int             code            = RESULT_CANCELED;

        Fragment fragment = fragmentManager.findFragmentByTag(CloudListFragment.class.getName());
        if(fragment != null && fragment instanceof CloudListFragment){
            List<XwCloudFile>   selectedFiles   = ((CloudListFragment)fragment).getSelectedFiles();

            // Only a non-empty selection yields RESULT_OK. For example, two selected files put a
            // two-element uuid array under "files", while no selection leaves the empty intent
            // with RESULT_CANCELED.
            if(selectedFiles != null && !selectedFiles.isEmpty()){
                int     fileCount               = selectedFiles.size();
                String  selectedFileUuids[]     = new String[fileCount];

                for (int i = 0; i < fileCount; i++) {
                    XwCloudFile cloudFile   = selectedFiles.get(i);

                    selectedFileUuids   [i] = cloudFile.getUuid();
                }

                Bundle  bundle = new Bundle();

                bundle.putStringArray("files", selectedFileUuids);

                intent.putExtras(bundle);

                code    = RESULT_OK;
            }
        }

        this.setResult(code, intent);

        super.finish();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CloudListFragment fragment = ((CloudListFragment)fragmentManager.findFragmentById(R.id.view_container_master));

        // Nothing happens unless the fragment returns true from its own back handling.
        if (fragment.onBackPressed()) {

            if(fragmentManager.getBackStackEntryCount() <= 1){
                // finish sets the result again from the selection, so this cancel result stands
                // only when no file is selected.
                this.setResult(RESULT_CANCELED);

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                this.finish();
            }else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void handleLaunch(Bundle inState, boolean coldApp) {

    }

    @Override
    public Class getActivityClass() {
        // The picker is its own screen; it is started for a result and never hands over.
        return XwCloudPickerActivity.class;
    }

    @Override
    public FragmentNavigator getNavigator() {
        // The navigator is built once on first use and reused; wide follows the isTablet resource.
        if(navigator == null){
            boolean wide    = getResources().getBoolean(R.bool.isTablet);

            navigator   = new FragmentNavigator(this, R.id.view_container_master, null, wide);
        }

        return navigator;
    }

    @Override
    public boolean handleDeepLink(Uri uri, boolean replaceCurrent) {
        return false;
    }

}
