/*
 * Describes one queued operation on an entity, tied to a target id and ordered by type and
 * priority. It tracks completion, retry count and a scheduled time, and can carry an optional
 * path, payload and URL-style parameter string. An instance is filled in one of three ways:
 * through setters, from twelve consecutive cursor columns in readFromCursor, or from a parcel
 * written by writeToParcel. The cursor order and the parcel order differ, so each pair must be
 * kept in step on its own.
 */
package de.almelor.project.android.xworks.components.xmodular.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.Cursor;

public class XwPendingOperation implements IXwSqliteEntity {

    public String entityName;
    public long targetId;
    public String path;
    public long timestamp;

    /**
     * Parsed fresh on every getParam or parseParams call; the parsed map is never cached.
     */
    public String params; //a simple query string with keys and values only
    public String payload;
    public int type;
    public int priority;
    public long id;
    public boolean completed;
    public int retryCount;
    public long scheduledAt;

    public XwPendingOperation() {
    }

    public XwPendingOperation(long targetId, int type, int priority) {
        this.targetId = targetId;
        this.type = type;
        this.priority = priority;
    }

    /**
     * Must mirror writeToParcel field for field. The completed flag travels as a byte, and any
     * nonzero value reads back as true.
     */
    public XwPendingOperation(Parcel in) {
        id = in.readLong();
        targetId = in.readLong();
        type = in.readInt();
        priority = in.readInt();
        timestamp = in.readLong();
        entityName = in.readString();
        params = in.readString();
        payload = in.readString();
        path = in.readString();
        retryCount = in.readInt();
        completed = in.readByte() > 0;
        scheduledAt = in.readLong();
    }

    public void setParams(String params) {
        this.params = params;
    }

    public long getId() {
        return id;
    }

    public void setCompleted(boolean b) {
        this.completed = b;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the default when params is null or the key is absent. For params "a=1&b=2",
     * getParam("b", "x") gives "2" and getParam("c", "x") gives "x".
     */
    public String getParam(String key, String defaultValue) {
        if (params == null) {
            return defaultValue;
        }
        Map<String, String> paramMap = parseParams();
        return paramMap.get(key) != null ? paramMap.get(key) : defaultValue;
    }

    /**
     * Splits on '&' and then on '=', with no URL decoding. For "a=1&b&c=2=3" the result is {a=1,
     * c=2}: "b" is dropped because it has no '=', and only the part before a second '=' is kept.
     * "a=" is also dropped, because String.split discards the trailing empty piece and leaves a
     * length of 1. A repeated key keeps its last value.
     */
    public Map<String, String> parseParams() {
        if (params == null) {
            return new HashMap<>();
        }
        String[] pairs = params.split("&");
        Map<String, String> map = new HashMap<>();
        for (String pair : pairs) {
            String[] kv = pair.split("=");
            if (kv.length >= 2) {
                map.put(kv[0], kv[1]);
            }
        }
        return map;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getParams() {
        return params;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPayload() {
        return payload;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Reads twelve columns starting at offset, in this order: id, targetId, type, priority,
     * entityName, timestamp, params, payload, path, completed, scheduledAt, retryCount. This is
     * not the parcel order. It returns offset + 11, the index of the last column read; with offset
     * 0 it reads columns 0 to 11 and returns 11.
     */
    public int readFromCursor(Cursor c, int offset) {
        id = c.getLong(offset);
        targetId = c.getLong(offset + 1);
        type = c.getInt(offset + 2);
        priority = c.getInt(offset + 3);
        entityName = c.getString(offset + 4);
        timestamp = c.getLong(offset + 5);
        params = c.getString(offset + 6);
        payload = c.getString(offset + 7);
        path = c.getString(offset + 8);
        // The completed column is stored as an integer, and any positive value counts as true.
        completed = c.getInt(offset + 9) > 0;
        scheduledAt = c.getLong(offset + 10);
        retryCount = c.getInt(offset + 11);
        return offset + 11;
    }

    public void setScheduledAt(long scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public long getScheduledAt() {
        return scheduledAt;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(targetId);
        dest.writeInt(type);
        dest.writeInt(priority);
        dest.writeLong(timestamp);
        dest.writeString(entityName);
        dest.writeString(params);
        dest.writeString(payload);
        dest.writeString(path);
        dest.writeInt(retryCount);
        dest.writeByte((byte) (completed ? 1 : 0));
        dest.writeLong(scheduledAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<XwPendingOperation> CREATOR = new Parcelable.Creator<XwPendingOperation>() {
        @Override
        public XwPendingOperation createFromParcel(Parcel in) {
            return new XwPendingOperation(in);
        }

        @Override
        public XwPendingOperation[] newArray(int size) {
            return new XwPendingOperation[size];
        }
    };
}
