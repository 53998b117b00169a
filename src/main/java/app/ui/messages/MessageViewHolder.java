package app.ui.messages;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.auth2.SessionManager;
import app.db.message.Priority;
import app.messages.sync.CacheListenerAdapter;
import app.messages.sync.MessageCacheManager;
import app.messages.sync.MessageListener;
import search.SearchResultHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.ParcelableSpan;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.view.XwContactImageView;

import java.util.Locale;

/**
 * ViewHolder for message items in a search result list.
 *
 * <p>Extends {@link SearchResultHolder} with message-specific views:
 * sender, subject, body preview, date, folder, unread indicator,
 * flagged button, priority icon, attachment icon and answered/forwarded icon.</p>
 *
 * <p>Click handling:</p>
 * <ul>
 *   <li>Click on item → the listener's item click callback</li>
 *   <li>Long click on item, click on the selection icon or the sender avatar →
 *       the listener's long click callback</li>
 *   <li>Click on flag button → the listener's action callback</li>
 * </ul>
 *
 * <h3>Bind Flow</h3>
 * <pre>
 * bind(searchable, position, selectedPosition, query, resources)
 *   → bindMessage(message, position, selectedPosition, query, resources)
 *     → super.bindState(message, position, selectedPosition, resources)
 * </pre>
 */
public class MessageViewHolder extends SearchResultHolder {

    public final TextView bodyView;
    public final TextView dateView;
    public final TextView folderView;

    public final ImageView answeredIcon;
    public final ImageButton flaggedButton;
    public final ImageView attachmentIcon;

    public View selectedIcon;
    public View priorityIcon;
    public View unreadIcon;
    public XwContactImageView senderAvatar;

    public MessageCacheManager contactPhotoLoader;

    public final MessageListener changeListener = new CacheListenerAdapter() {
        @Override
        public void onFolderUpdated(String accountUuid, boolean success, String message) {
            // Apply the update only if the tag still equals the current message's UUID, so a
            // result for another message never reaches a recycled holder. The tag is set only when
            // a body request is made during bind.
            if (itemView.getTag() instanceof String && ((String) itemView.getTag()).equals(((XwMessage) savedState).getUuid())) {
                ((XwMessage) savedState).setMetadata(accountUuid);
            }
        }

        @Override
        public void onMessageUpdated(String accountUuid, boolean success, String message) {
            // Same guard as in onFolderUpdated, so a body that arrives late is not written into a
            // row now showing a different message.
            if (itemView.getTag() instanceof String && ((String) itemView.getTag()).equals(((XwMessage) savedState).getUuid())) {
                ((XwMessage) savedState).setBody(accountUuid);
                // Show the preview and make the view visible again, undoing the INVISIBLE set in
                // bindMessage while the body was missing.
                bodyView.setText(((XwMessage) savedState).getBodyPreview());
                bodyView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Creates a new {@code MessageViewHolder} with all sub-views bound.
     *
     * @param context        the host context
     * @param listMode       list mode passed to the base holder
     * @param itemView       the inflated list item view
     * @param listener       callback for item interactions
     * @param fileIconHelper helper for file type icons
     * @param dateFormatter  formatter for date display
     */
    public MessageViewHolder(Context context, int listMode, View itemView,
                             ResultListener listener, FileIconHelper fileIconHelper, DateFormatter dateFormatter) {
        super(context, listMode, itemView, listener, fileIconHelper, dateFormatter);

        dateView = itemView.findViewById(R.id.lbl_date);
        titleView = itemView.findViewById(R.id.lbl_sender);
        folderView = itemView.findViewById(R.id.lbl_folder);
        senderAvatar = itemView.findViewById(R.id.lbl_sender_short);
        subtitleView = itemView.findViewById(R.id.lbl_subject);
        bodyView = itemView.findViewById(R.id.lbl_body);
        selectedIcon = itemView.findViewById(R.id.icon_selected);
        priorityIcon = itemView.findViewById(R.id.icon_priority);
        unreadIcon = itemView.findViewById(R.id.icon_unread);
        flaggedButton = itemView.findViewById(R.id.icon_flagged);
        attachmentIcon = itemView.findViewById(R.id.icon_attachment);
        answeredIcon = itemView.findViewById(R.id.icon_answered);
    }


    /**
     * Binds a generic {@link IXwSearchable} to this holder by casting to
     * {@link XwMessage} and delegating to {@link #bindMessage}.
     */
    @Override
    public void bind(IXwSearchable item, int adapterPosition, int selectedPosition,
                     String filterText, Resources resources) {
        // Any searchable that is not an XwMessage fails here with a ClassCastException.
        bindMessage((XwMessage) item, adapterPosition, selectedPosition, filterText, resources);
    }

    /**
     * Handles user click events within this item.
     *
     * <p><b>Selected icon or sender avatar:</b> dispatches the long-click callback
     * to the listener (same as long-pressing the row).</p>
     *
     * <p><b>Flagged button:</b> switches the star icon to the opposite state
     * for immediate visual feedback, then notifies the listener's action
     * callback with {@code 2} if the message is currently flagged, else {@code 1}.</p>
     *
     * <p><b>Other clicks:</b> notifies the listener's item click callback.</p>
     */
    @Override
    public void onClick(View v) {
        // Without a listener, clicks do nothing, including the star switch.
        if (listener == null) return;
        // Read the position at click time rather than at bind time, because the holder may have
        // moved since it was bound.
        int position = getAbsoluteAdapterPosition();

        if (v.getId() == R.id.icon_flagged) {
            // The star is switched to the opposite of the current flag state before the listener
            // runs, so the user sees feedback at once. The message itself is not changed here.
            if (!((XwMessage) savedState).isFlagged()) {
                flaggedButton.setImageResource(R.drawable.va_ic_star_filled_black_32dp);
                flaggedButton.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorYellow, context.getTheme())));
            } else {
                flaggedButton.setImageResource(R.drawable.va_ic_star_black_32dp);
                flaggedButton.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorTextLight, context.getTheme())));
            }

            // isFlagged() is read again here and still holds the state from before the tap, so 2
            // means "was flagged" and 1 means "was not flagged".
            listener.onItemAction(itemView, (XwMessage) savedState, position, ((XwMessage) savedState).isFlagged() ? 2 : 1);
        }
        else if (v.getId() == R.id.icon_selected || v.getId() == R.id.lbl_sender_short) {
            listener.onItemLongClick(itemView, (XwMessage) savedState, position);
        } else {
            listener.onItemClick(itemView, (XwMessage) savedState, position);
        }
    }

    /**
     * Handles long-click events on the item.
     *
     * @return {@code true} if a listener is set and the event was consumed
     */
    @Override
    public boolean onLongClick(View v) {
        if (listener == null) return false;
        int position = getAbsoluteAdapterPosition();
        // Haptic feedback fires before the callback, giving the same confirmation as a system long
        // press.
        itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        listener.onItemLongClick(itemView, (XwMessage) savedState, position);
        return true;
    }

    /**
     * Creates spans used to highlight search query matches in bold text.
     *
     * @return array containing a single {@link StyleSpan} (bold)
     */
    @Override
    public ParcelableSpan[] createHighlightSpans() {
        // A new span is created on each call, so spans are never shared between text views.
        return new ParcelableSpan[]{new StyleSpan(Typeface.BOLD)};
    }


    /**
     * Binds an {@link XwMessage} to this holder's views.
     *
     * <p>Populates the following elements:</p>
     * <ul>
     *   <li><b>Sender</b> ({@code titleView}) — first recipient name, or the
     *       "unknown" string if there is none.</li>
     *   <li><b>Subject</b> ({@code subtitleView}) — subject line, or a
     *       placeholder if it is empty.</li>
     *   <li><b>Date</b> ({@code dateView}) — formatted date.</li>
     *   <li><b>Body</b> ({@code bodyView}) — body preview; if the body is not
     *       cached yet, the view is hidden and the body is requested.</li>
     *   <li><b>Priority icon</b> ({@code priorityIcon}) — visible only for
     *       {@code HIGH} and {@code HIGHEST} priorities.</li>
     *   <li><b>Flagged button</b> ({@code flaggedButton}) — star icon, yellow
     *       when flagged.</li>
     *   <li><b>Attachment icon</b> ({@code attachmentIcon}) — visible when
     *       {@code hasAttachment()} is true.</li>
     *   <li><b>Read/unread</b> — unread items use bold text and the primary
     *       color, read items normal text and the light color. No unread icon shown.</li>
     * </ul>
     *
     * @param item             the XwMessage to display
     * @param adapterPosition  the adapter position
     * @param selectedPosition the currently selected position
     * @param filterText       the active search filter text
     * @param resources        resources for resolving dimensions and strings
     */
    public void bindMessage(XwMessage item, int adapterPosition, int selectedPosition,
                            String filterText, Resources resources) {
        // The base bind runs before the null check, so base state is refreshed even when item is
        // null. All message-specific views then keep whatever they showed before.
        super.bindState(item, adapterPosition, selectedPosition, resources);
        if (item == null) return;
        // Listeners are set again on every bind, so a recycled row always dispatches to this
        // holder.
        this.itemView.setOnLongClickListener(this);
        this.itemView.setOnClickListener(this);
        itemView.setFocusable(true);

        this.selectedIcon.setOnClickListener(this);
        this.senderAvatar.setOnClickListener(this);
        this.flaggedButton.setOnClickListener(this);


        // && binds tighter than ||, so the row is highlighted when the listener reports it
        // selected or when it is the selected position. The second case applies even without a
        // listener.
        if (listener != null && listener.isSelected(adapterPosition) || adapterPosition == selectedPosition) {
            itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
        } else {
            // Clearing the background removes the highlight left on a recycled row.
            itemView.setBackground(null);
        }

        this.folderView.setText(String.format(Locale.getDefault(), resources.getString(R.string.lblFoundInF), item.getLabel()));
        // "Unknown" is used when there are no recipients at all, and also when getFirstRecipient()
        // returns null.
        String sender = (item.getTo() != null && !item.getTo().isEmpty()) ? item.getFirstRecipient() : context.getString(R.string.STR_Unknown);
        sender = sender == null ? context.getString(R.string.STR_Unknown) : sender;

        this.titleView.setText(sender);
        this.dateView.setText(selectionState.formatDateOrRelative(resources, R.string.formatDateTime, R.string.formatDateLong, item.getDate(), false, false));
        this.senderAvatar.setFocusable(false);
        this.senderAvatar.setText(sender);
        // getSubject() is expected to be non-null. An empty subject shows the placeholder instead.
        this.subtitleView.setText(item.getSubject().isEmpty() ? resources.getString(R.string.lblSubjectMissing) : item.getSubject());

        if (item.hasBody()) {
            this.bodyView.setText(item.getBodyPreview());
            this.bodyView.setVisibility(View.VISIBLE);
        } else {
            // The tag lets the loader callback check that this holder still shows the same message
            this.bodyView.setVisibility(View.INVISIBLE);
            // The tag is set before the request is made, so a callback that arrives quickly can
            // already match this message.
            itemView.setTag(item.getUuid());
            // Request the missing body. The result comes back through changeListener, which fills
            // bodyView.
            getLoader().purgeFolder(item.getAccountId(), item.getUuid());
        }

        // Priority is shown only for HIGH and HIGHEST. Every other value, including null, hides
        // the icon.
        this.priorityIcon.setVisibility((item.getPriority() == Priority.HIGH || item.getPriority() == Priority.HIGHEST) ? View.VISIBLE : View.GONE);
        flaggedButton.setFocusable(false);
        if (item.isFlagged()) {
            flaggedButton.setImageResource(R.drawable.va_ic_star_filled_black_32dp);
            flaggedButton.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorYellow, context.getTheme())));
        } else {
            flaggedButton.setImageResource(R.drawable.va_ic_star_black_32dp);
            // An unflagged star follows the read state: light when read, primary when unread.
            // onClick always uses the light tint when a star is unflagged.
            if(item.isRead()) {
                flaggedButton.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorTextLight, context.getTheme())));
            } else {
                flaggedButton.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorTextPrimary, context.getTheme())));
            }
        }

        // The font is loaded once so that all typeface calls below share the same family. Only the
        // style differs between read and unread.
        Typeface appFont = ResourcesCompat.getFont(context, R.font.app_font);
        // Read rows use normal weight and the light color for every text view and icon tint.
        // Unread rows use bold and the primary color. Both branches must set the same views, or a
        // recycled row keeps the other state.
        if(item.isRead()) {
            this.unreadIcon.setVisibility(View.GONE);
            this.subtitleView.setTypeface(appFont, Typeface.NORMAL);
            this.subtitleView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));
            this.bodyView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));
            this.folderView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));
            this.titleView.setTypeface(appFont, Typeface.NORMAL);
            this.titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));
            this.dateView.setTypeface(appFont, Typeface.NORMAL);
            this.dateView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));
            this.answeredIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme())));
            this.attachmentIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme())));
        } else {
            if(!SessionManager.isBrand("vodafone")) {
                this.unreadIcon.setVisibility(View.GONE);
            } else {
                this.unreadIcon.setVisibility(View.GONE);
            }
            this.subtitleView.setTypeface(appFont, Typeface.BOLD);
            this.subtitleView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
            this.bodyView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
            this.folderView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
            this.titleView.setTypeface(appFont, Typeface.BOLD);
            this.titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
            this.dateView.setTypeface(appFont, Typeface.BOLD);
            this.dateView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
            this.answeredIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme())));
            this.attachmentIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme())));


        }

        if(item.hasAttachment()) {
            this.attachmentIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.va_ic_attachment_hor_black_32dp, context.getTheme()));
            this.attachmentIcon.setVisibility(View.VISIBLE);

        } else {
            // Clear the drawable as well as hiding the view, so a recycled row does not keep an
            // attachment icon.
            this.attachmentIcon.setImageDrawable(null);
            this.attachmentIcon.setVisibility(View.GONE);
        }

        // The layout params are changed in place. They are passed back through setLayoutParams in
        // every branch so the new margin takes effect.
        ConstraintLayout.LayoutParams tmpLayout =
                (ConstraintLayout.LayoutParams) titleView.getLayoutParams();

        // Shift the sender right to make room for the answered/forwarded icon
        if(item.isAnswered()) {
            this.answeredIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.va_ic_reply_black_32dp, context.getTheme()));
            this.answeredIcon.setVisibility(View.VISIBLE);
            // The margin leaves room for the answered/forwarded icon. For example, with
            // largeElementSpacing at 16px the margin is 40px. The cast to int truncates, so 16.5px
            // × 2.5 = 41.25 gives 41.
            tmpLayout.leftMargin = (int)(resources.getDimension(R.dimen.largeElementSpacing) * 2.5f);
            titleView.setLayoutParams(tmpLayout);
        } else if(item.isForwarded()) {
            this.answeredIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.va_ic_forward_black_32dp, context.getTheme()));
            this.answeredIcon.setVisibility(View.VISIBLE);
            tmpLayout.leftMargin = (int)(resources.getDimension(R.dimen.largeElementSpacing) * 2.5f);
            titleView.setLayoutParams(tmpLayout);
        } else {
            this.answeredIcon.setImageDrawable(null);
            this.answeredIcon.setVisibility(View.GONE);
            // Without an icon, the sender goes back to the plain spacing. This must be reset here,
            // because a recycled row may still have the wider margin.
            tmpLayout.leftMargin = (int)(resources.getDimension(R.dimen.largeElementSpacing));
            titleView.setLayoutParams(tmpLayout);

        }



        // Apply search term highlighting to sender and subject
        highlightMatches(filterText, titleView.getText().toString(), subtitleView.getText().toString());
    }

    /**
     * Returns the {@link MessageCacheManager} of this holder, creating it on
     * first use. Its listener updates the views bound by this holder when
     * requested message data arrives.
     */
    public MessageCacheManager getLoader() {
        // The manager is created once per holder and reused on later binds, so the listener is
        // attached only once.
        if (contactPhotoLoader != null) {
            return contactPhotoLoader;
        }
        contactPhotoLoader = new MessageCacheManager(context);
        // The listener must be set here, because body results are delivered only through
        // changeListener.
        contactPhotoLoader.setListener(changeListener);

        return contactPhotoLoader;
    }
}
