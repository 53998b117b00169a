/*
 * Names the message table and its columns as constants that MessageTable pulls in by static
 * import, so SQL text, ContentValues keys and query column lists all use one spelling. The class
 * is abstract and declares no instance members.
 */
package app.db.message;

public abstract class MessageBase {

    /**
     * Module id of mail; updateStatuses uses it to look up the mail module and to adjust the
     * folder badges.
     */
    public static final int MODULE_MAIL_ID = 1;

    public static final String TABLE_NAME = "tbl_message";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_FOLDER_FK = "folder_fk";
    public static final String FIELD_FOLDER_UUID = "folder_uuid";
    public static final String FIELD_USER_FK = "user_fk";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_SENDER = "sender";
    public static final String FIELD_SENDER_REPLY = "sender_reply";
    public static final String FIELD_RECIPIENT = "recipient";
    public static final String FIELD_RECIPIENT_CC = "recipient_cc";
    public static final String FIELD_RECIPIENT_BCC = "recipient_bcc";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_PREVIEW = "preview";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_CREATED = "created";
    public static final String FIELD_MODIFIED = "modified";
    public static final String FIELD_CHECKSUM = "checksum";
    public static final String FIELD_HEADERS = "headers";
    public static final String FIELD_IMAGES = "images";
    public static final String FIELD_UNSUBSCRIBE_MAIL = "unsubscribe_mail";
    public static final String FIELD_UNSUBSCRIBE_LINK = "unsubscribe_link";
    public static final String FIELD_UNSUBSCRIBE_METHOD = "unsubscribe_method";
    public static final String FIELD_UNSUBSCRIBE_IGNORE = "unsubscribe_ignore";
    /**
     * The column is named force_light_mode; setForceLightMode writes 1 or 0 to it.
     */
    public static final String FIELD_LIGHT_MODE = "force_light_mode";
    /**
     * listMetadataByUuids and the single-folder branch of listMetadata return only rows whose
     * value here is 0.
     */
    public static final String FIELD_HIDDEN = "hidden";

}
