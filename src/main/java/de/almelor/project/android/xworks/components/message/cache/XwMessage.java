/*
 * Holds one cached mail message: readFromCursor fills it from an SQLCipher row, the Parcel
 * constructor and writeToParcel carry it between Android components, and recycler diffing matches
 * items by messageId and then asks isContentChanged whether to redraw. status and features are
 * decimal strings of bit flags. The flag getters parse them and test one bit, returning false when
 * parsing fails, and setRead and setFlagged add or subtract a bit only when it is not already in
 * the requested state. The static factories build new outgoing emails for the signed-in user, all
 * with the same negative message id. Fields such as attachments, label, hidden, url, address,
 * starred, draft, dirty, pending and preview are neither parceled nor read from the cursor, so
 * they are lost on those paths.
 */
package de.almelor.project.android.xworks.components.message.cache;

import app.db.message.ContentFlag;
import app.db.message.MessageFlag;
import app.db.message.MessageType;
import app.db.message.Priority;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import api.request.RequestHeaders;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.message.detail.model.XwMessageMetadata;
import de.almelor.project.android.xworks.components.message.model.XwConversationList;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import app.auth2.SessionManager;

import app.util2.DateUtils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class XwMessage implements IXwDiffableItem, IXwSearchable, IXwSqliteEntity {
    public long messageId;
    public String uuid;
    public long dateReceived;
    public String senderName;
    public long accountId;
    public MessageType type;
    public long date;
    public String to;
    public String bcc;
    public String participants;
    public String cc;
    public String replyTo;
    public String subject;
    public String body;
    public String text;
    public long size;
    public String features;
    public String status;
    public Priority priority;
    public long updated;
    public long revision;
    public String avatarSeed;
    public String metadata;
    public List attachments;
    public boolean dirty;
    public boolean pending;
    public String label;
    public boolean hidden;
    public String address;
    public String url;
    public boolean starred;
    public boolean draft;
    public String preview;

    public XwMessage() {
    }

    /**
     * Needs a signed-in user, since the account id comes from SessionManager.getCurrentUser(). The
     * link is put into a format string resource to make the body text.
     */
    public static XwMessage createShareMessage(Resources res, String link) {
        XwMessage msg = new XwMessage();

        msg.setAccountId(SessionManager.getCurrentUser().getId());
        msg.setPriority(Priority.NORMAL);
        msg.setType(MessageType.EMAIL);
        // All factory messages share this id, so equals and hashCode treat any two of them as the
        // same message.
        msg.setMessageId(-888L);

        String body = res.getString(R.string.actionShareLinkMailF);

        msg.setText(String.format(Locale.getDefault(), body, link));
        return msg;
    }

    public static XwMessage createUnsubscribeMessage(Resources res, String address) {
        String title = res.getString(R.string.lblMailboxUnsubscribeNewsletterSubject);

        XwMessage msg = new XwMessage();

        msg.setAccountId(SessionManager.getCurrentUser().getId());
        // Every "mailto:" in the value is removed, not only a leading one, and what remains
        // becomes the recipient.
        msg.setTo(address.replace("mailto:", ""));
        msg.setPriority(Priority.NORMAL);
        msg.setType(MessageType.EMAIL);
        msg.setMessageId(-888L);

        msg.setSubject(title);
        return msg;
    }

    public static XwMessage createFeedbackMessage(Resources res) {
        String nameToFormat = res.getString(R.string.lblFeedbackName);
        String mailAddress = res.getString(R.string.lblFeedbackAddress);
        String subject = res.getString(R.string.lblFeedbackSubject);

        XwMessage msg = new XwMessage();

        msg.setAccountId(SessionManager.getCurrentUser().getId());
        // Recipient in "Name <address>" form, with both parts from string resources.
        msg.setTo(String.format(Locale.getDefault(), "%s <%s>", nameToFormat, mailAddress));
        msg.setPriority(Priority.NORMAL);
        msg.setType(MessageType.EMAIL);
        msg.setMessageId(-888L);

        msg.setSubject(subject);

        RequestHeaders headers = new RequestHeaders();
        String locale = Locale.getDefault().getLanguage();

        String body = "\n\n\nMeine technischen Daten:\n- App: %s (%s)\n- Endgerät: %s";
        // The body starts with three blank lines, followed by the app version string, the device
        // language code and the device name from RequestHeaders.
        msg.setText(String.format(Locale.getDefault(), body, "6.2.2.9", locale, headers.getDeviceName()));

        return msg;
    }

    public static XwMessage createTokenMessage(Resources res, String token) {
        XwMessage msg = new XwMessage();

        msg.setAccountId(SessionManager.getCurrentUser().getId());
        // The token message goes to the signed-in user's own name and email.
        msg.setTo(String.format(Locale.getDefault(), "%s <%s>", SessionManager.getCurrentUser().getDisplayName(), SessionManager.getCurrentUser().getEmail()));
        msg.setPriority(Priority.NORMAL);
        msg.setType(MessageType.EMAIL);
        msg.setMessageId(-888L);

        RequestHeaders headers = new RequestHeaders();
        String subject = String.format("Firebase Token 🔥 %s", headers.getDeviceName());
        msg.setSubject(subject);

        String language = Locale.getDefault().getLanguage();
        String body = "%s\n\n\nMeine technischen Daten:\n- App: %s (%s)\n- Endgerät: %s";

        msg.setText(String.format(Locale.getDefault(), body, token, "6.2.2.9", language, headers.getDeviceName()));

        return msg;
    }

    public String getTo() {
        return this.to;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    /**
     * Parses the To string into a conversation list and returns the display value of the first
     * entry. The result is null when To is null or parses to no entries.
     */
    public String getFirstRecipient() {
        if (this.to == null) return null;

        XwConversationList participants = new XwConversationList(this.to);
        participants.parseItems();

        if (participants.size() == 0) return null;

        XwConversationList.Item item = participants.getItem(0);
        return item.displayValue;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public String getBcc() {
        return this.bcc;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public long getSize() {
        return this.size;
    }

    public void setPriorityByName(String name) {
        this.priority = Priority.typeOf(name);
    }

    public String getStatus() {
        return this.status;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The status string is parsed, and the READ bit is checked against the requested state; if it
     * already matches, nothing changes. Otherwise the bit value is added (status without the bit,
     * read=true) or subtracted (status with the bit, read=false), so the check keeps the sum from
     * counting the bit twice. A null or non-numeric status throws inside the try, and status stays
     * as it was.
     */
    public void setRead(boolean read) {
        try {
            int status = Integer.parseInt(this.status);

            if ((status & MessageFlag.READ.getIntValue()) == MessageFlag.READ.getIntValue()) {
                if (read == true) {
                    return;
                }
            } else {
                if (read == false) {
                    return;
                }
            }

            this.status = String.valueOf(read == true ? status + MessageFlag.READ.getIntValue() : status - MessageFlag.READ.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSubject() {
        return getSubjectTruncated(0);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * A maxLength of 0 or less means no limit. With maxLength 10, a subject of up to 8 characters
     * is returned whole; one of 9 or more is cut to its first 7 characters plus "...", 10
     * characters before trimming. A null subject gives "".
     */
    public String getSubjectTruncated(int maxLength) {
        if (this.subject == null) return "";
        if (maxLength <= 0) return this.subject.trim();

        if (this.subject.length() < maxLength - 1) {
            return this.subject.trim();
        } else {
            return (this.subject.substring(0, maxLength - 3) + "...").trim();
        }
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    /**
     * Any run of three or more CR/LF characters becomes one blank line, and then each remaining
     * CRLF becomes LF. "a\r\n\r\nb" is a run of four, so it becomes "a\n\nb". Null and empty text
     * are returned unchanged.
     */
    public String getNormalizedText() {
        if (this.text == null || this.text.isEmpty()) return this.text;

        return this.text
                .replaceAll("[\\r\\n]{3,}", "\n\n")
                .replaceAll("\r\n", "\n");
    }

    public void setSize(long size) {
        this.size = size;
    }

    public MessageType getType() {
        return this.type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getUrl() {
        return this.url;
    }

    public String getAddress() {
        return this.address;
    }

    public void setTypeByName(String name) {
        this.type = MessageType.typeOf(name);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPreview() {
        return preview;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    @Override
    public long getId() {
        return this.messageId;
    }

    @Override
    public String getSubtitle() {
        // Joins the first recipient and the display date with a comma, formatted in the default
        // locale.
        return String.format(Locale.getDefault(), "%s, %s", getFirstRecipient(), DateUtils.formatDisplayDate(this.date, false, true));
    }

    public void setAccountId(long accountId) {
      this.accountId = accountId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public List getAttachments() {
        return attachments;
    }

    /**
     * features is parsed as an int, and the ATTACHMENT bit is tested; a null or non-numeric value
     * gives false.
     */
    public boolean hasAttachment() {
        try {
            int features = Integer.parseInt(this.features);
            return ((features & ContentFlag.ATTACHMENT.getIntValue()) == ContentFlag.ATTACHMENT.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getText() {
        return this.text;
    }

    public boolean hasInlineAttachment() {
        try {
            int features = Integer.parseInt(this.features);
            return ((features & ContentFlag.ATTACHMENT_INLINE.getIntValue()) == ContentFlag.ATTACHMENT_INLINE.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasBody() {
        return this.body != null && !this.body.isEmpty();
    }

    public String getAvatarSeed() {
        // A missing or empty seed is replaced by a fixed seed, so callers always get a non-empty
        // value.
        if (this.avatarSeed == null || this.avatarSeed.isEmpty()) return "0815";
        return this.avatarSeed;
    }

    /**
     * Hidden messages never offer unsubscribe. Otherwise an https URL or a mailto address is
     * enough, and the URL is checked first.
     */
    public boolean canUnsubscribe() {
        if (hidden == true) return false;

        if (this.url != null && this.url.startsWith("https:")) return true;
        if (this.address != null && this.address.startsWith("mailto:")) return true;

        return false;
    }

    public long getDate() {
        return date;
    }

    // Reads 23 consecutive columns starting at startIndex and returns the index after the last one.
    public int readFromCursor(Cursor cursor, int startIndex) {
        // The cursor is read in fixed positional order, so the query's column order must match
        // these calls exactly. The returned index lets a caller read further columns of the same
        // row.
        int chargeIndex = startIndex;

        this.setMessageId(
                cursor.getLong(chargeIndex++)
        );
        this.setUuid(
                cursor.getString(chargeIndex++)
        );
        this.setDateReceived(
                cursor.getLong(chargeIndex++)
        );
        this.setSenderName(
                cursor.getString(chargeIndex++)
        );
        this.setAccountId(
                cursor.getLong(chargeIndex++)
        );
        // The type and priority columns hold names, which are mapped back through typeOf.
        this.setTypeByName(
                cursor.getString(chargeIndex++)
        );
        this.setDate(
          cursor.getLong(chargeIndex++)
        );
        this.setTo(
                cursor.getString(chargeIndex++)
        );
        this.setBcc(
                cursor.getString(chargeIndex++)
        );
        this.setParticipants(
                cursor.getString(chargeIndex++)
        );
        this.setCc(
                cursor.getString(chargeIndex++)
        );
        this.setReplyTo(
                cursor.getString(chargeIndex++)
        );
        this.setSubject(
                cursor.getString(chargeIndex++)
        );
        this.setBody(
                cursor.getString(chargeIndex++)
        );
        this.setText(
                cursor.getString(chargeIndex++)
        );
        // Size is read with getInt and widened to the long field.
        this.setSize(
                cursor.getInt(chargeIndex++)
        );
        this.setFeatures(
                cursor.getString(chargeIndex++)
        );
        this.setStatus(
                cursor.getString(chargeIndex++)
        );
        this.setPriorityByName(
                cursor.getString(chargeIndex++)
        );
        this.setUpdated(
                cursor.getLong(chargeIndex++)
        );
        this.setRevision(
                cursor.getLong(chargeIndex++)
        );
        this.setAvatarSeed(
                cursor.getString(chargeIndex++)
        );
        this.setMetadata(
                cursor.getString(chargeIndex++)
        );

        return chargeIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwMessage that = (XwMessage) o;
        // Identity is the message id alone, which matches hashCode below.
        return messageId == that.messageId;
    }

    @Override
    public String getName() {
        return this.getSubject();
    }

    public String getFeatures() {
        return features;
    }

    /**
     * Same parse-and-mask pattern as isRead, for the ANSWERED bit; an unparsable status gives
     * false.
     */
    public boolean isAnswered() {
        try {
            int status = Integer.parseInt(this.status);
            return ((status & MessageFlag.ANSWERED.getIntValue()) == MessageFlag.ANSWERED.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasText() {
        return this.text != null;
    }

    public boolean isStarred() {
        return starred;
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId);
    }

    public boolean isFlagged() {
        try {
            int status = Integer.parseInt(this.status);
            return ((status & MessageFlag.FLAGGED.getIntValue()) == MessageFlag.FLAGGED.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isDraft() {
        return draft;
    }

    public long getDateReceived() {
        return dateReceived;
    }

    public boolean isForwarded() {
        try {
            int status = Integer.parseInt(this.status);
            return ((status & MessageFlag.FORWARDED.getIntValue()) == MessageFlag.FORWARDED.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getMetadata() {
        return this.metadata;
    }

    public boolean isRead() {
        try {
            int status = Integer.parseInt(this.status);
            return ((status & MessageFlag.READ.getIntValue()) == MessageFlag.READ.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem to) {
        // to must be an XwMessage, or the cast throws. Each string field counts as changed only
        // when this side is non-null and differs, so null here against a value there is not a
        // change. revision and dirty are always compared, and the first difference found returns
        // true.
        XwMessage comparedItem = (XwMessage)to;

        if(this.avatarSeed != null && !this.avatarSeed.equals(comparedItem.avatarSeed)) return true;
        if(this.revision != comparedItem.revision) return true;
        if(this.subject != null && !this.subject.equals(comparedItem.subject)) return true;
        if(this.to != null && !this.to.equals(comparedItem.to)) return true;
        if(this.label != null && !this.label.equals(comparedItem.label)) return true;
        if(this.participants != null && !this.participants.equals(comparedItem.participants)) return true;
        if(this.body != null && !this.body.equals(comparedItem.body)) return true;
        if(this.status != null && !this.status.equals(comparedItem.status)) return true;
        if(this.features != null && !this.features.equals(comparedItem.features)) return true;

        return this.dirty != comparedItem.dirty;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must be added at the same position in the other. type and priority travel as Serializable
     * objects.
     */
    public XwMessage(Parcel in) {
        this.messageId = in.readLong();
        this.uuid = in.readString();
        this.dateReceived = in.readLong();
        this.senderName = in.readString();
        this.accountId = in.readLong();
        this.type = (MessageType) in.readSerializable();
        this.date = in.readLong();
        this.to = in.readString();
        this.bcc = in.readString();
        this.participants = in.readString();
        this.cc = in.readString();
        this.replyTo = in.readString();
        this.subject = in.readString();
        this.body = in.readString();
        this.text = in.readString();
        this.size = in.readLong();
        this.features = in.readString();
        this.status = in.readString();
        this.priority = (Priority)in.readSerializable();
        this.updated = in.readLong();
        this.revision = in.readLong();
        this.avatarSeed = in.readString();
        this.metadata = in.readString();
    }

    public XwMessageMetadata toMetadata() {
        // hasText is true for any non-null text, including an empty string.
        return new XwMessageMetadata(this.messageId, this.uuid, this.type, this.status, this.hasText());
    }

    public void setAttachments(List attachments) {
      this.attachments = attachments;
    }

    public String getBodyPreview() {
      // The preview is at most 256 characters before trimming: bodies under 255 characters are
      // returned whole, longer ones are cut to 253 characters plus "...".
      return getBodyTruncated(256);
    }

    public void setText(String text) {
      this.text = text;
    }

    /**
     * Unlike getSubjectTruncated, there is no unlimited case for maxLength 0 or less, and a null
     * body gives null rather than "".
     */
    public String getBodyTruncated(int maxLength) {
        if (this.body == null) return null;
        if (this.body.length() < maxLength - 1) {
            return this.body.trim();
        } else {
          return (this.body.substring(0, maxLength - 3) + "...").trim();
        }
    }

    public void setAvatarSeed(String avatarSeed) {
        this.avatarSeed = avatarSeed;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public Priority getPriority() {
        // A message without a priority reports NORMAL, though the field itself stays null.
        if (priority == null) return Priority.NORMAL;
        return this.priority;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "uuid: %s\n\ttype:\t\t%s\n\tsubject:\t%s\n\tstatus:\t\t%s\n\tfeature:\t%s\n\tpriority:\t%s",
                this.uuid, this.type, this.subject, this.status, this.features, this.priority
        );
    }

    public String getParticipants() {
        return participants;
    }

    /**
     * Same check-then-add/subtract logic as setRead, applied to the FLAGGED bit; a null or
     * non-numeric status leaves it unchanged.
     */
    public void setFlagged(boolean flagged) {
        try {
            int status = Integer.parseInt(this.status);

            if ((status & MessageFlag.FLAGGED.getIntValue()) == MessageFlag.FLAGGED.getIntValue()) {
                if (flagged == true) {
                    return;
                }
            } else {
                if (flagged == false) {
                    return;
                }
            }

            this.status = String.valueOf(flagged == true ? status + MessageFlag.FLAGGED.getIntValue() : status - MessageFlag.FLAGGED.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setDateReceived(long dateReceived) {
        this.dateReceived = dateReceived;
    }

    public String getCc() {
        return cc;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * Returns null when there are no participants. With one participant, or when ignoreOthers is
     * set, only the first display value is returned. Otherwise a resource string is filled with
     * the first name and the number of others, e.g. three participants give the first name and 2.
     */
    public String getParticipantsLabel(Resources res, boolean ignoreOthers) {
        if (this.participants == null) return null;

        XwConversationList participants = new XwConversationList(this.participants);
        participants.parseItems();

        if (participants.size() == 0) return null;
        if (!ignoreOthers && participants.size() != 1) {
            String user = participants.getItem(0).displayValue;
            int others = participants.size() - 1;

            return String.format(Locale.getDefault(),
                    res.getString(R.string.STR_ToXPersons),
                    user,
                    others
            );
        } else {
            return participants.getItem(0).displayValue;
        }
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setMetadata(String meta) {
        this.metadata = meta;
    }

    public String getLabel() {
        return label;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order defines the parcel layout read back by the Parcel constructor; only these 23
        // fields are written.
        dest.writeLong(this.messageId);
        dest.writeString(this.uuid);
        dest.writeLong(this.dateReceived);
        dest.writeString(this.senderName);
        dest.writeLong(this.accountId);
        dest.writeSerializable(this.type);
        dest.writeLong(this.date);
        dest.writeString(this.to);
        dest.writeString(this.bcc);
        dest.writeString(this.participants);
        dest.writeString(this.cc);
        dest.writeString(this.replyTo);
        dest.writeString(this.subject);
        dest.writeString(this.body);
        dest.writeString(this.text);
        dest.writeLong(this.size);
        dest.writeString(this.features);
        dest.writeString(this.status);
        dest.writeSerializable(this.priority);
        dest.writeLong(this.updated);
        dest.writeLong(this.revision);
        dest.writeString(this.avatarSeed);
        dest.writeString(this.metadata);
    }

    /**
     * Required by Android to rebuild instances from a Parcel; it passes the work to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<XwMessage> CREATOR = new Parcelable.Creator<XwMessage>() {
        @Override
        public XwMessage createFromParcel(Parcel source) {
            return new XwMessage(source);
        }

        @Override
        public XwMessage[] newArray(int size) {
            return new XwMessage[size];
        }
    };
}
