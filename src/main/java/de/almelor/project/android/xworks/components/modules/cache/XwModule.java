/*
 * Describes one cached module with its display data, ordering and JSON-encoded style and
 * permissions, and can be written to and rebuilt from a Parcel. Rows are filled by readFromCursor
 * from thirteen column offsets, while create builds an instance in code without style,
 * permissions, label or timestamp. getColor and getPermissions parse the stored JSON on each call
 * and fall back to fixed defaults when it is absent or unreadable. Sorting goes by order, equality
 * and hashing go by key, and the nested Permissions is an immutable parcelable value of six flags.
 */
package de.almelor.project.android.xworks.components.modules.cache;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import net.sqlcipher.Cursor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class XwModule implements Comparable<XwModule>, IXwSqliteEntity {
    public long moduleId;
    public String key;
    public String name;
    public String label;
    public String url;
    public String category;
    public String description;
    /**
     * Raw JSON text that getPermissions parses on each call; null means every right is granted.
     */
    public String permissionsJson;
    /**
     * Raw JSON text whose color entry getColor parses on each call.
     */
    public String styleJson;
    /**
     * Set by create and carried in the parcel, but readFromCursor leaves it as it was.
     */
    public String metadata;
    public boolean visible;
    public int order;
    public long updatedAt;

    public static final Creator<XwModule> CREATOR = new Creator<XwModule>() {
        @Override
        public XwModule createFromParcel(@NotNull Parcel in) {
            return new XwModule(in);
        }

        @Override
        public XwModule[] newArray(int size) {
            return new XwModule[size];
        }
    };

    public XwModule() { }

    /**
     * Reads in the order writeToParcel writes, which differs from the field declaration order, so
     * both sides must change together; visible travels as 1 or 0.
     */
    public XwModule(@org.jetbrains.annotations.NotNull Parcel in) {
        moduleId = in.readLong();
        name = in.readString();
        description = in.readString();
        url = in.readString();
        visible = in.readInt() == 1;
        order = in.readInt();
        category = in.readString();
        key = in.readString();
        metadata = in.readString();
        styleJson = in.readString();
        permissionsJson = in.readString();
        label = in.readString();
        updatedAt = in.readLong();
    }

    /**
     * Fills nine fields; styleJson, permissionsJson and label stay null and updatedAt 0, so such a
     * module gets the theme primary colour from getColor and all rights from getPermissions.
     */
    public static XwModule create(long moduleId, String key, String name, String description, String url, boolean visible, int order, String category, String metadata) {
        XwModule module = new XwModule();

        module.moduleId = moduleId;
        module.key = key;
        module.name = name;
        module.description = description;
        module.url = url;
        module.visible = visible;
        module.order = order;
        module.category = category;
        module.metadata = metadata;

        return module;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPermissionsJson(String permissionsJson) {
        this.permissionsJson = permissionsJson;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int compareTo(@NotNull XwModule module) {
        // Ascending by order, e.g. order 2 against 5 gives -1; modules with equal order compare as
        // 0 even when their keys differ.
        return (order == module.order) ? 0 : (order < module.order) ? -1 : 1;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        boolean result = false;

        if (obj instanceof XwModule) {
            // Throws a NullPointerException when the other module's key is null. hashCode is
            // based on key to match.
            result = ((XwModule) obj).key.equals(key);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses key alone, the field equals compares; a null key hashes to 0.
        return key == null ? 0 : key.hashCode();
    }

    @ColorInt
    public int getColor(@NotNull Context context) {
        int result;

        // With no style, or with JSON that is malformed, lacks a color entry or holds a string
        // Color.parseColor rejects, the theme's colorPrimary is returned; e.g. {"color":"#FF0000"}
        // yields opaque red.
        if (styleJson == null) {
            result = context.getResources().getColor(R.color.colorPrimary, context.getTheme());
        } else {
            try {
                JSONObject item = new JSONObject(styleJson);
                result = Color.parseColor(item.optString("color"));
            } catch (Exception exc) {
                result = context.getResources().getColor(R.color.colorPrimary, context.getTheme());
            }
        }

        return result;
    }

    public String getStyleJson() {
        return styleJson;
    }

    public long getId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public Permissions getPermissions() {
        Permissions result;

        // A missing permissions value grants all six rights, but a present value that fails to
        // parse or lacks any of the six keys grants none; e.g. {"read":true} alone makes fromJson
        // throw and yields all-false.
        if (permissionsJson == null) {
            result = Permissions.allowAll();
        } else {
            try {
                JSONObject item = new JSONObject(permissionsJson);
                result = Permissions.fromJson(item);
            } catch (Exception exc) {
                result = new Permissions(false, false, false, false, false, false);
            }
        }

        return result;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reads offsets 0 to 12 from columnIndexDiff and returns the index after them, e.g. 10 becomes
     * 23, so a caller can keep reading a joined row. The offsets must match the column order of
     * the query that produced the cursor.
     */
    public int readFromCursor(@NotNull Cursor cursor, int columnIndexDiff) {
        setModuleId(cursor.getLong(columnIndexDiff));
        setName(cursor.getString(columnIndexDiff + 1));
        setDescription(cursor.getString(columnIndexDiff + 2));
        setUrl(cursor.getString(columnIndexDiff + 3));
        // Stored as an integer; only 1 reads as visible.
        setVisible(cursor.getInt(columnIndexDiff + 4) == 1);
        setOrder(cursor.getInt(columnIndexDiff + 5));
        setCategory(cursor.getString(columnIndexDiff + 6));
        // Column 7 is not read
        setKey(cursor.getString(columnIndexDiff + 8));
        setStyleJson(cursor.getString(columnIndexDiff + 9));
        setPermissionsJson(cursor.getString(columnIndexDiff + 10));
        setLabel(cursor.getString(columnIndexDiff + 11));
        setUpdatedAt(cursor.getLong(columnIndexDiff + 12));

        columnIndexDiff += 13;

        return columnIndexDiff;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSystemModule() {
        // Hard-coded system module IDs; every basic ID is also in this set, while 7, 12, 13, 14,
        // 18 and 20 are system but not basic.
        return moduleId == 0 || moduleId == 1 || moduleId == 6 || moduleId == 2 || moduleId == 3 || moduleId == 4 || moduleId == 15 || moduleId == 7 || moduleId == 13 || moduleId == 12 || moduleId == 14 || moduleId == 18 || moduleId == 20 || moduleId == 8 || moduleId == 101;
    }

    public boolean isBasicModule() {
        // A subset of the system IDs, so a true result here implies isSystemModule is true.
        return moduleId == 0 || moduleId == 1 || moduleId == 6 || moduleId == 2 || moduleId == 3 || moduleId == 4 || moduleId == 15 || moduleId == 8 || moduleId == 101;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // Order must mirror the Parcel constructor of XwModule.
        dest.writeLong(moduleId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(order);
        dest.writeString(category);
        dest.writeString(key);
        dest.writeString(metadata);
        dest.writeString(styleJson);
        dest.writeString(permissionsJson);
        dest.writeString(label);
        dest.writeLong(updatedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setStyleJson(String styleJson) {
        this.styleJson = styleJson;
    }

    public String getKey() {
        return key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Immutable set of six access rights, built from JSON, from a Parcel or as the all-true
     * default.
     */
    public static class Permissions implements Parcelable {
        public final boolean canRead;
        public final boolean canCreate;
        public final boolean canUpdate;
        public final boolean canDelete;
        public final boolean canMove;
        public final boolean canShare;

        public static final Creator<Permissions> CREATOR = new Creator<Permissions>() {
            @Override
            public Permissions createFromParcel(@org.jetbrains.annotations.NotNull Parcel in) {
                return new Permissions(in);
            }

            @Override
            public Permissions[] newArray(int size) {
                return new Permissions[size];
            }
        };

        public Permissions(boolean canread, boolean cancreate, boolean canupdate, boolean candelete, boolean canmove, boolean canshare) {
            canRead = canread;
            canCreate = cancreate;
            canUpdate = canupdate;
            canDelete = candelete;
            canMove = canmove;
            canShare = canshare;
        }

        public Permissions(@org.jetbrains.annotations.NotNull Parcel in) {
            // Reads the six flags as ints in the order writeToParcel writes them, read, create,
            // update, delete, move, share; any value other than 1 reads as false.
            canRead = in.readInt() == 1;
            canCreate = in.readInt() == 1;
            canUpdate = in.readInt() == 1;
            canDelete = in.readInt() == 1;
            canMove = in.readInt() == 1;
            canShare = in.readInt() == 1;
        }

        public static @NotNull Permissions allowAll() {
            return new Permissions(true, true, true, true, true, true);
        }

        /**
         * All six keys are required; org.json's getBoolean throws JSONException for a missing key
         * or a value that is neither a boolean nor the string true or false, which getPermissions
         * turns into all-false.
         */
        public static @NotNull Permissions fromJson(@NotNull JSONObject json) throws JSONException {
            return new Permissions(
                    json.getBoolean("read"),
                    json.getBoolean("create"),
                    json.getBoolean("update"),
                    json.getBoolean("delete"),
                    json.getBoolean("move"),
                    json.getBoolean("share")
            );
        }

        public boolean canCreate() {
            return canCreate;
        }

        public boolean canDelete() {
            return canDelete;
        }

        public boolean canMove() {
            return canMove;
        }

        public boolean canRead() {
            return canRead;
        }

        public boolean canShare() {
            return canShare;
        }

        public boolean canUpdate() {
            return canUpdate;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeInt(canRead ? 1 : 0);
            dest.writeInt(canCreate ? 1 : 0);
            dest.writeInt(canUpdate ? 1 : 0);
            dest.writeInt(canDelete ? 1 : 0);
            dest.writeInt(canMove ? 1 : 0);
            dest.writeInt(canShare ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
