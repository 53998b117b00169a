/*
 * Supplies one preview page per cloud file UUID to a ViewPager, choosing the page fragment from
 * the file's MIME main type and sub type. The UUID list is copied in the constructor and in
 * setFiles, and a fragments array of the same length is rebuilt with it. getCount reads that
 * array's length, so the list and the array must stay the same size. Each getItem call loads the
 * file with its contents from the cache table through the session's readable database, builds a
 * new fragment and stores it in the array, where getFragment can find it later.
 */
package app.files.preview;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.adapter.Refreshable;
import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;

import java.util.ArrayList;
import java.util.List;

public class FilePagerAdapter extends FragmentStatePagerAdapter {

    public final Context context;
    public final XwUser user;
    public final boolean downloadable;
    public final CloudFileTable cloudCache;

    public View.OnClickListener clickListener;
    public Refreshable actionListener;

    public List files;
    public Fragment[] fragments;

    public FilePagerAdapter(@NonNull FragmentManager fm, List files, Context context, XwUser user, boolean downloadable) {
        // With this behaviour only the visible page is resumed; neighbouring pages created by the
        // pager stop at the started state.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.files = new ArrayList<>();
        this.files.addAll(files);
        this.context = context;
        this.user = user;
        this.downloadable = downloadable;
        // Sized from the argument list; each slot stays null until getItem creates the page for
        // that position.
        this.fragments = new Fragment[files.size()];
        this.cloudCache = new CloudFileTable();
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        // getFile gives null for positions outside the list; the pager only asks for positions
        // below getCount.
        XwCloudFile xwCloudFile = getFile(position);
        String mainType = xwCloudFile.getMainType();
        String subType = xwCloudFile.getSubType();

        Fragment fragment;

        // Images and PDFs get a BasePageFragment that takes actionListener as its touch listener,
        // while any other type, e.g. "text/plain", goes to ExternalPageFragment without one. The
        // listener is read when the page is created, so setActionListener must run before pages
        // are built for them to receive it.
        if (mainType.equals("image")) {
            fragment = ImagePageFragment.newInstance(xwCloudFile, position, downloadable);
            ((BasePageFragment)fragment).setTouchListener(actionListener);
            fragments[position] = fragment;
        } else if (mainType.equals("application") && subType.equals("pdf")) {
            fragment = PdfPageFragment.newInstance(xwCloudFile, position, downloadable);
            ((BasePageFragment)fragment).setTouchListener(actionListener);
            fragments[position] = fragment;
        } else {
            fragment = ExternalPageFragment.newInstance(xwCloudFile, position, downloadable);
            fragments[position] = fragment;
        }

        return fragment;
    }

    public XwCloudFile getFile(int position) {
        // Entries are cast to String, so the list must hold UUID strings only; anything outside
        // 0..size-1 yields null.
        if (position >= 0 && position < files.size()) {
            String uuid = (String) files.get(position);
            return cloudCache.loadFileWithContents(SessionManager.getReadableDatabase(), uuid);
        }
        return null;
    }

    public Fragment getFragment(int position) {
        if (position < 0) return null;
        if (position >= fragments.length) return null;
        return fragments[position];
    }

    public void setFiles(List files) {
        this.files.clear();
        this.files.addAll(files);
        // Previously created fragments are dropped from the array, so getFragment returns null
        // until the pager calls getItem again.
        this.fragments = new Fragment[this.files.size()];
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setActionListener(Refreshable actionListener) {
        this.actionListener = actionListener;
    }

    public void replaceFile(int position, XwCloudFile newFile) {
        // Only the UUID at this position changes; the stored fragment stays until the pager
        // re-creates the page.
        files.set(position, newFile.getUuid());
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE marks every existing page as gone, so notifyDataSetChanged rebuilds all
        // pages through getItem.
        return POSITION_NONE;
    }

}
