/*
 * Starts avatar fetch, upload or delete, and account tasks by submitting them through
 * ApiOperation. It also holds the callback and the main-looper handler that those tasks use to
 * report back.
 */
package app.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import api.request.ApiCallback;
import api.request.ApiOperation;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;

import org.json.JSONObject;

public class AvatarLoader extends ApiOperation {

    public AvatarCallback callback;
    public final Handler handler;

    public AvatarLoader(Context context) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Left empty; the avatar tasks shown run their requests with executeSync and report through
     * the callback instead.
     */
    @Override
    public void onResponse(int requestId, String id, JSONObject jObject) { }

    @Override
    public void onResult(int requestId, String id, ApiCallback r) { }

    @Override
    public Handler getMainHandler() {
        return handler;
    }

    public AvatarCallback getCallback() {
        return callback;
    }

    public void loadAvatar() {
        submitTask(new AvatarFetchTask(this));
    }

    /**
     * Submits an AccountCleanupTask for the given account.
     */
    public void loadAccountAvatar(IXwAccount account) {
        submitTask(new AccountCleanupTask(this, account));
    }

    public void setCallback(AvatarCallback callback) {
        this.callback = callback;
    }

    /**
     * A null bitmap makes the upload task delete the contact image instead of uploading one.
     */
    public void uploadBitmap(Bitmap avatar) {
        submitTask(new AvatarUploadTask(this, avatar));
    }
}
