/*
 * Carries the routing arguments for a module as four immutable strings taken from URI path
 * segments, and can travel in a Parcel. fromUri passes the path segments to fromSegments, which
 * fills each argument by position and uses an empty string where the path is too short. The
 * get*Value methods parse those strings as longs on demand and return 0 when parsing fails.
 */
package de.almelor.project.android.xworks.components.modules.cache;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XwModuleArgs implements Parcelable {
    public final String moduleId;
    public final String scope;
    public final String folderId;
    public final String messageId;

    public static final Creator<XwModuleArgs> CREATOR = new Creator<XwModuleArgs>() {
        @Override
        public XwModuleArgs createFromParcel(@NotNull Parcel in) {
            return new XwModuleArgs(in);
        }

        @Override
        public XwModuleArgs[] newArray(int size) {
            return new XwModuleArgs[size];
        }
    };

    public XwModuleArgs(String moduleid, String scope, String folderid, String msgid) {
        moduleId = moduleid;
        this.scope = scope;
        folderId = folderid;
        messageId = msgid;
    }

    public XwModuleArgs(@NotNull Parcel in) {
        moduleId = in.readString();
        scope = in.readString();
        folderId = in.readString();
        messageId = in.readString();
    }

    public static XwModuleArgs fromUri(@NotNull Uri uri) {
        return fromSegments(uri.getPathSegments());
    }

    /**
     * Segment 0 is skipped; segments 1 to 4 become moduleId, scope, folderId and messageId. E.g.
     * ["m", "12", "3"] gives moduleId "12", scope "3" and empty folderId and messageId, and a null
     * list gives all four empty.
     */
    public static XwModuleArgs fromSegments(@Nullable List<String> segments) {
        String moduleid = segments != null && segments.size() >= 2 ? segments.get(1) : "";
        String scope = segments != null && segments.size() >= 3 ? segments.get(2) : "";
        String folderid = segments != null && segments.size() >= 4 ? segments.get(3) : "";
        String msgid = segments != null && segments.size() >= 5 ? segments.get(4) : "";

        return new XwModuleArgs(moduleid, scope, folderid, msgid);
    }

    public String getFolderId() {
        return folderId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getScope() {
        return scope;
    }

    public long getFolderIdValue() {
        // Returns 0 when folderId is empty, null or not a decimal long, so 0 cannot be told apart
        // from a literal "0"; the other three value getters behave the same way.
        long result = 0;

        try {
            result = Long.parseLong(folderId);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }

    public long getMessageIdValue() {
        long result = 0;

        try {
            result = Long.parseLong(messageId);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }

    public long getScopeValue() {
        long result = 0;

        try {
            result = Long.parseLong(scope);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }

    public long getModuleIdValue() {
        long result = 0;

        try {
            result = Long.parseLong(moduleId);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }

    public String getModuleId() {
        return moduleId;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(moduleId);
        dest.writeString(scope);
        dest.writeString(folderId);
        dest.writeString(messageId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
