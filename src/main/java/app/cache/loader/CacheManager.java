/*
 * Connects the registered CacheListener with the background loaders. It hands each loader to the
 * executor inherited from ApiOperation and gives loaders a main-thread Handler, so the results
 * they post reach the listener on the main thread. Loaders reach the manager only through weak
 * references and report back through notifyWikiItem, notifyInfoList or getListener. It also sends
 * a client version check, whose JSON reply arrives in onResponse and is forwarded as client info.
 */
package app.cache.loader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;
import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;
import app.ui.LegalPage;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class CacheManager extends ApiOperation {
    public CacheListener listener;
    /**
     * Set by loadWikiItem and read by WikiItemLoader when its call runs, not when it is submitted,
     * so a later loadWikiItem before the task starts changes the key that task loads.
     */
    public String currentKey;
    /**
     * Bound to the main Looper, so posted lambdas run on the main thread whichever thread created
     * the manager.
     */
    public final Handler mainHandler;

    public CacheManager(Context context) {
        super(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Blocks until the task ends; any failure from get, including an exception thrown out of the
     * task's call, is only printed.
     */
    public static void waitFor(Future future) {
        try {
            future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves exactly like waitFor; loadInfoList uses it.
     */
    public static void waitForCompletion(Future future) {
        try {
            future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResult(int requestCode, String tag, ApiCallback callback) {}

    @Override
    public void onResponse(int requestCode, String tag, JSONObject response) {
        try {
            // Only request code 1 with a clientInfo object is handled; a missing storeUrl or info
            // becomes "UNKNOWN", and JSON errors are printed and skipped.
            if (requestCode == 1&&!response.isNull("clientInfo")) {
                JSONObject clientInfo = response.getJSONObject("clientInfo");
                if (this.listener != null)
                    this.listener.onClientInfo(clientInfo.optString("storeUrl", "UNKNOWN"), clientInfo.optString("info", "UNKNOWN"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Handler getMainHandler() {
        return this.mainHandler;
    }

    public void fetchClientInfo() {
        ApiRequest2.RequestBuilder builder = ApiRequest2.newBuilder(this.context);
        JSONObject request = new JSONObject();
        try {
            request.put("appVersion", "6.2.2.9");
            request.put("appOs", "Android " + Build.VERSION.RELEASE);
            // This manager is both JSON and result listener, so the reply returns through
            // onResponse, and through onResult, which does nothing.
            builder.checkClientVersion(request).withJsonListener(this).withResultListener(this).withDefaultToken().enableLogging().build().executeAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public CacheListener getListener() {
        return this.listener;
    }

    public void requestData(LegalPage legalPage) {
        submitTask(new DeclarationLoader(this, legalPage));
    }

    public String getCurrentKey() {
        return this.currentKey;
    }

    public void loadWikiItem(boolean refresh, String key) {
        this.currentKey = key;
        // The task runs on the executor while a new plain thread blocks on its future, so the
        // caller never waits; that thread only surfaces the task's exceptions through waitFor.
        final Future future = getExecutor().submit(new WikiItemLoader(this, refresh));
        Runnable runnable = new Runnable() {
            public void run() {
                CacheManager.waitFor(future);
            }
        };
        new Thread(runnable).start();
    }

    public void loadInfoList(boolean refresh) {
        final Future future = getExecutor().submit(new InfoListLoader(this, refresh));
        Runnable runnable = new Runnable() {
            public void run() {
                CacheManager.waitForCompletion(future);
            }
        };
        new Thread(runnable).start();
    }

    public void loadBackground(int placeholderResId, boolean refresh) {
        submitTask(new BackgroundImageLoader(this, placeholderResId, refresh));
    }

    /**
     * Called on the main thread from loader posts; a null item with refreshed true is
     * WikiItemLoader's error signal.
     */
    public void notifyWikiItem(XwWikiItem item, boolean refreshed) {
        if (this.listener != null)
            this.listener.onWikiItem(item, refreshed);
    }

    public void notifyInfoList(List infoList, boolean refreshed) {
        if (this.listener != null)
            this.listener.onInfoList(infoList, refreshed);
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }
}
