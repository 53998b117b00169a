/*
 * Adapts XwTag items to rows for picking and managing tags. getItemViewType turns each item into
 * an action row or a tag row, onCreateViewHolder picks the layout per type, and every holder calls
 * back through TagListener for clicks and selection state. The mode fixed at construction decides
 * whether clicks and selection belong to the TagAdapterListener or to the base adapter's own
 * selection. Swipe removal also passes through here and hands each fetched tag to the listener.
 */
package app.pritara.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.FileIconHelper;
import app.recycler.BaseSelectableAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

/**
 * Tag list adapter; in MANAGE mode clicks and selection are handled by the listener, otherwise the
 * adapter toggles its own selection.
 */
public class TagAdapter extends BaseSelectableAdapter implements TagViewHolder.TagListener {

    /**
     * Fixed for the adapter's lifetime; a different mode needs a new adapter.
     */
    private final TagSelectFragment.TagMode mode;
    private final TagAdapterListener listener;

    /**
     * One helper instance shared by every TagViewHolder this adapter creates.
     */
    private final FileIconHelper tagStateHelper;

    public TagAdapter(Context context, TagSelectFragment.TagMode mode, TagAdapterListener listener) {
        super(context);
        this.listener = listener;
        this.mode = mode;
        this.tagStateHelper = new FileIconHelper();
    }


    @Override
    public boolean isSelectable(int absolutePosition) {
        // An item with id 3 gets type 3 and is never selectable. An item with id 7 gets type 2 and
        // is selectable in MANAGE mode only.
        int itemViewType = getItemViewType(absolutePosition);
        // Only tag rows (type 2) can be selected, and only in MANAGE mode; action rows never can.
        return (itemViewType == 2) && mode == TagSelectFragment.TagMode.MANAGE;
    }

    @Override
    public void onTagClick(View view, XwTag tag, int absolutePosition) {
        // Without a listener, MANAGE mode also falls through to toggling the local selection.
        if (listener != null && mode == TagSelectFragment.TagMode.MANAGE) {
            listener.onManageClick(view, tag, absolutePosition);
        } else {
            // Toggles the base selection: a selected row becomes unselected and the other way
            // round.
            final boolean isSelected = isSelected(absolutePosition);
            setSelected(absolutePosition, !isSelected);
        }
    }



    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public StatefulViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 3 is the action row and type 1 is a section header; every other type uses the tag
        // row layout.
        View view = null;
        // getItemViewType yields only 2 or 3 for an item; a type 1 header comes only from the base
        // class for a position without an item.
        switch (viewType) {
            case 3 -> {
                view = inflater.inflate(R.layout.list_item_cloud_share_action, parent, false);
            }
            case 1 -> {
                view = inflater.inflate(R.layout.list_item_cloud_section, parent, false);
            }
            default -> {
                view = inflater.inflate(R.layout.list_item_cloud_tag, parent, false);
            }
        }

        // Every layout gets the same holder class, built with this adapter as its TagListener.
        return new TagViewHolder(context, tagStateHelper, view, this);
    }

    @Nullable
    @Override
    public XwTag removeItemWithResult(int absolutePosition, int realPosition) {
        XwTag result;
        // A realPosition of -1 (swipe to delete) removes the row through the base adapter; any
        // other value (swipe to edit) only reads it at absolutePosition.
        if (realPosition == -1) {
            result = (XwTag) super.removeItemWithResult(absolutePosition, realPosition);
        } else {
            result = (XwTag) getItem(absolutePosition);
        }
        if (result != null) {
            if (listener != null) {
                // The listener is told about every non-null fetch, with both positions.
                listener.onTagItemFetched(result, realPosition, absolutePosition);
            }
        }
        return result;
    }

    @Override
    public long getItemId(int absolutePosition) {
        // The tag id serves as the item id; positions without an item fall back to the base
        // adapter's id.
        XwTag item = (XwTag) getItem(absolutePosition);
        if(item == null) {
            return super.getItemId(absolutePosition);
        }
        return item.getId();
    }

    @Override
    public int getItemViewType(int absolutePosition) {
        XwTag item = (XwTag) getItem(absolutePosition);
        if (item == null) {
            return super.getItemViewType(absolutePosition);
        }
        // The item with id 3 is shown as the create-tag action row; every other item is a tag row.
        return item.getId() == 3L ? 3 : 2;
    }

    @Override
    public boolean isTagSelected(XwTag item, int position) {
        // Mirrors onTagClick: in MANAGE mode with a listener the selection state lives outside the
        // adapter, otherwise the base selection answers.
        if (listener != null && mode == TagSelectFragment.TagMode.MANAGE) {
            return listener.isTagSelected(item, position);
        }
        return isSelected(position);
    }


    /**
     * Implemented by the hosting screen. isTagSelected and onManageClick are used only in MANAGE
     * mode, but onTagItemFetched is called in any mode.
     */
    public interface TagAdapterListener {
        boolean isTagSelected(XwTag item, int postion);

        void onManageClick(View view, XwTag tag, int position);

        /**
         * itemPosition receives realPosition, including -1 for a removal, and adapterPosition the
         * absolute position.
         */
        void onTagItemFetched(XwTag tag, int itemPosition, int adapterPosition);
    }

}
