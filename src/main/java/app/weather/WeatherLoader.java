package app.weather;

import android.content.Context;

import api.request.ApiOperation;
import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.weather.parser.WeatherJsonParser;
import app.weather2.OpenWeatherProvider;
import app.weather2.WeatherProvider;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import http.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Loads the forecasts of a weather module (13). The module's settings on the server name its city
 * and country code; the forecasts come from the weather provider. The last good answer of each
 * forecast type is kept in the module's data column and handed out first on the next load.
 */
public class WeatherLoader extends ApiOperation {

    public WeatherListener listener;

    public WeatherLoader(Context context) {
        super(context);
    }

    public void setListener(WeatherListener listener) {
        this.listener = listener;
    }

    public WeatherListener getListener() {
        return listener;
    }

    /**
     * Runs off the main thread; the listener is called once for every type and source. With
     * refresh false, types that have a stored answer are not fetched again.
     */
    public void load(boolean refresh, String moduleKey, WeatherForecast.ForecastType... types) {
        submitTask(() -> loadForecasts(refresh, moduleKey, types));
    }

    public final Void loadForecasts(boolean refresh, String moduleKey, WeatherForecast.ForecastType... types) {
        XwUser user = SessionManager.getCurrentUser();
        ModuleTable moduleTable = new ModuleTable();
        XwModule module = (user == null || moduleKey == null) ? null : moduleTable.findModule(SessionManager.getReadableDatabase(), moduleKey, user.getId());

        if (module == null) {
            for (WeatherForecast.ForecastType type : types) {
                deliver(null, type, false);
            }
            return null;
        }

        // Stored answers first, so the screen fills before the network calls.
        JSONObject cache = readCache(module);
        boolean fetch = refresh;
        for (WeatherForecast.ForecastType type : types) {
            JSONObject stored = cache.optJSONObject(type.name());
            if (stored != null) {
                deliver(parse(type, stored), type, true);
            } else {
                fetch = true;
            }
        }

        if (!fetch) {
            return null;
        }

        WeatherProvider provider = new OpenWeatherProvider(context);
        // The city stays null when the settings name none or cannot be loaded; the provider then
        // answers with an error and the screens show that no weather data is available.
        JSONObject settings = loadSettings(moduleKey);
        provider.setCity(settings == null ? null : settings.optString("city", null), false);
        provider.setCountryCode(settings == null ? null : settings.optString("countryCode", null));

        boolean changed = false;
        for (WeatherForecast.ForecastType type : types) {
            provider.setType(type);
            JSONObject answer = null;
            try {
                HttpURLConnection connection = new HttpRequest(new URL(provider.buildUrl())).openConnection("GET");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", "application/json");
                int responseCode = connection.getResponseCode();
                // Error answers carry a JSON body as well; it is parsed like a forecast and yields
                // the markers of missing data.
                String body = readBody(responseCode == 200 ? connection.getInputStream() : connection.getErrorStream());
                answer = new JSONObject(body.isEmpty() ? "{}" : body);
                if (responseCode == 200) {
                    cache.put(type.name(), answer);
                    changed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            deliver(answer == null ? null : parse(type, answer), type, false);
        }

        if (changed) {
            module.setLabel(cache.toString());
            module.setUpdatedAt(getTimestamp());
            moduleTable.saveData(SessionManager.getWritableDatabase(), module);
        }
        return null;
    }

    /**
     * The settings object of the module, or null when the server gave none.
     */
    public final JSONObject loadSettings(String moduleKey) {
        Object result = ApiRequest2.newBuilder(context).getModuleSettings(moduleKey).withDefaultToken().build().executeSync();
        if (result instanceof JSONObject) {
            return ((JSONObject) result).optJSONObject("settings");
        }
        return null;
    }

    public static JSONObject readCache(XwModule module) {
        try {
            if (module.getLabel() != null) {
                return new JSONObject(module.getLabel());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public static String readBody(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        }
        return body.toString();
    }

    public static WeatherLocation parse(WeatherForecast.ForecastType type, JSONObject json) {
        try {
            return new WeatherJsonParser().parse(type, json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void deliver(WeatherLocation location, WeatherForecast.ForecastType type, boolean fromCache) {
        getMainHandler().post(() -> {
            if (listener != null) {
                listener.onWeatherLoaded(location, type, fromCache);
            }
        });
    }
}
