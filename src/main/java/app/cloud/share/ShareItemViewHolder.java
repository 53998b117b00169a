/*
 * Binds one row of the share list and reports taps on it. bindState receives the row's
 * XwCloudActivityItem as saved state, and bindItem fills title, info and icon according to the
 * holder's view type. Colours are reset to the primary text colour before the per-type branch
 * because holders are recycled and the delete row turns them red. A tap anywhere on the row passes
 * the bound item and its current adapter position to the ItemClickListener.
 */
package app.cloud.share;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.event.XwCloudActivityItem;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;
import app.util2.DateUtils;

import java.util.Locale;

public class ShareItemViewHolder extends StatefulViewHolder implements View.OnClickListener {

    public final ItemClickListener     itemClickListener;

    public final Context               context;
    public final FileIconHelper        thumbnailCache;

    /**
     * Kept as a plain View because the widget found here can be of a different class per layout;
     * the instanceof checks below choose the calls that apply.
     */
    public final View                  thumbnailView;
    public final TextView              titleView;
    public final TextView              subtitleView;
    public final TextView              infoView;

    public interface ItemClickListener {
        void onItemClicked(@NonNull View view, @NonNull XwCloudActivityItem item, int position);
    }

    /**
     * viewType is not stored; binding reads getItemViewType instead.
     */
    public ShareItemViewHolder(Context context, FileIconHelper thumbnailCache, int viewType, @NonNull View view, ItemClickListener clickListener) {
        super(view);

        this.context = context;
        this.thumbnailCache = thumbnailCache;
        this.itemClickListener = clickListener;

        this.thumbnailView = view.findViewById(R.id.iconThumbnail);
        this.titleView = view.findViewById(R.id.lbl_title);
        this.subtitleView = view.findViewById(R.id.lbl_subtitle);
        this.infoView = view.findViewById(R.id.lbl_info);

        // The listener is set on the whole row, not on one child view.
        view.setOnClickListener(this);
    }

    @Override
    public void bindState(Parcelable savedState, int index, int count, Resources resources) {
        // The saved state must be an XwCloudActivityItem, otherwise the cast throws.
        bindItem((XwCloudActivityItem) savedState, index, count, resources);
    }

    public void bindItem(XwCloudActivityItem item, int index, int count, Resources resources) {
        // The base class gets the item first; onClick later reads it back from savedState.
        super.bindState(item, index, count, resources);

        if (item == null) {
            return;
        }

        // Reset on every bind because a recycled holder may still carry the red colour of a delete
        // row.
        if (titleView != null) {
            titleView.setTextColor(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme())));
        }
        if (thumbnailView instanceof ImageView) {
            ((ImageView) thumbnailView).setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme())));
        }

        switch (getItemViewType()) {
            case ShareListAdapter.ITEM_HEADER: {
                // A null or empty name hides the title, but the text is still set so no stale
                // header text stays behind.
                if (item.getName() != null && !item.getName().isEmpty()) {
                    this.titleView.setVisibility(View.VISIBLE);
                    this.titleView.setText(item.getName());
                } else {
                    this.titleView.setVisibility(View.GONE);
                    this.titleView.setText(item.getName());
                }
                break;
            }
            case ShareListAdapter.ITEM_ENTRY_COPY: {
                final IXwDiffableItem itemObject = item.getContent();

                if (itemObject instanceof XwCloudShare) {
                    final XwCloudShare share = (XwCloudShare) itemObject;

                    // Info combines the localized created label with the share's creation date
                    // formatted for display; the title shows the share's target path.
                    this.infoView.setText(String.format(Locale.getDefault(), "%s: %s", context.getResources().getString(R.string.lblStateCreated), DateUtils.formatDisplayDate(share.getCreatedAt(), false, true)));
                    this.titleView.setText(share.getTargetPath());
                }
                break;
            }
            case ShareListAdapter.ITEM_ENTRY_SEND: {
                // The send label is a format string that takes the app name as its argument.
                this.titleView.setText(String.format(Locale.getDefault(), resources.getString(R.string.lblShareSendLinkF), resources.getString(R.string.appName)));
                if (thumbnailView instanceof ImageView) {
                    ((ImageView) thumbnailView).setImageResource(R.drawable.va_ic_send_black_32dp);
                }
                break;
            }
            case ShareListAdapter.ITEM_ENTRY_SEND_EXTERNAL: {
                this.titleView.setText(R.string.lblShareSendLinkExternal);
                if (thumbnailView instanceof ImageView) {
                    ((ImageView) thumbnailView).setImageResource(R.drawable.va_ic_launch_black_32dp);
                }
                break;
            }
            case ShareListAdapter.ITEM_ENTRY_DELETE: {
                this.titleView.setText(R.string.lblShareDeleteLink);
                // Replaces the primary colour set above for both the text and, below, the icon
                // tint.
                this.titleView.setTextColor(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextRed, context.getTheme())));
                if (thumbnailView instanceof ImageView) {
                    ((ImageView) thumbnailView).setImageResource(R.drawable.va_ic_delete_black_32dp);
                    ((ImageView) thumbnailView).setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextRed, context.getTheme())));
                }
                break;
            }
            case ShareListAdapter.ITEM_EMPTY: {
                // The empty-state drawable is placed above the placeholder text.
                if (thumbnailView instanceof AppCompatTextView) {
                    ((AppCompatTextView) thumbnailView).setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ResourcesCompat.getDrawable(resources, R.drawable.va_ic_empty_black_48, context.getTheme()),
                            null,
                            null
                    );
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener == null) {
            return;
        }

        // The position is read at click time so it matches the current data, and RecyclerView
        // returns NO_POSITION if the row is no longer in the adapter.
        final int position = getAbsoluteAdapterPosition();
        itemClickListener.onItemClicked(itemView, (XwCloudActivityItem) savedState, position);
    }
}
