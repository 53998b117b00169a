/*
 * Binds one cloud file into a search-result row: its title, a dated subtitle, the folder it was
 * found in, the selection background, a thumbnail or file icon, and highlighting of the search
 * term. For an office document with no cached thumbnail, bindItem shows the icon and writes the
 * file's uuid into the itemView tag. It then starts a load through a CloudSyncManager that
 * getImageLoader creates lazily. The result comes back through imageCallback, which applies it
 * only while the tag and the reported uuid still match the bound file, and then clears the tag.
 * applyThumbnailMode switches margins and corner mode between the icon layout and the preview
 * layout.
 */
package app.cloud.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.ParcelableSpan;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.view.XwRoundedImageView;

import app.core.DateFormatter;
import app.core.FileIconHelper;

import java.util.Date;
import java.util.Locale;

import search.SearchResultHolder;

import app.auth2.SessionManager;

import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;

import app.util2.FileSizeFormatter;

public class CloudFileViewHolder extends SearchResultHolder {
    public final TextView titleLabel;
    public final TextView subtitleLabel;
    public final TextView folderLabel;
    public final XwRoundedImageView thumbnail;
    public final LinearLayout tagLayout;
    /**
     * Stays null until getImageLoader first needs it; getImageLoader attaches imageCallback only
     * to a loader it creates itself, so a value assigned here directly is returned without that
     * listener being set.
     */
    public CloudSyncManager imageLoader;

    /**
     * Receives thumbnail results from the loader; it runs on a recycled holder too, so it checks
     * against whatever file is bound at the moment the result arrives.
     */
    public final CloudListener imageCallback = new CloudEventAdapter() {
        @Override
        public void onThumbnailLoaded(Bitmap preview, String etag, boolean recreate, String error) {
            // The layout may have no thumbnail view, and in that case there is nothing to update.
            if (thumbnail == null) return;
            XwCloudFile file = (XwCloudFile) savedState;
            // bindItem sets the tag to the file's uuid only when it starts a load, so a missing or
            // different tag means this holder was rebound since then.
            if (file == null || file.getUuid() == null || !file.getUuid().equals(itemView.getTag())) {
                // No load is pending for the file bound now, so the result is dropped.
                itemView.setTag(null);
                return;
            }
            // The second argument is the uuid of the file the result was loaded for; a result for
            // a file bound here earlier is dropped while the current file's load is pending.
            if (!file.getUuid().equals(etag)) return;
            // On error the icon layout is kept (margins, no corner rounding, FIT_CENTER) and the
            // returned bitmap is shown, but it is not cached on the model.
            if (error != null) {
                applyThumbnailMode(0);
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnail.setImageBitmap(preview);
            } else {
                ((XwCloudFile) savedState).setThumbnail(preview);
                applyThumbnailMode(1);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setImageBitmap(preview);
            }

            // Clearing the tag ends the pending state, so a later bind of the same file can start
            // a new load if nothing was cached.
            itemView.setTag(null);
        }
    };
    public final FileSizeFormatter previewHelper = new FileSizeFormatter();

    public CloudFileViewHolder(Context context, int itemType, View view, ResultListener listener, FileIconHelper fileHelper, DateFormatter dateHelper) {
        super(context, itemType, view, listener, fileHelper, dateHelper);

        titleLabel = view.findViewById(R.id.lbl_title);
        subtitleLabel = view.findViewById(R.id.lbl_subtitle);
        folderLabel = view.findViewById(R.id.lbl_folder);
        thumbnail = view.findViewById(R.id.thumbnail_view);
        tagLayout = view.findViewById(R.id.tag_view);

        // Hide menu button on result itemView
        ImageButton menuButton = view.findViewById(R.id.btn_cloud_menu);
        if (menuButton != null) {
            menuButton.setVisibility(View.GONE);
        }
    }

    /**
     * Mode 0 is the icon layout: equal margins on all sides and corner mode 0. Other modes are the
     * preview layout. Image files go edge to edge with corner mode 2. Other files in mode 1 get
     * margins on the top and both sides with none at the bottom and corner mode 1, or just corner
     * mode 2 when no margins can be set. For non-image files, modes other than 0 and 1 change
     * nothing.
     */
    private void applyThumbnailMode(int mode) {
        // The image-type check below casts savedState, so nothing is changed before an item is
        // bound.
        if (savedState == null) return;

        // The dimension comes back in pixels as a float and is truncated, so 24.6 px becomes 24.
        int pad = (int) context.getResources().getDimension(R.dimen.largeElementSpacing);
        ViewGroup.MarginLayoutParams params = null;
        // Margins are changed only when the parent is a FrameLayout; otherwise params stays null
        // and only the corner mode changes.
        if (thumbnail.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        }

        if (mode == 0) {
            if (params != null) {
                params.setMargins(pad, pad, pad, pad);
            }
            thumbnail.setCornerMode(0);
        } else {
            if ("image".equalsIgnoreCase(((XwCloudFile) savedState).getMainType())) {
                if (params != null) {
                    params.setMargins(0, 0, 0, 0);
                }
                thumbnail.setCornerMode(2);
            } else {
                if (mode == 1) {
                    if (params != null) {
                        params.setMargins(pad, pad, pad, 0);
                        thumbnail.setCornerMode(1);
                    } else {
                        thumbnail.setCornerMode(2);
                    }
                }
            }
        }

        // The params are set again so that the margin change takes effect in the layout.
        if (params != null) {
            thumbnail.setLayoutParams(params);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Without a listener it returns false, so the long press is not consumed; with one it
        // returns true after the haptic feedback and the callback.
        if (listener == null) return false;

        int position = getAbsoluteAdapterPosition();
        itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        listener.onItemLongClick(itemView, (XwCloudFile) savedState, position);
        return true;
    }

    @Override
    public ParcelableSpan[] createHighlightSpans() {
        // A new bold span is built on each call, so no span object is ever shared between rows.
        return new ParcelableSpan[]{new StyleSpan(Typeface.BOLD)};
    }

    /**
     * @param model      cloud file
     * @param index      item index in recyclerview
     * @param pos        selected item
     * @param search     active search term
     * @param resources  resources object
     * @param sortByDate if true show the creation date else the modification date
     */
    public void bindItem(XwCloudFile model, int index, int pos, String search, Resources resources, boolean sortByDate) {
        // bindState runs first so that savedState holds this model before anything reads it. When
        // the model or the current user is null it returns at once, and the rest of the row keeps
        // whatever the previous binding left.
        super.bindState(model, index, pos, resources);
        XwUser user = SessionManager.getCurrentUser();

        if (model == null || user == null) {
            return;
        }

        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        itemView.setFocusable(true);
        // The transition name includes the uuid, so each row's thumbnail gets a name of its own.
        thumbnail.setTransitionName("image-" + model.getUuid());

        titleLabel.setText(model.getName());
        if (subtitleLabel != null) {
            // The flag chooses both the timestamp and its label together: true uses
            // getLastModified with the created label, false uses getVersion with the modified
            // label, and each is read as epoch milliseconds.
            Date date = new Date(sortByDate ? model.getLastModified() : model.getVersion());
            String dateText = new DateFormatter().formatDate(resources, date);
            subtitleLabel.setText(String.format("%s: %s", resources.getString(sortByDate ? R.string.lblCloudCreatedOrder : R.string.lblCloudModifiedOrder), dateText));
        }

        // set selected or normal background
        if ((listener != null && listener.isSelected(index)) || index == pos) {
            itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
        } else {
            itemView.setBackground(null);
        }

        // Set Folder path of item
        folderLabel.setText(String.format(Locale.getDefault(), resources.getString(R.string.lblFoundInF), model.getThumbnailPath()));

        // The tint is cleared first because directories get a tint further down, and a recycled
        // holder would otherwise carry it over to a file icon.
        thumbnail.setImageTintList(null);
        // A preview load is considered only for office documents with a uuid whose load is not
        // already pending here. When the tag already equals the uuid, control falls to the else
        // branch and shows the cached thumbnail or the icon without starting a second load.
        if (previewHelper.isOfficeDocument(model.getMainType(), model.getSubType()) && model.getUuid() != null && !model.getUuid().equals(itemView.getTag())) {
            if (model.getThumbnail() != null) {
                applyThumbnailMode(1);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setImageBitmap(model.getThumbnail());
            } else {
                applyThumbnailMode(0);
                // The tag has to be set before the load starts, because imageCallback drops any
                // result whose file uuid does not match the tag.
                itemView.setTag(model.getUuid());
                Drawable icon = itemState.getFileIconWithOptions(context, model, true);
                thumbnail.setImageDrawable(icon);
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // getImageLoader attaches imageCallback, so this request reports back to the same
                // holder; the static icon is passed along with the uuid and etag.
                getImageLoader().showNotification(model.getUuid(), 240, model.getEtag(), itemState.getFileIcon(context, model));
            }
        } else {
            // When a cached thumbnail exists and no preview is possible, the cached thumbnail is
            // shown.
            if (model.getThumbnail() == null) {
                applyThumbnailMode(0);
                thumbnail.setImageBitmap(null);
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Drawable icon = itemState.getFileIconWithOptions(context, model, true);
                // Only directories get the colorCloudList tint; file icons keep the null tint set
                // above.
                if (model.isDirectory()) {
                    thumbnail.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorCloudList, context.getTheme())));
                }
                thumbnail.setImageDrawable(icon);
            } else {
                applyThumbnailMode(1);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setImageBitmap(model.getThumbnail());
            }
        }

        // Clear the tags and hide the tag view when it is empty
        tagLayout.removeAllViews();
        // Nothing is added back after removeAllViews, so as written this bind leaves the tag row
        // invisible; the margin branch runs only when children are present.
        if (tagLayout.getChildCount() > 0) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tagLayout.getLayoutParams();
            params.rightMargin = (int) resources.getDimension(R.dimen.smallElementSpacing);
            tagLayout.setLayoutParams(params);
        } else {
            tagLayout.setVisibility(View.INVISIBLE);
        }

        // Highlight matching text
        String title = titleLabel.getText().toString();
        // A layout without a subtitle passes an empty string, so highlighting still gets two
        // texts.
        String subtitle = subtitleLabel == null ? "" : subtitleLabel.getText().toString();
        highlightMatches(search, title, subtitle);
    }


    public CloudSyncManager getImageLoader() {
        // One loader is created per holder on first use and reused for every later bind of that
        // holder.
        if (imageLoader != null) return imageLoader;

        imageLoader = new CloudSyncManager(context);
        imageLoader.setListener(imageCallback);
        return imageLoader;
    }
}
