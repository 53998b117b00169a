/*
 * Feeds a RecyclerView of backup settings whose row layout depends only on position: rows 0 and 1
 * are switch rules, row 2 the target folder, row 3 a header, and every later row a source folder.
 * The list holds raw objects, which are cast to BackupItem and, in the holder, to the concrete
 * type that position implies, so list order must match this layout. Holders pass switch changes
 * and row clicks to the one ItemListener. Source-folder rows decode their icon file on a
 * background AsyncTask, which recycling cancels.
 */
package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth2.SessionManager;
import app.files.SyncItem;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.view.XwColorSwitch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BackupAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Raw list replaced as a whole by replaceItems, so a reference taken from this field can go
     * stale.
     */
    public List items;
    public final ItemListener listener;

    public BackupAdapter(Context context, ItemListener listener) {
        this.context = context;
        this.listener = listener;
        items = new ArrayList<>();
        // With stable ids, RecyclerView matches rows by getItemId, which returns each item's
        // getId, so distinct items need distinct ids.
        setHasStableIds(true);
    }

    public interface ItemListener {

        void onItemToggled(BackupItem item, int position, boolean value, CompoundButton switchView);

        void onItemClicked(BackupItem item, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // view types: 2 = toggle rules, 1 = target folder rule, 4 = header, 3 = source folders
    @Override
    public int getItemViewType(int position) {
        // Traced: position 0 or 1 gives 2, position 2 gives 1, position 3 gives 4, and 4, 5, 6…
        // give 3; the item itself is never consulted.
        return position < 2 ? 2 : position == 2 ? 1 : position == 3 ? 4 : 3;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder result;
        // Each view type inflates its own layout; the default branch serves type 3 and any other
        // value, and all holders share the adapter's listener.
        switch (viewType) {
            case 2:
                result = new ItemViewHolder(
                        LayoutInflater
                                .from(this.context)
                                .inflate(R.layout.list_item_backup_rule_enabled, parent, false), this.listener);
                break;
            case 1:
                result = new ItemViewHolder(
                        LayoutInflater
                                .from(this.context)
                                .inflate(R.layout.list_item_backup_rule_path, parent, false), this.listener);
                break;
            case 4:
                result = new ItemViewHolder(
                        LayoutInflater
                                .from(this.context)
                                .inflate(R.layout.list_item_backup_header, parent, false), this.listener);
                break;
            default:
                result = new ItemViewHolder(
                        LayoutInflater
                                .from(this.context)
                                .inflate(R.layout.list_item_backup, parent, false), this.listener);
                break;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((ItemViewHolder) holder);
    }

    @Override
    public long getItemId(int position) {
        // An out-of-range position such as -1 yields id 0 instead of throwing.
        return position < this.items.size() && position >= 0 ? ((BackupItem) this.items.get(position)).getId() : 0;
    }

    public BackupItem getItemAt(int position) {
        // Returns null for positions outside the list, such as the -1 getAdapterPosition reports
        // for a row no longer bound; bind then does nothing and listeners receive null.
        return position < this.items.size() && position >= 0 ? (BackupItem) this.items.get(position) : null;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        holder.bind(getItemAt(position), getItemViewType(position), this.context);
    }

    public void recycleItem(ItemViewHolder holder) {
        // Cancelling the icon task keeps a bitmap decoded for the previous item from landing on
        // the reused ImageView, because a cancelled AsyncTask skips onPostExecute.
        super.onViewRecycled(holder);
        holder.cancelLoad();
    }

    public void replaceItem(int position, BackupItem item) {
        // Remove then insert at the same index keeps the size unchanged; the position must already
        // exist or an IndexOutOfBoundsException is thrown.
        this.items.remove(position);
        this.items.add(position, item);
        this.notifyItemChanged(position);
    }

    public void replaceItems(int position, Collection newItems) {
        // Keeps the first position items and appends newItems through a subList view; for example
        // position 4 keeps the two switch rows, the folder row and the header and replaces every
        // source folder, giving a size of 4 plus newItems' size.
        this.items = this.items.subList(0, position);
        this.items.addAll(newItems);
        // A full refresh is used because the item count can change.
        this.notifyDataSetChanged();
    }

    /**
     * Inner class, so its listeners can resolve the current item through the adapter's getItemAt.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView iconView;
        public final XwColorSwitch toggleSwitch;
        public BackupItem item;
        public final ItemListener itemListener;
        public IconLoadTask loadTask;

        public ItemViewHolder(final View view, final ItemListener itemListener) {
            super(view);
            this.itemListener = itemListener;
            // Views missing from a layout come back null; toggleSwitch is null in layouts without
            // a switch, which bind checks.
            this.iconView = view.findViewById(R.id.icon_view);
            this.titleView = view.findViewById(R.id.lbl_title);
            this.subtitleView = view.findViewById(R.id.lbl_subtitle);
            this.toggleSwitch = view.findViewById(R.id.toggle_switch);

            // Every row forwards clicks from construction on, switch or not.
            view.setOnClickListener(this);
        }

        public void bind(final BackupItem item, final int viewType, final Context context) {
            // A null item leaves the holder showing whatever it showed before.
            if (item == null) return;
            this.item = item;
            // Rows with a switch also report toggles; the row click listener from the constructor
            // stays in place either way.
            if (this.toggleSwitch != null)
                this.toggleSwitch.setOnCheckedChangeListener(this);
            else
                this.itemView.setOnClickListener(this);
            this.titleView.setText(item.getDescription(context.getResources()));
            switch (viewType) {
                case 2:
                    // Type 2 rows must hold an ImageEntry whose value is a Boolean.
                    final ImageEntry imageEntry = (ImageEntry) item;
                    this.subtitleView.setText(item.getDisplayName(context.getResources()));
                    this.toggleSwitch.setChecked((Boolean) imageEntry.getValue());
                    break;
                case 1:
                    final VideoEntry videoEntry = (VideoEntry) item;
                    // Type 1 value is a cloud folder id; the cached folder of the current user
                    // gives its name, and the item's display name is the fallback when no folder
                    // is cached.
                    final XwCloudFolder localFolder = new CloudFolderTable()
                            .getFolderByCloudId(
                                    context,
                                    SessionManager.getReadableDatabase(),
                                    SessionManager.getCurrentUser().getId(),
                                    (String) videoEntry.getValue());
                    this.subtitleView.setText(localFolder != null ? localFolder.getName() : item.getDisplayName(context.getResources()));
                    break;
                case 4:
                    break;
                case 3:
                    final SyncItem syncItem = (SyncItem) item;
                    this.subtitleView.setText(item.getDisplayName(context.getResources()));
                    this.toggleSwitch.setChecked(syncItem.getValue());

                    // The key is used as the image file path the icon task decodes; rows without a
                    // key keep their layout's icon.
                    if (item.getKey() != null) {
                        // The placeholder appears only while the view has no tag; once a load has
                        // set the tag, the old image stays until the next one arrives.
                        if (this.iconView.getTag() == null)
                            this.iconView.setImageResource(R.drawable.ic_module_template);
                        // A new task starts only when none exists or the last was cancelled by
                        // cancelLoad, which recycling calls; rebinding a holder that was not
                        // recycled keeps its earlier task and icon.
                        if (this.loadTask == null || this.loadTask.isCancelled()) {
                            this.loadTask = new IconLoadTask(this.iconView);
                            // The thread-pool executor lets several icon decodes run in parallel
                            // instead of one after another.
                            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.getKey()});
                        }
                    }
                    break;
            }
        }

        public void cancelLoad() {
            // Skips holders that never loaded an icon and tasks already cancelled.
            if (this.loadTask != null && !this.loadTask.isCancelled()) {
                this.loadTask.cancel(true);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (this.itemListener != null) {
                final int position = getAdapterPosition();
                // An ImageEntry's checked state is updated before the listener hears of the
                // toggle.
                if (this.item instanceof ImageEntry)
                    ((ImageEntry) this.item).setChecked(isChecked);
                else if (this.item instanceof SyncItem) {
                }
                // The item is looked up again by adapter position, so a row no longer in the list
                // reports null and -1.
                this.itemListener.onItemToggled(getItemAt(position), position, isChecked, buttonView);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

            }
            if (this.itemListener != null) {
                final int position = getAdapterPosition();
                this.itemListener.onItemClicked(getItemAt(position), position);
            }
        }

        /**
         * Raw AsyncTask: params are a String array whose first entry is the file path, and the
         * result is a Bitmap or null.
         */
        public class IconLoadTask extends AsyncTask {

            /**
             * Weak reference so a pending decode does not keep a discarded view alive; showImage
             * skips the view once it is gone.
             */
            public final WeakReference<ImageView> imageRef;
            public String path;

            public IconLoadTask(final ImageView action) {
                super();
                this.imageRef = new WeakReference<>(action);
            }

            @Override
            public Object doInBackground(Object[] params) {
                return decodeImage((String[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                showImage((Bitmap) result);
            }

            /**
             * Decodes at full resolution with four bytes per pixel, since no sample size is set;
             * decodeFile returns null when the file cannot be read or decoded.
             */
            public Bitmap decodeImage(String... params) {
                this.path = params[0];
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(this.path, options);
            }

            public void showImage(Bitmap result) {
                super.onPostExecute(result);
                final ImageView action = this.imageRef.get();
                if (action != null) {
                    // The tag is set to the path whether or not decoding succeeded, which stops
                    // bind from resetting to the placeholder on later binds.
                    action.setTag(this.path);

                    // A failed decode shows the placeholder.
                    if (result == null)
                        action.setImageResource(R.drawable.ic_module_template);
                    else
                        action.setImageBitmap(result);
                }
            }
        }
    }
}
