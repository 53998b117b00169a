/*
 * Turns a list of XwCloudActivityItem rows about one cloud file into RecyclerView rows, choosing a
 * layout for each item's type and giving every row a CloudActivityViewHolder that shares this
 * adapter's icon helper and current file. Item type and stable id come from the item when getItem
 * returns one, and from the base class otherwise. Holder clicks and removed rows are passed on to
 * the ActivityListener. setFile swaps the file and refreshes position 0, and swiping is limited to
 * share and tag rows.
 */
package app.cloud.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.core.FileIconHelper;
import app.recycler.BaseSelectableAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.event.XwCloudActivityItem;

public class CloudActivityAdapter extends BaseSelectableAdapter implements CloudActivityViewHolder.ItemClickListener {
    /**
     * These codes are the values XwCloudActivityItem.getType returns, and they are matched in
     * onCreateViewHolder, CloudActivityViewHolder.populate and DividerItemDecoration2. They are
     * declared out of numeric order, and each must stay distinct.
     */
    public static final int ROW_TYPE_FILE_FOLDER          = 0x01;
    public static final int ROW_TYPE_FILE_PANE            = 0x07;
    public static final int ROW_TYPE_FILE_SHARE           = 0x03;
    public static final int ROW_TYPE_FILE_TAG             = 0x05;
    public static final int ROW_TYPE_TAG_OPTIONS          = 0x06;
    public static final int ROW_TYPE_FOLDER_PANE          = 0x02;
    public static final int ROW_TYPE_FILE_FULLTEXT        = 0x08;
    public static final int ROW_TYPE_FILE_ATTRIBUTE       = 0x04;
    public static final int ROW_TYPE_FILE_EVENT           = 0x09;
    public static final int ROW_TYPE_FILE_EVENT_SYSTEM    = 0x0a;

    public final ActivityListener listener;
    /**
     * Not final because setFile replaces it. Each holder gets the reference current at
     * onCreateViewHolder time and stores it in its own final field.
     */
    public XwCloudFile file;
    public final FileIconHelper thumbnailProvider;

    public CloudActivityAdapter(final @NonNull Context context,
                                final XwCloudFile file,
                                final @NonNull ActivityListener listener) {
        super(context);
        this.listener = listener;
        this.file = file;
        // One FileIconHelper instance is shared by every holder this adapter creates.
        this.thumbnailProvider = new FileIconHelper();
    }

    /**
     * Only share and tag rows can be swiped.
     */
    @Override
    public boolean isSwipeable(int position) {
        int itemType = getItemViewType(position);

        return itemType == ROW_TYPE_FILE_SHARE || itemType == ROW_TYPE_FILE_TAG;
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(final @NonNull ViewGroup parent,
                                                 final int type) {
        final View view;

        // Any type not listed below, including whatever the base class reports for a position with
        // no item, falls back to the loader layout. The holder is still created with that type.
        switch(type) {
            case ROW_TYPE_FILE_FOLDER:
                view = inflater.inflate(R.layout.list_item_cloud_section, parent, false);
                break;

            case ROW_TYPE_FOLDER_PANE:
            // Folder and file panes share one detail layout. populate fills its content container
            // with different rows for each.
            case ROW_TYPE_FILE_PANE:
                view = inflater.inflate(R.layout.list_item_cloud_item_details, parent, false);
                break;

            case ROW_TYPE_FILE_SHARE:
                view = inflater.inflate(R.layout.list_item_cloud_share, parent, false);
                break;

            case ROW_TYPE_FILE_ATTRIBUTE:
                view = inflater.inflate(R.layout.list_item_cloud_attribute, parent, false);
                break;

            case ROW_TYPE_FILE_EVENT_SYSTEM:
                view = inflater.inflate(R.layout.list_item_cloud_event_system, parent, false);
                break;

            case ROW_TYPE_FILE_TAG:
                view = inflater.inflate(R.layout.list_item_cloud_tag, parent, false);
                break;

            case ROW_TYPE_TAG_OPTIONS:
                view = inflater.inflate(R.layout.list_item_cloud_tag_options, parent, false);
                break;

            case ROW_TYPE_FILE_FULLTEXT:
                view = inflater.inflate(R.layout.list_item_cloud_fulltext, parent, false);
                break;

            case ROW_TYPE_FILE_EVENT:
                view = inflater.inflate(R.layout.list_item_cloud_event, parent, false);
                break;

            default:
                view = inflater.inflate(R.layout.list_item_loader, parent, false);
                break;
        }

        // The adapter passes itself as the click listener, so holder clicks arrive at onItemClick
        // below.
        return new CloudActivityViewHolder(context, this.thumbnailProvider, this.file, type, view, this);
    }

    public final void setFile(final XwCloudFile file) {
        this.file = file;
        // Only the row at position 0 is notified of the change.
        this.notifyItemChanged(0);
    }

    /**
     * Every swiped-away row is reported to the listener along with the swipe direction and its
     * position.
     */
    @Override
    public XwCloudActivityItem removeItemWithResult(final int position, final int type) {
        final XwCloudActivityItem item;

        // The cast expects the base class to hold XwCloudActivityItem objects. A null result means
        // nothing was returned, and the listener is then skipped.
        item = (XwCloudActivityItem) super.removeItemWithResult(position, type);

        if (item != null && this.listener != null) {
            // The removal type argument is delivered in the listener's offset parameter.
            this.listener.onItemBound(item, type, position);
        }

        return item;
    }

    @Override
    public void onItemClick(final View view, final XwCloudActivityItem savedState, final int position) {
        if (this.listener != null) {
            this.listener.onActivityClick(view, savedState, position);
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public long getItemId(final int position) {
        final XwCloudActivityItem item;

        item = (XwCloudActivityItem) getItem(position);

        // Positions with no item keep the base class id, so ids stay defined even for placeholder
        // rows.
        if (item == null) {
            return super.getItemId(position);
        }

        return item.getId();
    }

    @Override
    public int getItemViewType(final int position) {
        final XwCloudActivityItem item;

        item = (XwCloudActivityItem) getItem(position);

        if (item == null) {
            return super.getItemViewType(position);
        }

        // The item's own type picks the layout, so a type outside the ROW_TYPE constants gets the
        // loader layout.
        return item.getType();
    }

    /**
     * Callbacks for removed rows and for row clicks, both carrying the item and its adapter
     * position.
     */
    public interface ActivityListener {
        void onItemBound(XwCloudActivityItem item, int offset, int position);
        void onActivityClick(View view, XwCloudActivityItem savedState, int position);
    }
}
