/*
 * Binds one cloud-file row in a RecyclerView list. bindFile picks a compact layout (view type 2)
 * or a detailed layout with thumbnails (view type 3); view type 0 only wires the title click. The
 * bound file lives in the inherited savedState, and the click handlers and the thumbnail callback
 * cast it back to XwCloudFile. For an office document with no cached bitmap, bindDetailed shows an
 * icon, tags itemView with the file's UUID as a pending request, and asks a lazily built
 * CloudSyncManager for the thumbnail. loadCallback later applies the bitmap only if the row still
 * holds that file, then clears the tag.
 */
package app.cloud;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.recycler.StatefulViewHolder;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.auth2.SessionManager;
import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.util2.FileSizeFormatter;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.view.XwRoundedImageView;

import java.util.Date;

public class CloudFileViewHolder extends StatefulViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final Context context;
    public final CloudFileListener listener;
    public final TextView titleView;
    public final TextView subtitleView;
    public final XwRoundedImageView thumbnailView;
    public final LinearLayout tagContainer;
    /**
     * Used here only for isOfficeDocument, which decides whether bindDetailed requests a thumbnail
     * at all.
     */
    public final FileSizeFormatter changeDetector;
    public final FileIconHelper iconProvider;
    /**
     * Stays null until getImageLoader is first called, which happens only when an office document
     * without a cached thumbnail is bound.
     */
    public CloudSyncManager imageLoader;
    /**
     * Receives thumbnail results requested through imageLoader. Holders are recycled, so a result
     * can arrive after this row was rebound to another file; comparing the UUID with savedState
     * stops it from painting the wrong row.
     */
    public final CloudListener loadCallback = new CloudEventAdapter() {
        @Override
        public void onThumbnailLoaded(Bitmap thumbnail, String fileId, boolean imageType, String url) {
            // The layout may lack a thumbnail view, in which case findViewById left this null.
            if (thumbnailView == null) return;
            if (savedState == null || fileId == null || !fileId.equals(((XwCloudFile) savedState).getUuid())) {
                // The row now shows another file; only the pending request marker is dropped.
                if (fileId != null && fileId.equals(itemView.getTag())) itemView.setTag(null);
                return;
            }
            // A non-null url shows the bitmap fitted inside the padded icon frame (mode 0) and
            // does not store it. A null url stores the bitmap on the item, so the next bind of
            // this file shows it directly through the cached-thumbnail branch in bindDetailed,
            // cropped in mode 1.
            if (url != null) {
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnailView.setImageBitmap(thumbnail);
                applyThumbnailMode(0);
            } else {
                ((XwCloudFile) savedState).setThumbnail(thumbnail);
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnailView.setImageBitmap(thumbnail);
                applyThumbnailMode(1);
            }
            // Clearing the pending marker lets a later bindDetailed of this file pass the tag
            // check and request again if needed.
            itemView.setTag(null);
        }
    };

    public CloudFileViewHolder(Context context, FileIconHelper iconProvider, int itemViewType, View itemView, CloudFileListener listener) {
        super(itemView);
        this.context = context;
        this.iconProvider = iconProvider;
        this.listener = listener;
        changeDetector = new FileSizeFormatter();
        titleView = itemView.findViewById(R.id.lbl_title);
        subtitleView = itemView.findViewById(R.id.lbl_subtitle);
        thumbnailView = itemView.findViewById(R.id.thumbnail_view);
        tagContainer = itemView.findViewById(R.id.tag_view);
        ImageButton bt = itemView.findViewById(R.id.btn_cloud_menu);
        // The menu button appears only when the listener is in selection mode at construction
        // time, and it then reports through onClick like the row itself.
        if (bt != null) {
            if (listener != null && listener.isSelectionMode()) {
                bt.setVisibility(View.VISIBLE);
                bt.setOnClickListener(this);
            } else {
                bt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mode 0 is the icon look: equal margins on all four sides and corner mode 0. For any other
     * mode, a file whose main type is "image" (case-insensitive) gets no margins and corner mode
     * 2. Mode 1 on other files keeps margins on left, top and right only and uses corner mode 1,
     * or corner mode 2 when the view's params are not FrameLayout params. For example, mode 1 on a
     * non-image file with a 16px largeElementSpacing gives margins 16,16,16,0.
     */
    private void applyThumbnailMode(int mode) {
        // Returns early when nothing is bound, because the image check reads the bound file's main
        // type.
        if (savedState == null) return;
        int margin = (int) context.getResources().getDimension(R.dimen.largeElementSpacing);
        FrameLayout.LayoutParams lp = thumbnailView.getLayoutParams() instanceof FrameLayout.LayoutParams ?
                (FrameLayout.LayoutParams) thumbnailView.getLayoutParams() : null;
        if (mode == 0) {
            if (lp != null) {
                lp.setMargins(margin, margin, margin, margin);
            }
            thumbnailView.setCornerMode(0);
        } else if ("image".equalsIgnoreCase(((XwCloudFile) savedState).getMainType())) {
            if (lp != null) {
                lp.setMargins(0,0,0,0);
            }
            thumbnailView.setCornerMode(2);
        } else if (mode == 1) {
            if (lp != null) {
                lp.setMargins(margin, margin, margin, 0);
                thumbnailView.setCornerMode(1);
            } else {
                thumbnailView.setCornerMode(2);
            }
        }
        // Re-assigning the params makes the edited margins take effect on the next layout pass.
        if (lp != null) thumbnailView.setLayoutParams(lp);
    }

    /**
     * Serves both the whole row and, in selection mode, the menu button; the listener gets the
     * clicked view so it can tell them apart. The position is read at click time and can be
     * RecyclerView.NO_POSITION while the row is being removed.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) return;
        int adapterPosition = getAbsoluteAdapterPosition();
        listener.onItemClick(v, ((XwCloudFile) savedState), adapterPosition);
    }

    /**
     * Always passes the whole row, not the pressed view. With a listener the event is consumed;
     * without one it returns false so the long press is left to the system.
     */
    @Override
    public boolean onLongClick(View v) {
        if (listener == null) return false;
        int adapterPosition = getAbsoluteAdapterPosition();
        listener.onItemLongClick(itemView, ((XwCloudFile) savedState), adapterPosition);
        return true;
    }

    public void onRecycle() {

    }

    /**
     * Adds a new ImageView whose tint is the color resource resolved through the context's theme.
     * Callers pass one LayoutParams object for all icons in a pass, so every icon gets the same
     * square size.
     */
    public final void addStatusIcon(LinearLayout layout, LinearLayout.LayoutParams lp, int icon, int iconColor, int padding) {
        ImageView iv = new ImageView(context);
        iv.setColorFilter(context.getResources().getColor(iconColor, context.getTheme()));
        iv.setImageResource(icon);
        iv.setPadding(padding, padding, padding, padding);
        layout.addView(iv, lp);
    }

    /**
     * The base bindState runs first, so savedState holds the item before any branch or later
     * callback reads it. Nothing else is bound when the item is null or SessionManager has no
     * current user, and the row keeps its previous content. View types other than 0, 2 and 3 get
     * only the base binding.
     */
    public void bindFile(XwCloudFile item, int position, int mySelectedPosition, Resources resources, boolean useCreatedDate, boolean isTablet) {
        super.bindState(item, position, mySelectedPosition, resources);
        XwUser user = SessionManager.getCurrentUser();
        if (item == null || user == null) return;
        switch (getItemViewType()) {
            case 0:
                titleView.setOnClickListener(this);
                break;
            case 2:
                bindCompact(item, position, mySelectedPosition, resources, useCreatedDate, isTablet);
                break;
            case 3:
                bindDetailed(item, position, mySelectedPosition, resources, useCreatedDate, isTablet);
                break;
        }
    }

    public final void bindDetailed(XwCloudFile item, int position, int mySelectedPosition, Resources resources, boolean useCreatedDate, boolean isTablet) {
        // Gives each row's thumbnail a distinct transition name built from the file UUID, for
        // shared-element transitions.
        thumbnailView.setTransitionName("image-" + item.getUuid());
        titleView.setText(item.getName());
        if (subtitleView != null) {
            // useCreatedDate picks getLastModified with the created label, otherwise getVersion
            // with the modified label. Either value is read by Date as epoch milliseconds.
            Date date = new Date(useCreatedDate ? item.getLastModified() : item.getVersion());
            String dateText = new DateFormatter().formatDate(resources, date);
            subtitleView.setText(String.format("%s: %s", resources.getString(useCreatedDate ?
                    R.string.lblCloudCreatedOrder : R.string.lblCloudModifiedOrder), dateText));
        }
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        // The row is highlighted when the listener reports the position as selected or when it
        // equals mySelectedPosition. The else branch clears a highlight left over from an earlier
        // binding of this recycled view.
        if ((listener != null && listener.isSelected(position)) || position == mySelectedPosition) {
            itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
        } else {
            itemView.setBackground(null);
        }
        thumbnailView.setImageTintList(null);
        // The tag check skips this branch while a request for the same UUID is still pending. A
        // rebind during loading then falls through to the icon or cached-bitmap branches below and
        // issues no duplicate request.
        if (changeDetector.isOfficeDocument(item.getMainType(), item.getSubType()) &&
                item.getUuid() != null && !item.getUuid().equals(itemView.getTag())) {
            if (item.getThumbnail() != null) {
                applyThumbnailMode(1);
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnailView.setImageBitmap(item.getThumbnail());
            } else {
                applyThumbnailMode(0);
                itemView.setTag(item.getUuid());
                Drawable icon = iconProvider.getFileIconWithOptions(context, item, isTablet);
                thumbnailView.setImageDrawable(icon);
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Requests a thumbnail using the UUID, the value 240, the etag and the plain file
                // icon. The tag set just above marks the request as pending, and the result
                // returns through loadCallback.
                getImageLoader().showNotification(item.getUuid(), 240, item.getEtag(), iconProvider.getFileIcon(context, item));
            }
        } else if (item.getThumbnail() == null) {
            applyThumbnailMode(0);
            thumbnailView.setImageBitmap(null);
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Drawable icon = iconProvider.getFileIconWithOptions(context, item, isTablet);
            thumbnailView.setImageDrawable(icon);
        } else {
            applyThumbnailMode(1);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailView.setImageBitmap(item.getThumbnail());
        }
        // Indicators are rebuilt on every bind because the container is reused across different
        // files.
        tagContainer.removeAllViews();
        addIndicators(tagContainer, item);
        // On tablets a non-empty container gets a small right margin and keeps its visibility; a
        // tablet row with no indicators keeps whatever margin it had before. On phones an empty
        // container becomes INVISIBLE, which still reserves its space. The cast requires the
        // container to sit directly in a ConstraintLayout.
        if (isTablet && tagContainer.getChildCount() > 0) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tagContainer.getLayoutParams();
            lp.rightMargin = (int) resources.getDimension(R.dimen.smallElementSpacing);
            tagContainer.setLayoutParams(lp);
        } else if (!isTablet) {
            tagContainer.setVisibility(tagContainer.getChildCount() == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Shares the text, click and selection handling of bindDetailed. It always shows the file icon
     * in mode 0, never requests a thumbnail, and its indicators leave out the archive lock.
     */
    public final void bindCompact(XwCloudFile item, int position, int mySelectedPosition, Resources resources, boolean useCreatedDate, boolean isTablet) {
        thumbnailView.setTransitionName("image-" + item.getUuid());
        titleView.setText(item.getName());
        if (subtitleView != null) {
            Date date = new Date(useCreatedDate ? item.getLastModified() : item.getVersion());
            String dateText = new DateFormatter().formatDate(resources, date);
            subtitleView.setText(String.format("%s: %s", resources.getString(useCreatedDate ?
                    R.string.lblCloudCreatedOrder : R.string.lblCloudModifiedOrder), dateText));
        }
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        if ((listener != null && listener.isSelected(position)) || position == mySelectedPosition) {
            itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
        } else {
            itemView.setBackground(null);
        }
        thumbnailView.setImageTintList(null);
        applyThumbnailMode(0);
        thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable icon = iconProvider.getFileIconWithOptions(context, item, isTablet);
        // The tint recolors the whole icon drawable with colorCloudList, overriding the icon's own
        // colors.
        thumbnailView.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorCloudList, context.getTheme())));
        thumbnailView.setImageDrawable(icon);
        tagContainer.removeAllViews();
        addIndicatorsCompact(tagContainer, item);
        if (isTablet && tagContainer.getChildCount() > 0) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tagContainer.getLayoutParams();
            lp.rightMargin = (int) resources.getDimension(R.dimen.smallElementSpacing);
            tagContainer.setLayoutParams(lp);
        } else if (!isTablet) {
            tagContainer.setVisibility(tagContainer.getChildCount() == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Adds icons in a fixed order: star for offline, pin for pinned (green when locked, otherwise
     * the primary text color), lock for archive, and share for shared. A file with all four flags
     * gets four icons. Only the share icon has padding, 4 px on each side.
     */
    public final void addIndicators(LinearLayout tagContainer, XwCloudFile item) {
        int size = (int) context.getResources().getDimension(R.dimen.iconSizeSmall);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        if (item.isOffline()) {
            addStatusIcon(tagContainer, lp, R.drawable.va_ic_star_filled_black_32dp, R.color.colorYellow, 0);
        }
        if (item.isPinned()) {
            if (item.isLocked()) {
                addStatusIcon(tagContainer, lp, R.drawable.va_ic_offline_pin_black_32dp, R.color.colorGreen, 0);
            } else {
                addStatusIcon(tagContainer, lp, R.drawable.va_ic_offline_pin_black_32dp, R.color.colorTextPrimary, 0);
            }
        }
        if (item.isArchive()) {
            addStatusIcon(tagContainer, lp, R.drawable.va_ic_lock_black_32dp, R.color.colorTextPrimary, 0);
        }
        if (item.isShared()) {
            addStatusIcon(tagContainer, lp, R.drawable.va_ic_share_black_32dp, R.color.colorTextPrimary, 4);
        }
    }

    /**
     * Uses the same icons and colors as addIndicators but omits the archive lock and puts the pin
     * before the star.
     */
    public final void addIndicatorsCompact(LinearLayout tagContainer, XwCloudFile item) {
        int size = (int) context.getResources().getDimension(R.dimen.iconSizeSmall);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        if (item.isPinned()) {
            if (item.isLocked()) {
                addStatusIcon(tagContainer, lp, R.drawable.va_ic_offline_pin_black_32dp, R.color.colorGreen, 0);
            } else {
                addStatusIcon(tagContainer, lp, R.drawable.va_ic_offline_pin_black_32dp, R.color.colorTextPrimary, 0);
            }
        }
        if (item.isOffline()) {
            addStatusIcon(tagContainer, lp, R.drawable.va_ic_star_filled_black_32dp, R.color.colorYellow, 0);
        }
        if (item.isShared()) {
            addStatusIcon(tagContainer, lp, R.drawable.va_ic_share_black_32dp, R.color.colorTextPrimary, 4);
        }
    }

    /**
     * Creates one CloudSyncManager per holder on first use and wires it to loadCallback. Later
     * calls reuse it, so every request from this holder reports to the same callback.
     */
    public CloudSyncManager getImageLoader() {
        if (imageLoader != null) return imageLoader;
        imageLoader = new CloudSyncManager(context);
        imageLoader.setListener(loadCallback);
        return imageLoader;
    }

    /**
     * isSelectionMode is read only in the constructor, so changing it later does not show or hide
     * the menu button on holders that already exist.
     */
    public interface CloudFileListener {
        void onItemClick(View v, XwCloudFile data, int position);
        boolean isSelected(int position);
        void onItemLongClick(View itemView, XwCloudFile data, int position);
        boolean isSelectionMode();
    }
}
