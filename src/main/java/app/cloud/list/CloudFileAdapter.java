/*
 * Supplies cloud file rows to the search result list. Loader rows are built and bound by the base
 * adapter. Every other row type inflates the cloud file layout into a CloudFileViewHolder, which
 * is bound with the current query and the sort flag from isDefaultSort.
 */
package app.cloud.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.recycler.StatefulViewHolder;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import search.SearchResultAdapter;

/**
 * Search results of the cloud: each result row is a cloud file row with thumbnail, date and tags
 * (CloudFileViewHolder); selection, clicks and query highlighting work as in every search list.
 */
public class CloudFileAdapter extends SearchResultAdapter {

    public CloudFileAdapter(Context context, AdapterListener listener) {
        super(context, listener);
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Loader rows keep the base adapter's holder, so onBindItem later sees a holder that is
        // not a CloudFileViewHolder and hands it back to the base class.
        if (type == TYPE_LOADER) {
            return super.onCreateViewHolder(parent, type);
        }
        View view = inflater.inflate(R.layout.list_item_cloud_file, parent, false);
        return new CloudFileViewHolder(context, type, view, this, resultStore, expressionStore);
    }

    @Override
    public void onBindItem(StatefulViewHolder holder, int position) {
        // Any holder not built here is bound by the base class. Cloud rows get -1 as the third
        // argument and read isDefaultSort at every bind, so a changed preference applies to rows
        // bound afterwards.
        if (!(holder instanceof CloudFileViewHolder)) {
            super.onBindItem(holder, position);
            return;
        }
        ((CloudFileViewHolder) holder).bindItem((XwCloudFile) getItem(position), position, -1, query, context.getResources(), isDefaultSort());
    }

    /**
     * Sort order 0 (the user's cloud sort preference 515) is the default order, which shows the
     * creation date; every other order shows the modification date, as in the folder list.
     */
    public static boolean isDefaultSort() {
        // No user or no preferences gives false, the same as an unset preference. getOrDefault
        // falls back to 1, so only a stored 0 gives true; a stored 2, for example, gives false.
        if (SessionManager.getCurrentUser() == null || SessionManager.getCurrentUser().getPreferences() == null) {
            return false;
        }
        return SessionManager.getCurrentUser().getPreferences().getOrDefault(515, 1) == 0;
    }
}
