/*
 * Builds the fixed set of custom request headers (language, OS release, hashed device id,
 * developer id from resources, auth token from KeyChain, app version string), either appended to a
 * list of HttpHeader or put into a map. RequestManager uses the map form for every request it
 * configures. A device-name helper formats manufacturer and model for display.
 */
package api.request;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.melrolix.directbox.R;

import app.auth2.KeyChain;
import app.headers.HttpHeader;
import app.core.MailboxApi;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RequestHeaders {

    public RequestHeaders() {
    }

    public List appendHeaders(Context context, List list) {
        // Appends rather than replaces, so calling this twice on one list gives each header twice;
        // the map form below overwrites instead.
        list.add(new HttpHeader("X-XWORKS-LANGID", Locale.getDefault().getLanguage()));
        list.add(new HttpHeader("X-XWORKS-APPOS", "Android " + Build.VERSION.RELEASE));
        list.add(new HttpHeader("X-XWORKS-APPID", getDeviceId(context)));
        list.add(new HttpHeader("X-XWORKS-DEVID", context.getString(R.string.appDeveloperId)));
        // The token is read from KeyChain on every call, so a refreshed token is picked up by the
        // next request.
        list.add(new HttpHeader("X-XWORKS-TOKEN", KeyChain.getInstance(context).getToken()));
        list.add(new HttpHeader("X-XWORKS-APPVER", String.format("%s", new Object[]{"6.2.2.9"})));
        return list;
    }

    public void putHeaders(Context context, Map map) {
        map.put("X-XWORKS-DEVID", context.getString(R.string.appDeveloperId));
        map.put("X-XWORKS-APPID", getDeviceId(context));
        map.put("X-XWORKS-APPOS", "Android " + Build.VERSION.RELEASE);
        map.put("X-XWORKS-APPVER", String.format("%s", new Object[]{"6.2.2.9"}));
        map.put("X-XWORKS-LANGID", Locale.getDefault().getLanguage());
        map.put("X-XWORKS-TOKEN", KeyChain.getInstance(context).getToken());
    }

    public final String capitalize(String str) {
        // Null and empty input both give "", never null. Example: "pixel" becomes "Pixel", and
        // "Pixel" is returned unchanged.
        if (str != null) {
            if (!str.isEmpty()) {
                char c = str.charAt(0);
                return Character.isUpperCase(c) ? str : Character.toUpperCase(c) + str.substring(1);
            }
        }
        return "";
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. For manufacturer "acme" and model "acme X1", the model is
        // used alone: "Acme X1 Android 13". For model "X1", the result is "Acme X1, Android 13".
        return model.startsWith(manufacturer) ?
                String.format(Locale.getDefault(), "%s Android %s", this.capitalize(model), Build.VERSION.RELEASE)
                :
                String.format(Locale.getDefault(), "%s %s, Android %s", this.capitalize(manufacturer), model, Build.VERSION.RELEASE);
    }

    public String getDeviceId(Context context) {
        try {
            // Reads ANDROID_ID, passes it to MailboxApi.md5WithDeviceId and upper-cases the result
            // using the default locale.
            String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
            return MailboxApi.md5WithDeviceId(context, id).toUpperCase(Locale.getDefault());
        } catch (Exception ex) {
            // Any exception in lookup or hashing falls back to a fixed id, so the header is never
            // left missing.
            return "0815";
        }
    }
}
