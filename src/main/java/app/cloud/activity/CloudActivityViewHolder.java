/*
 * Binds one XwCloudActivityItem to a row view whose layout the adapter chose. Depending on the row
 * type it fills the title, subtitle and info texts or builds a list of detail rows, and for folder
 * and file panes it draws a thumbnail of the adapter's file. Event content is handled after the
 * per-type switch and can overwrite those texts. Office documents with no cached thumbnail are
 * requested through a lazily created CloudSyncManager. That loader's listener writes the bitmap
 * back into the file and the image view, and the view's tag holds the file uuid while a request is
 * pending.
 */
package app.cloud.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.auth2.SessionManager;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;
import app.util2.DateUtils;
import app.util2.FileSizeFormatter;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudAttribute;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudEvent;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.components.cloud.event.XwCloudActivityItem;
import de.almelor.project.android.xworks.view.XwRoundedImageView;

import java.util.Date;
import java.util.Locale;

public class CloudActivityViewHolder extends StatefulViewHolder implements View.OnClickListener {
    /**
     * Each view is looked up by id in whichever layout was inflated for this row, so any of these
     * fields is null when that layout lacks the id.
     */
    public final ViewGroup contentContainer;
    public final View thumbnailView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView infoView;

    public final Context context;
    public final FileIconHelper thumbnailProvider;
    public final ItemClickListener listener;

    /**
     * The file the adapter held when this holder was created. setThumbnail in imageLoadListener
     * writes into this same object.
     */
    public final XwCloudFile file;
    public final FileSizeFormatter fileFormatter;
    /**
     * Stays null until getImageLoader creates it on first use.
     */
    public CloudSyncManager imageLoader;

    public CloudActivityViewHolder(final @NonNull Context context,
                                   final @NonNull FileIconHelper thumbnailProvider,
                                   final XwCloudFile file,
                                   final int type,
                                   final @NonNull View view,
                                   final @NonNull ItemClickListener listener) {
        super(view);

        this.context = context;
        this.thumbnailProvider = thumbnailProvider;
        this.file = file;
        this.listener = listener;
        this.fileFormatter = new FileSizeFormatter();
        this.contentContainer = view.findViewById(R.id.content_container);
        this.thumbnailView = view.findViewById(R.id.thumbnail_view);
        this.titleView = view.findViewById(R.id.lbl_title);
        this.subtitleView = view.findViewById(R.id.lbl_subtitle);
        this.infoView = view.findViewById(R.id.lbl_info);
        this.itemView.setOnClickListener(this);
    }

    @Override
    public void bindState(final Parcelable savedState, final int position, final int totalCount, final Resources resources) {
        // The cast expects the stored state to be an XwCloudActivityItem.
        populate((XwCloudActivityItem) savedState, position, totalCount, resources);
    }

    @Override
    public void onClick(final View view) {
        final int position;

        if (this.listener == null) {
            return;
        }

        // RecyclerView returns NO_POSITION (-1) when the holder is not bound to a position, and
        // that value is passed on unchanged.
        position = getAbsoluteAdapterPosition();
        this.listener.onItemClick(this.itemView, (XwCloudActivityItem) this.savedState, position);
    }

    /**
     * State 0 insets the image on all sides with square corners (corner mode 0). Any other state
     * gives image files no margins and corner mode 2. State 1 for a non-image file keeps three
     * margins with a zero bottom margin and uses corner mode 1, or corner mode 2 when the parent
     * params are not a FrameLayout. For example, state 1 for a PDF with a 16px spacing gives
     * margins 16, 16, 16, 0.
     */
    public final void updateThumbnailLayout(final int state) {
        final ViewGroup.MarginLayoutParams spec;
        final int margin;

        // This does nothing without a file or when the thumbnail view is not an
        // XwRoundedImageView.
        if (this.file == null || !(this.thumbnailView instanceof XwRoundedImageView)) {
            return;
        }

        // getDimension returns float pixels, and the cast truncates them, so 16.5 becomes 16.
        margin = (int) this.context.getResources().getDimension(R.dimen.largeElementSpacing);

        // Margins are only adjusted when the thumbnail sits in a FrameLayout. Corner modes change
        // either way.
        if (this.thumbnailView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            spec = (FrameLayout.LayoutParams) this.thumbnailView.getLayoutParams();
        } else {
            spec = null;
        }

        if (state == 0) {
            if (spec != null) {
                spec.setMargins(margin, margin, margin, margin);
            }

            ((XwRoundedImageView) this.thumbnailView).setCornerMode(0);
        } else if ("image".equalsIgnoreCase(file.getMainType())) {
            if (spec != null) {
                spec.setMargins(0, 0, 0, 0);
            }

            ((XwRoundedImageView) this.thumbnailView).setCornerMode(2);
        } else if (state == 1) {
            if (spec != null) {
                spec.setMargins(margin, margin, margin, 0);
                ((XwRoundedImageView) this.thumbnailView).setCornerMode(1);
            } else {
                ((XwRoundedImageView) this.thumbnailView).setCornerMode(2);
            }
        }

        // The params are set again so the changed margins are applied to the view.
        if (spec != null) {
            this.thumbnailView.setLayoutParams(spec);
        }
    }

    /**
     * Appends a pair of TextViews: a full-width header in subtitle style, then the content in
     * title style. The content gets a bottom margin of largeElementSpacing, which separates one
     * pair from the next.
     */
    public final void addDetailRow(final @NonNull Context context,
                              final String title,
                              final String content,
                              final @NonNull ViewGroup container,
                              final @NonNull Resources resources) {
        final TextView headerView;
        final TextView contentView;
        final LinearLayout.LayoutParams contentSpec;

        headerView = new TextView(context);
        headerView.setTextAppearance(R.style.XwTheme_Subtitle);
        headerView.setText(title);
        container.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextAppearance(R.style.XwTheme_Title);

        contentSpec = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentSpec.bottomMargin = (int) resources.getDimension(R.dimen.largeElementSpacing);

        container.addView(contentView, contentSpec);
    }

    /**
     * Called from bindState. It calls the base class bindState (not this class's override), so
     * there is no recursion. It then fills views by row type and finally applies any event
     * content.
     */
    public void populate(final @NonNull XwCloudActivityItem savedState, final int position, final int totalCount, final @NonNull Resources resources) {
        final XwCloudShare share;
        final XwTag tag;

        String url;
        String description;
        String details;
        String s;
        String date;
        int i;

        super.bindState(savedState, position, totalCount, resources);

        if (savedState == null) {
            return;
        }

        String[] months = resources.getStringArray(R.array.listMonths);

        switch (getItemViewType()) {
            case CloudActivityAdapter.ROW_TYPE_FILE_FOLDER:
                this.titleView.setText(savedState.getName());
                break;

            case CloudActivityAdapter.ROW_TYPE_FOLDER_PANE:
                // Holders are recycled, so earlier detail rows must be cleared or each bind would
                // append another full set.
                contentContainer.removeAllViews();

                addDetailRow(this.context, resources.getString(R.string.lblCloudItemType), resources.getString(R.string.lblFolder), contentContainer, resources);
                addDetailRow(this.context, resources.getString(R.string.lblCloudItemLocation), file.getLink(), contentContainer, resources);
                addDetailRow(this.context, resources.getString(R.string.lblStateCreated), DateUtils.formatDisplayDate(this.file.getLastModified(), false, true), contentContainer, resources);
                addDetailRow(this.context, resources.getString(R.string.lblStateModified), DateUtils.formatDisplayDate(this.file.getVersion(), false, true), contentContainer, resources);

                if (this.file.isArchive()) {
                    // A depth of 1 uses the singular text. Any other depth is divided by 365 with
                    // integer division, so 3650 gives 10 and 400 gives 1.
                    if (file.getDepth() == 1) {
                        s = resources.getString(R.string.lblCloudItemArchiveRetention);
                    } else {
                        s = String.format(resources.getString(R.string.lblCloudItemArchiveRetentionPluralF), file.getDepth() / 365);
                    }
                    /* the order is a 1-based month number */
                    s += "\n" + String.format(resources.getString(R.string.lblCloudItemArchiveBusinessYearF), months[Math.min(months.length, Math.max(1, this.file.getOrder()))-1]);
                    // The month index above clamps the order into 1..months.length before
                    // subtracting one. With twelve months, an order of 0 shows the first month and
                    // 13 shows the last.
                    addDetailRow(this.context, resources.getString(R.string.lblCloudItemArchiveDetails), s, contentContainer, resources);
                }

                // Folder panes also need the image part of the detail layout drawn.
                bindThumbnail(resources);
                break;

            case CloudActivityAdapter.ROW_TYPE_FILE_PANE:
                contentContainer.removeAllViews();

                // The type is shown as main and sub type joined by a slash, so image and png give
                // image/png.
                addDetailRow(this.context, resources.getString(R.string.lblCloudItemType), String.format("%s/%s", file.getMainType(), this.file.getSubType()), contentContainer, resources);
                addDetailRow(this.context, resources.getString(R.string.lblCloudItemLocation), file.getLink(), contentContainer, resources);
                addDetailRow(this.context, resources.getString(R.string.lblCloudItemSize), FileSizeFormatter.formatFileSize(this.file.getSize(), true), contentContainer, resources);
                addDetailRow(this.context, resources.getString(R.string.lblStateCreated), DateUtils.formatDisplayDate(this.file.getLastModified(), false, true), contentContainer, resources);
                addDetailRow(this.context, resources.getString(R.string.lblStateModified), DateUtils.formatDisplayDate(this.file.getVersion(), false, true), contentContainer, resources);

                if (this.file.isArchive()) {
                    // For archived files, the expiry line formats getCachedAt as a display date.
                    addDetailRow(this.context, resources.getString( R.string.lblCloudItemArchiveDetails),
                            String.format(resources.getString(R.string.lblCloudItemArchiveExpiresF), DateUtils.formatDisplayDate(this.file.getCachedAt(), false, false)), contentContainer, resources);
                }

                bindThumbnail(resources);
                break;

            case CloudActivityAdapter.ROW_TYPE_FILE_FULLTEXT:
                // Full-text rows show the file's thumbnail path field, cut to at most 128
                // characters. substring only runs when hasThumbnailPath is true; otherwise the
                // not-available text is shown.
                s = this.file.getThumbnailPath();
                this.titleView.setText(!this.file.hasThumbnailPath() ? this.context.getResources().getString(R.string.lblCloudItemNotAvailable) : s.substring(0, Math.min(128, s.length())));
                break;

            case CloudActivityAdapter.ROW_TYPE_FILE_ATTRIBUTE:
                // Attribute rows whose content is an event are left to the event block below. Any
                // other content is cast to XwCloudAttribute, and a null or empty revision is shown
                // as "-".
                if (!(savedState.getContent() instanceof XwCloudEvent)) {
                    final XwCloudAttribute attribute;

                    attribute = (XwCloudAttribute) savedState.getContent();
                    this.infoView.setText(R.string.lblAttributeDescription);
                    this.titleView.setText(attribute.getRevision() == null || attribute.getRevision().isEmpty() ? "-" : attribute.getRevision());
                }
                break;

            case CloudActivityAdapter.ROW_TYPE_FILE_SHARE:
                // Share rows whose content is not an XwCloudShare leave their views untouched.
                share = savedState.getContent() instanceof XwCloudShare ? (XwCloudShare) savedState.getContent() : null;

                if (share != null) {
                    this.infoView.setText(String.format(Locale.getDefault(), "%s: %s",
                            this.context.getResources().getString(R.string.lblStateCreated),
                            DateUtils.formatDisplayDate(share.getCreatedAt(), false, true)));

                    this.titleView.setText(share.getTargetPath());
                }
                break;

            case CloudActivityAdapter.ROW_TYPE_FILE_EVENT_SYSTEM:
                // System event rows set nothing here. The event block fills their subtitle and
                // info but never their title.
                break;

            case CloudActivityAdapter.ROW_TYPE_TAG_OPTIONS:
                this.titleView.setText(resources.getString(R.string.actionManageTags));
                break;

            case CloudActivityAdapter.ROW_TYPE_FILE_TAG:
                if (savedState.getContent() instanceof XwTag) {
                    tag = (XwTag) savedState.getContent();
                    this.titleView.setText(tag.getName());
                    // The tag's title is parsed as a color string, so "#FF0000" tints the
                    // thumbnail red. Color.parseColor throws IllegalArgumentException for text it
                    // cannot parse.
                    this.thumbnailView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(tag.getTitle())));
                }
                break;

            default:
                break;
        }

        // This runs for any row type whose content is an XwCloudEvent, after the switch, so it
        // overwrites subtitle and info set above.
        if (savedState.getContent() instanceof XwCloudEvent) {
            final XwCloudEvent event;
            final DateFormatter dateFormatter;

            event = (XwCloudEvent) savedState.getContent();
            // lastModified is read as epoch milliseconds for java.util.Date.
            dateFormatter = new DateFormatter();

            date = dateFormatter.formatDate(resources, new Date(event.getLastModified()));
            details = event.getTitle();
            // The resource name is built from the notes, so notes "upload" look up the string
            // lblEventLog_upload.
            url = String.format("lblEventLog_%s", event.getNotes());

            // The location is skipped when it is null, the text "null" in any case, or empty.
            if (event.getLocation() != null && !"null".equalsIgnoreCase(event.getLocation()) && !event.getLocation().isEmpty()) {
                final String[] l = event.getLocation().split(";");
                description = "";
                i = 0;

                // Parts are joined with commas, and the last one with " und ". "A;B;C" gives "A, B
                // und C", "A;B" gives "A und B", and a single "A" stays "A".
                for (String location : l) {
                    if (i == 0) {
                        description = location;
                    } else if (i == l.length - 1) {
                        description += String.format(" und %s", location);
                    } else {
                        description += String.format(", %s", location);
                    }

                    i++;
                }
            } else {
                description = "";
            }

            try {
                final int stringId;

                // getIdentifier yields 0 for an unknown name, and getString(0) then throws, which
                // lands in the catch below.
                stringId = getStringResourceId(resources, url);
                details = resources.getString(stringId);
            } catch (Exception e) {
                /* no localized text for this event, keep the event title */
            }

            this.subtitleView.setText(details);
            this.infoView.setText(date);

            // System event rows keep their title. Other rows show the joined locations, or the
            // event description when there are none.
            if (getItemViewType() != CloudActivityAdapter.ROW_TYPE_FILE_EVENT_SYSTEM) {
                if (!description.isEmpty()) {
                    this.titleView.setText(description);
                } else {
                    this.titleView.setText(event.getDescription());
                }
            }
        }
    }

    /**
     * Each holder creates one CloudSyncManager on first use and attaches imageLoadListener to it
     * once.
     */
    public CloudSyncManager getImageLoader() {
        if (this.imageLoader != null) {
            return this.imageLoader;
        }

        this.imageLoader = new CloudSyncManager(context);
        this.imageLoader.setListener(this.imageLoadListener);

        return this.imageLoader;
    }

    /**
     * Three cases: directories get a tinted inset icon; office documents not already requested
     * show a cached thumbnail, or an icon plus a load request; any other file without a thumbnail
     * gets an inset icon. While a request is pending, the tag equals the uuid, so the office case
     * is skipped and the third case redraws the icon without asking again.
     */
    public final void bindThumbnail(final Resources resources) {
        final ImageView imageView;
        final Drawable icon;

        imageView = (ImageView) this.thumbnailView;

        // The tint is cleared first so a tint from an earlier directory bind does not carry over
        // to a thumbnail.
        imageView.setImageTintList(null);

        if (this.file.isDirectory()) {
            updateThumbnailLayout(0);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            icon = this.thumbnailProvider.getFileIconWithOptions(this.context, this.file, false);
            if (this.file.isDirectory()) {
                imageView.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorCloudList, this.context.getTheme())));
            }

            imageView.setImageDrawable(icon);
        } else if (this.fileFormatter.isOfficeDocument(this.file.getMainType(), this.file.getSubType())
                && this.file.getUuid() != null && !this.file.getUuid().equals(imageView.getTag())) {
            if (this.file.getThumbnail() != null) {
                updateThumbnailLayout(1);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(this.file.getThumbnail());
            } else {
                updateThumbnailLayout(0);
                // Tagging the view with the uuid marks the request as pending for later binds of
                // this file.
                imageView.setTag(this.file.getUuid());
                imageView.setImageDrawable(this.thumbnailProvider.getFileIconWithOptions(this.context, this.file, false));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // The request goes to the loader from getImageLoader, whose listener is
                // imageLoadListener.
                getImageLoader().showNotification(this.file.getUuid(), 420, this.file.getEtag(), this.thumbnailProvider.getFileIcon(this.context, this.file));
            }
        } else if (this.file.getThumbnail() == null) {
            updateThumbnailLayout(0);
            imageView.setImageBitmap(null);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            icon = this.thumbnailProvider.getFileIconWithOptions(this.context, this.file, false);
            if (this.file.isDirectory()) {
                imageView.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorCloudGrid, this.context.getTheme())));
            }

            imageView.setImageDrawable(icon);
        }
    }

    /**
     * Looks up a string resource by name in the package SessionManager reports. It returns 0 when
     * no such resource exists.
     */
    public final int getStringResourceId(final @NonNull Resources resources, final @NonNull String name) {
        return resources.getIdentifier(name, "string", SessionManager.getAppPackageName());
    }

    /**
     * On error, the bitmap passed in is shown inset and the tag is kept, so later binds of this
     * file show the plain icon. On success, the bitmap is cached on the file and shown cropped,
     * and the tag is cleared.
     */
    public final CloudListener imageLoadListener = new CloudEventAdapter() {
        @Override
        public void onThumbnailLoaded(final Bitmap bitmap, final String uuid, final boolean fullsize, final String error) {
            final View thumbnailView;

            thumbnailView = CloudActivityViewHolder.this.thumbnailView;

            if (!(thumbnailView instanceof ImageView)) {
                return;
            }

            if (error != null) {
                updateThumbnailLayout(0);
                ((ImageView) thumbnailView).setScaleType(ImageView.ScaleType.FIT_CENTER);
                ((ImageView) thumbnailView).setImageBitmap(bitmap);
            } else {
                // Storing the bitmap on the shared file lets the next bind take the
                // cached-thumbnail path instead of requesting again.
                file.setThumbnail(bitmap);

                updateThumbnailLayout(1);
                ((ImageView) thumbnailView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                ((ImageView) thumbnailView).setImageBitmap(bitmap);
                // Clearing the pending marker lets bindThumbnail's office case match this file
                // again and use the cached bitmap.
                thumbnailView.setTag(null);
            }
        }
    };

    public interface ItemClickListener {
        void onItemClick(final View view, final XwCloudActivityItem savedState, final int position);
    }
}
