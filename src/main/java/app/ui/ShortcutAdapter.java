/*
 * RecyclerView adapter that shows one row per keyboard shortcut, with the key in the title view
 * and the label in the description view. The constructor copies the listener's getShortcuts result
 * into items once, getItemId supplies stable ids from each item's key, and every row uses a single
 * view type. A tapped row reports its item and position back to the same listener.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.core.FileIconHelper;

import java.util.ArrayList;
import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final FileIconHelper helper;
    public final Listener listener;
    public final List<KeyboardShortcutsDialog.ShortcutItem> items;

    public interface Listener {
        List<KeyboardShortcutsDialog.ShortcutItem> getShortcuts();

        void onItemClick(KeyboardShortcutsDialog.ShortcutItem shortcutItem, int i);
    }

    public ShortcutAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // Because the list is copied, later changes to the listener's source are not seen by this
        // adapter.
        this.items = new ArrayList(listener.getShortcuts());
        this.helper = new FileIconHelper();
        // Stable ids come from getItemId, which uses the key's hash, so each key in the list needs
        // to be distinct.
        setHasStableIds(true);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int position) {
        KeyboardShortcutsDialog.ShortcutItem item = this.items.get(position);
        return item.getId();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Every row shares one type, so onCreateViewHolder ignores viewType.
        return 1;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShortcutViewHolder) holder, position);
    }

    public void bindItem(ShortcutViewHolder holder, int position) {
        KeyboardShortcutsDialog.ShortcutItem item = this.items.get(position);
        holder.bind(item, this.context, this.helper);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.list_item_shortcut, parent, false);
        return new ShortcutViewHolder(view, this.listener);
    }

    public static class ShortcutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView descriptionView;
        public final Listener listener;
        public KeyboardShortcutsDialog.ShortcutItem item;
        public final TextView titleView;

        public ShortcutViewHolder(View itemView, Listener listener) {
            super(itemView);
            this.listener = listener;
            this.descriptionView = (TextView) itemView.findViewById(R.id.lbl_description);
            this.titleView = (TextView) itemView.findViewById(R.id.lbl_title);
            itemView.setOnClickListener(this);
        }

        public void bind(KeyboardShortcutsDialog.ShortcutItem item, Context context, FileIconHelper helper) {
            // A null item leaves the previous item and texts in place, and a later click then
            // reports that previous item.
            if (item == null) {
                return;
            }
            this.item = item;
            String title = item.getKey();
            this.titleView.setText(title);
            this.descriptionView.setText(item.getLabel());
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            // During removal or before layout this can be RecyclerView.NO_POSITION, which is
            // passed to the listener unchanged.
            int position = getAbsoluteAdapterPosition();
            this.listener.onItemClick(this.item, position);
        }
    }
}
