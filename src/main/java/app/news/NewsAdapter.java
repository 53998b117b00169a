/*
 * Shows news items in a RecyclerView grid, binding each to a holder that sets the title, a
 * relative publish date and a wallpaper image loaded asynchronously. Stable ids come from the hash
 * of each item's id string, and updateItems swaps the list through DiffUtil so only changed rows
 * update. Each holder tags its ImageView with the bound item id. A bitmap that arrives later is
 * shown only if the tag still matches, which stops recycled holders from showing another item's
 * image.
 */
package app.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.core.DateFormatter;
import app.news.loader.ImageLoader;
import app.news.loader.NewsCallback;
import app.news.loader.NewsLoader;
import app.news.loader.SimpleImageListener;
import app.recycler.AdapterUpdateCallback;
import app.recycler.ItemDiffCallback;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter {

    public OnItemClickListener itemClickListener;
    public final Context context;
    /**
     * Holds XwNewsItem elements. updateItems replaces the whole list and never edits it in place.
     */
    public List items;

    public NewsAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        // Stable ids let RecyclerView keep the same view for an item across updates. They have to
        // be enabled before the adapter is attached.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        final XwNewsItem newsItem = getItem(position);
        // The id is the item id string's 32-bit hashCode widened to long. Without an item, the
        // position-based default is used.
        return newsItem == null ? super.getItemId(position) : newsItem.getItemId().hashCode();
    }

    public final void updateItems(List newsItems, XwRecyclerView recyclerView) {

        // The diff compares the old list with the new one before the field is replaced.
        // DiffUtil.calculateDiff runs on the calling thread.
        final DiffUtil.Callback callback = new ItemDiffCallback(items, newsItems);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

        // The new list must be in place before dispatching, because the notify calls make
        // RecyclerView read the adapter's count and items.
        items = newsItems;

        AdapterUpdateCallback updateCallback = new AdapterUpdateCallback(this);
        diffResult.dispatchUpdatesTo(updateCallback);
        // Example: with row 3 as the first visible row, an insertion at 0 passes 0 <= 3, so the
        // grid scrolls up to show it. An insertion at 5 does not scroll. Negative values skip the
        // scroll.
        final int position  = updateCallback.getFirstInsertedPosition();
        if (position >= 0 && position <= recyclerView.getFirstVisibleItemPosition()) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    public XwNewsItem getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from List.get.
        return items == null ? null : (XwNewsItem) items.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NewsViewHolder) holder, position);
    }

    /**
     * Ids are in list order, so an array index equals the adapter position. NewsGridFragment
     * passes this array and the tapped position to the slider. An empty adapter yields a
     * zero-length array.
     */
    public String[] getItemIds() {
        final String[] newsIds = new String[getItemCount()];
        if (newsIds.length == 0) {
            return newsIds;
        }
        int i = 0;
        for (final XwNewsItem newsItem : (List<XwNewsItem>) items) {
            newsIds[i] = newsItem.getItemId();
            i += 1;
        }
        return newsIds;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_news, parent, false);
        return new NewsViewHolder(view, itemClickListener);
    }

    public void bindItem(NewsViewHolder newsViewHolder, int position) {
        newsViewHolder.bind(getItem(position), context);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public final OnItemClickListener listener;
        public final TextView titleView;
        public final TextView dateView;
        public final ImageView imageView;
        public final DateFormatter dateFormatter;

        public NewsLoader imageLoader;

        /**
         * One callback per holder, shared by every load that this holder's loader makes.
         */
        public final NewsCallback bitmapCallback = new SimpleImageListener() {
            @Override
            public void onImage(XwNewsItem newsItem, Bitmap bitmap, ImageLoader.ImageKind kind, boolean fromCache) {
                // A reply for an item this holder no longer shows is ignored.
                if (newsItem.getItemId().equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };

        public NewsViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            dateFormatter = new DateFormatter();
            titleView = itemView.findViewById(R.id.lbl_title);
            dateView = itemView.findViewById(R.id.lbl_date);
            imageView = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        /**
         * Creates the loader on first use and wires it to bitmapCallback, so each holder has at
         * most one loader.
         */
        private NewsLoader getWallpaperLoader() {
            if (imageLoader != null) {
                return imageLoader;
            }
            imageLoader = new NewsLoader(imageView.getContext());
            imageLoader.setListener(bitmapCallback);
            return imageLoader;
        }

        public void bind(XwNewsItem newsItem, Context context) {
            // The item must not be null. Its name is trimmed before display.
            titleView.setText(newsItem.getName().trim());
            dateView.setText(dateFormatter.formatTimeAgo(context.getResources(), newsItem.getDatePublished(), R.string.formatDateTimeShort));

            // Rebinding the same item skips a new image request. The tag is set before the load so
            // that the callback's check matches the current item.
            if (!newsItem.getItemId().equals(imageView.getTag())) {
                imageView.setTag(newsItem.getItemId());
                getWallpaperLoader().loadImage(newsItem, ImageLoader.ImageKind.WALLPAPER);
            }
        }


        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
                // pending. It is passed on unchecked.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
