/*
 * Binds one row of the message list. View types 2 and 3 are label-only rows with no item click;
 * type 3 also has a clickable subject and a spam or trash icon. Every other type is a full message
 * row with date, sender or recipients, subject, body preview, flag, priority, attachment and reply
 * state, and read-dependent styling. When a message has no body yet, bind writes its uuid into the
 * itemView tag and makes a request through a lazily created MessageCacheManager. avatarCallback
 * applies the results only while the tag still equals the bound message's uuid. Clicks are sent to
 * MessageListener by the id of the view that was touched.
 */
package app.mailbox.list;

import app.db.message.Priority;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.view.XwContactImageView;

import app.core.DateFormatter;
import app.core.FileIconHelper;

import java.util.Locale;

import app.mail.types.FolderType;

import app.auth2.SessionManager;

import app.messages.sync.CacheListenerAdapter;
import app.messages.sync.MessageCacheManager;

public class MessageViewHolder extends StatefulViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final TextView dateLabel;
    public final TextView senderLabel;
    public final TextView subjectLabel;
    public final TextView bodyLabel;
    public final ImageView headerIcon;
    public final ImageView attachmentIcon;
    public final ImageView answeredIcon;
    public final ImageButton flagIcon;
    public final MessageListener listener;
    public final Context context;
    public final FileIconHelper fileIconHelper;
    public final DateFormatter dateFormatter;
    public XwContactImageView senderAvatar;
    public View selectedIcon;
    public View unreadIcon;
    public View priorityIcon;
    /**
     * Stays null until getImageLoader first needs it; only a loader created by getImageLoader gets
     * avatarCallback attached.
     */
    public MessageCacheManager imageLoader;

    /**
     * Results may arrive after the holder has been rebound, so both handlers act only when the tag
     * is a String equal to the current message's uuid. Neither handler clears the tag.
     */
    public final app.messages.sync.MessageListener avatarCallback = new CacheListenerAdapter() {
        @Override
        public void onFolderUpdated(String accountId, boolean success, String error) {
            Object tag = itemView.getTag();
            if (tag instanceof String && tag.equals(((XwMessage) savedState).getUuid())) {
                ((XwMessage) savedState).setMetadata(accountId);
            }
        }

        @Override
        public void onMessageUpdated(String text, boolean success, String error) {
            Object tag = itemView.getTag();
            if (tag instanceof String && tag.equals(((XwMessage) savedState).getUuid())) {
                ((XwMessage) savedState).setBody(text);
                bodyLabel.setText(((XwMessage) savedState).getBodyPreview());
                bodyLabel.setVisibility(View.VISIBLE);
            }
        }
    };

    public MessageViewHolder(Context context, View view, MessageListener listener, FileIconHelper fileHelper, DateFormatter dateFormatter) {
        super(view);

        this.fileIconHelper = fileHelper;
        this.dateFormatter = dateFormatter;
        this.context = context;
        this.listener = listener;

        dateLabel = view.findViewById(R.id.lbl_date);
        senderLabel =  view.findViewById(R.id.lbl_sender);
        senderAvatar = view.findViewById(R.id.lbl_sender_short);
        subjectLabel = view.findViewById(R.id.lbl_subject);
        bodyLabel = view.findViewById(R.id.lbl_body);
        headerIcon = view.findViewById(R.id.icon_header);
        priorityIcon = view.findViewById(R.id.icon_priority);
        selectedIcon = view.findViewById(R.id.icon_selected);
        unreadIcon = view.findViewById(R.id.icon_unread);
        flagIcon = view.findViewById(R.id.icon_flagged);
        attachmentIcon = view.findViewById(R.id.icon_attachment);
        answeredIcon = view.findViewById(R.id.icon_answered);
    }

    @Override
    public void onStateRestored(Parcelable state) {
        // A restored state is treated as an XwMessage so that the transition name matches the
        // message again.
        updateTransitionName((XwMessage) state);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) return;

        int position = getAbsoluteAdapterPosition();
        if (view.getId() == R.id.icon_flagged) {
            // The star is switched at once to the opposite of the message's current flag. The
            // message itself is not changed here; the listener gets the requested value,
            // !isFlagged().
            if (!((XwMessage) savedState).isFlagged()) {
                flagIcon.setImageResource(R.drawable.va_ic_star_filled_black_32dp);
                flagIcon.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorYellow, context.getTheme())));
            } else {
                flagIcon.setImageResource(R.drawable.va_ic_star_black_32dp);
                flagIcon.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorTextLight, context.getTheme())));
            }
            listener.onFlagToggled(itemView, (XwMessage) savedState, position, !((XwMessage) savedState).isFlagged());
        } else if (view.getId() == R.id.icon_selected || view.getId() == R.id.lbl_sender_short) {
            // Tapping the selection marker or the avatar does the same thing as a long press,
            // without haptic feedback.
            listener.onItemLongClick(itemView, (XwMessage) savedState, position);
        } else if (view.getId() == R.id.lbl_subject) {
            // Subject clicks arrive only from type-3 rows, the only place that registers this
            // listener on subjectLabel; the received date is sent instead of the message.
            listener.onSubjectClick(itemView, ((XwMessage) savedState).getDateReceived(), position, true);
        } else {
            listener.onItemClick(itemView, (XwMessage) savedState, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener == null) return false;

        int position = getAbsoluteAdapterPosition();
        itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        listener.onItemLongClick(itemView, (XwMessage) savedState, position);
        return true;
    }

    /**
     * @param item       mail message
     * @param folder     folder type of the message
     * @param index      item index in recyclerview
     * @param pos        selected item
     * @param resources  resource helper object
     */
    public void bind(XwMessage item, FolderType folder, int index, int pos, Resources resources) {
        // State is stored before the null check, so savedState tracks the latest bind even when
        // nothing else is updated.
        super.bindState(item, index, pos, resources);

        if (item == null) return;
        // Type-2 rows show only the label in the subject view, and their click handlers and focus
        // are removed so the row is inert.
        if (getItemViewType() == 2) {
            itemView.setOnLongClickListener(null);
            itemView.setOnClickListener(null);
            itemView.setFocusable(false);

            subjectLabel.setText(item.getLabel());
            return;
        } else if (getItemViewType() == 3) {
            itemView.setOnLongClickListener(null);
            itemView.setOnClickListener(null);
            itemView.setFocusable(false);

            subjectLabel.setOnClickListener(this);
            subjectLabel.setText(item.getLabel());
            bodyLabel.setText(item.getText());

            // Only spam and trash change the header styling; for other folders the header keeps
            // the colors and icon it already had.
            if (folder == FolderType.SPAM) {
                subjectLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
                headerIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme())));
                headerIcon.setImageResource(R.drawable.va_ic_delete_black_32dp);
            } else if (folder == FolderType.TRASH) {
                subjectLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextRed, context.getTheme()));
                headerIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextRed, context.getTheme())));
                headerIcon.setImageResource(R.drawable.va_ic_delete_forever_black_32dp);
            }
            return;
        }

        // Full message rows register this holder for the row, the selection marker, the avatar and
        // the star; onClick tells them apart by view id.
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        itemView.setFocusable(true);
        selectedIcon.setOnClickListener(this);
        senderAvatar.setOnClickListener(this);
        flagIcon.setOnClickListener(this);

        // set selected or normal drawable state
        if ((listener != null && listener.isPositionSelected(index)) || index == pos) {
            itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
        } else {
            itemView.setBackground(null);
        }

        // detect date label
        if (listener != null && listener.isDateGrouped(getAbsoluteAdapterPosition())) {
            if ("today".equals(item.getLabel())) {
                dateLabel.setText(dateFormatter.formatTime(resources, item.getDate()));
            } else if ("week".equals(item.getLabel())) {
                dateLabel.setText(dateFormatter.formatWeekDay(resources, item.getDate(), true));
            } else if ("older".equals(item.getLabel())) {
                dateLabel.setText(dateFormatter.formatDateOrRelative(resources, R.string.formatDateTime, R.string.formatDateLong, item.getDate(), false, false));
            } else {
                dateLabel.setText(dateFormatter.formatDateOrRelative(resources, R.string.formatDateTime, R.string.formatDateLong, item.getDate(), false, false));
            }
        } else {
            if ("today".equals(item.getLabel())) {
                dateLabel.setText(dateFormatter.formatTime(resources, item.getDate()));
            } else {
                dateLabel.setText(dateFormatter.formatDateOrRelative(resources, R.string.formatDateTime, R.string.formatDateLong, item.getDate(), false, false));
            }
        }

        // determine the sender or recipient label
        String accountUser = context.getString(R.string.STR_Unknown);
        if (folder == FolderType.SENT) {
            if (item.getParticipants() != null && !item.getParticipants().isEmpty()) {
                accountUser = item.getParticipantsLabel(resources, true);
            }
            // Sent messages show the To label followed by the participants label.
            senderLabel.setText(String.format(Locale.getDefault(), "%s %s", resources.getString(R.string.lblTo), accountUser));
        } else {
            if (item.getTo() != null && !item.getTo().isEmpty()) {
                accountUser = item.getFirstRecipient();
            }
            senderLabel.setText(accountUser);
        }

        senderAvatar.setFocusable(false);
        senderAvatar.setText(accountUser);
        // An empty subject is shown with the placeholder string.
        subjectLabel.setText(item.getSubject().isEmpty() ? resources.getString(R.string.lblSubjectMissing) : item.getSubject());
        if (item.hasBody()) {
            bodyLabel.setText(item.getBodyPreview());
            bodyLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the body line's space, so the row height does not change when
            // onMessageUpdated fills it in later.
            bodyLabel.setVisibility(View.INVISIBLE);
            // The tag is set before the request so that avatarCallback can match the result to
            // this message.
            itemView.setTag(item.getUuid());
            getImageLoader().purgeFolder(item.getAccountId(), item.getUuid());
        }

        // show the priority icon for high priority items
        priorityIcon.setVisibility(item.getPriority() == Priority.HIGH || item.getPriority() == Priority.HIGHEST ? View.VISIBLE : View.GONE);

        flagIcon.setFocusable(false);
        if (item.isFlagged()) {
            flagIcon.setImageResource(R.drawable.va_ic_star_filled_black_32dp);
            flagIcon.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorYellow, context.getTheme())));
        } else {
            flagIcon.setImageResource(R.drawable.va_ic_star_black_32dp);
            // An unflagged star is dimmed for read messages and shown in primary color for unread
            // ones.
            if (item.isRead()) {
                flagIcon.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorTextLight, context.getTheme())));
            } else {
                flagIcon.setImageTintList(ColorStateList.valueOf(resources.getColor(R.color.colorTextPrimary, context.getTheme())));
            }
        }

        // detect unread messages
        Typeface font = ResourcesCompat.getFont(context, R.font.app_font);
        if (item.isRead()) {
            unreadIcon.setVisibility(View.GONE);

            subjectLabel.setTypeface(font, Typeface.NORMAL);
            subjectLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));

            bodyLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));
            senderLabel.setTypeface(font, Typeface.NORMAL);
            senderLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));
            dateLabel.setTypeface(font, Typeface.NORMAL);
            dateLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme()));

            answeredIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme())));
            attachmentIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextLight, context.getTheme())));
        } else {
            // Both branches hide the unread marker, so unread state shows only through bold type
            // and primary colors.
            if (SessionManager.isBrand("vodafone")) {
                unreadIcon.setVisibility(View.GONE);
            }
            else unreadIcon.setVisibility(View.GONE);

            subjectLabel.setTypeface(font, Typeface.BOLD);
            subjectLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));

            bodyLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
            senderLabel.setTypeface(font, Typeface.BOLD);
            senderLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));
            dateLabel.setTypeface(font, Typeface.BOLD);
            dateLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme()));

            answeredIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme())));
            attachmentIcon.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.colorTextPrimary, context.getTheme())));
        }

        // set attachment icon
        if (item.hasAttachment()) {
            attachmentIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.va_ic_attachment_hor_black_32dp, context.getTheme()));
            attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            attachmentIcon.setImageDrawable(null);
            attachmentIcon.setVisibility(View.GONE);
        }

        // Set answer and forward icon
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) senderLabel.getLayoutParams();
        // Answered takes precedence over forwarded, so a message that is both shows the reply
        // icon.
        if (item.isAnswered()) {
            answeredIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.va_ic_reply_black_32dp, context.getTheme()));
            answeredIcon.setVisibility(View.VISIBLE);

            // When an icon is shown, the sender text is pushed right by 2.5 times the spacing,
            // truncated to pixels: 16 px spacing gives (int) 40.0 = 40 px. Without an icon the
            // margin is 1 times the spacing.
            params.leftMargin = (int) (resources.getDimension(R.dimen.largeElementSpacing) * 2.5f);
            senderLabel.setLayoutParams(params);
        } else {
            if (item.isForwarded()) {
                answeredIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.va_ic_forward_black_32dp, context.getTheme()));
                answeredIcon.setVisibility(View.VISIBLE);

                params.leftMargin = (int) (resources.getDimension(R.dimen.largeElementSpacing) * 2.5f);
                senderLabel.setLayoutParams(params);
            } else {
                answeredIcon.setImageDrawable(null);
                answeredIcon.setVisibility(View.GONE);

                params.leftMargin = (int) resources.getDimension(R.dimen.largeElementSpacing);
                senderLabel.setLayoutParams(params);
            }
        }
    }

    public void updateTransitionName(XwMessage data) {
        // Built from the uuid, so each message row has a distinct transition name.
        itemView.setTransitionName(String.format(Locale.getDefault(), "message-%s", data.getUuid()));
    }

    public MessageCacheManager getImageLoader() {
        // One manager is created per holder on first use, with avatarCallback as its listener, and
        // reused for every later bind.
        if (imageLoader != null) return imageLoader;

        imageLoader = new MessageCacheManager(context);
        imageLoader.setListener(avatarCallback);
        return imageLoader;
    }

    public interface MessageListener {
        void onItemClick(View view, XwMessage data, int index);
        void onFlagToggled(View view, XwMessage data, int index, boolean flagged);
        /**
         * Asked by bind to decide the selected background for an index.
         */
        boolean isPositionSelected(int index);
        /**
         * Chooses which date format family bind uses for a row.
         */
        boolean isDateGrouped(int index);
        /**
         * Receives the message's received date and always true as the last argument from onClick.
         */
        void onSubjectClick(View view, long date, int index, boolean locked);
        void onItemLongClick(View view, XwMessage data, int index);
    }
}
