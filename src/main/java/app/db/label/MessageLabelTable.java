package app.db.label;

import app.database.BaseTable;
import app.db.message.MessageBase;

/**
 * Labels of cached messages, one row per message and label; rows go with their message.
 */
public class MessageLabelTable extends BaseTable {

    public static final String TABLE_NAME = "tbl_message_label";

    public MessageLabelTable() {
        super(TABLE_NAME);
    }

    @Override
    public String getCreateSql() {
        // The primary key keeps a label at most once per message. The cascade removes a message's
        // labels only when SQLite foreign keys are enabled on the connection.
        return "CREATE TABLE " + TABLE_NAME + " ("
                + "message_fk TEXT NOT NULL,"
                + "label TEXT NOT NULL,"
                + "PRIMARY KEY(message_fk, label),"
                + "FOREIGN KEY(message_fk) REFERENCES " + MessageBase.TABLE_NAME + "(uuid) ON DELETE CASCADE);";
    }
}
