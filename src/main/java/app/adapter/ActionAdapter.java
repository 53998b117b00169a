/*
 * Adapts a flat list of FileAction entries for a RecyclerView and draws each one as either an
 * icon-and-label row or a separator. getItemAt resolves a position across the header, body and
 * footer ranges, and its result decides the view type, the layout inflated and whether the holder
 * is bound.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.actions.FileAction;

import java.util.Collections;
import java.util.List;

public class ActionAdapter extends ItemAdapter {

    /**
     * Both lists are fixed empty lists, so their sizes are zero and adapter positions map
     * one-to-one onto items, though getItemAt and addItem still offset by them.
     */
    public final List<FileAction> headerItems = Collections.emptyList();
    public final List<FileAction> footerItems = Collections.emptyList();
    private static final int ITEM_ROW = 1;
    private static final int ITEM_SEPARATOR = 2;

    public ActionAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside every range gives null, and null also takes the separator type.
        FileAction f = getItemAt(position);
        // actions with id -255 are shown as separators
        return (f != null && f.getActionId() != -255) ? ITEM_ROW : ITEM_SEPARATOR;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + headerItems.size() + footerItems.size();
    }

    @Override
    public FileAction getItemAt(int index) {
        // Ranges run headers, then items, then footers. With 0 headers, 4 items and 0 footers,
        // index 3 returns items.get(3), and index 4 or -1 returns null.
        if (index < 0) {
            return null;
        }
        if (index < headerItems.size()) {
            return headerItems.get(index);
        }
        if (index < headerItems.size() + this.items.size()) {
            final int i = index - headerItems.size();
            return this.items.get(i);
        }
        if (index < headerItems.size() + this.items.size() + footerItems.size()) {
            return footerItems.get(index - headerItems.size() - this.items.size());
        }
        return null;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position) {
        // Separators are not bound, so their view shows only what the separator layout holds.
        if (getItemViewType(position) == ITEM_ROW) {
            super.bindItem(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public void addItem(FileAction item) {
        // The position is read before the add. With 3 items and no headers, the new item lands at
        // 3, which is the index notifyItemInserted needs.
        final int i = headerItems.size() + items.size();
        items.add(item);
        notifyItemInserted(i);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v;

        if (viewType == ITEM_ROW) {
            v = LayoutInflater.from(this.context).inflate(R.layout.list_item_action, parent, false);
        } else {
            v = LayoutInflater.from(this.context).inflate(R.layout.list_item_separator, parent, false);
        }
        // Both layouts get an ItemViewHolder with the same listener, so a tap on a separator also
        // reaches onItemClick.
        return new ItemViewHolder(v, listener);
    }
}
