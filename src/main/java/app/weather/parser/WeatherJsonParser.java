/*
 * Turns a weather JSON response into a WeatherLocation holding zero or more WeatherForecast
 * entries. For CURRENT, parse reads the name and coordinates from the top level. For other types
 * it reads them from the "city" object. parse then hands either the whole object or each element
 * of "list" to parseEntry, which reads fields according to the forecast type. The first two
 * characters of the first weather element's "icon" code are looked up in three static tables to
 * find a condition string, an icon drawable and a wallpaper drawable. Structural mismatches
 * surface to the caller as JSONException.
 */
package app.weather.parser;

import androidx.annotation.NonNull;

import app.weather.WeatherForecast;
import app.weather.WeatherForecast.ForecastType;
import app.weather.WeatherLocation;

import com.melrolix.directbox.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherJsonParser extends WeatherParser {

    /**
     * Keys are the two-character prefix of the icon code, e.g. "04" from "04n", and values are
     * resource IDs. "00" matches entries whose icon field is absent, because parseEntry then uses
     * "00d".
     */
    public final static Map<String,Integer> ICON_RES_BY_CODE;
    public final static Map<String,Integer> WALLPAPER_RES_BY_CODE;
    public final static Map<String,Integer> TEXT_RES_BY_CODE;

    static {
        // Each listed code is put into all three maps side by side. A code that is not listed
        // looks up as null, and parseEntry then leaves that field unset.
        ICON_RES_BY_CODE = new HashMap<>();
        ICON_RES_BY_CODE.put("00", R.drawable.ic_weather_clear);
        TEXT_RES_BY_CODE = new HashMap<>();
        TEXT_RES_BY_CODE.put("00", R.string.lblWeather);
        WALLPAPER_RES_BY_CODE = new HashMap<>();
        WALLPAPER_RES_BY_CODE.put("00", R.drawable.wallpaper_weather_clear);


        ICON_RES_BY_CODE.put("11", R.drawable.ic_weather_thunderstorm);
        TEXT_RES_BY_CODE.put("11", R.string.weatherCondThunderstorm);
        WALLPAPER_RES_BY_CODE.put("11", R.drawable.wallpaper_weather_thunderstorm);

        ICON_RES_BY_CODE.put("10", R.drawable.ic_weather_rain_light);
        TEXT_RES_BY_CODE.put("10", R.string.weatherCondDrizzle);
        WALLPAPER_RES_BY_CODE.put("10", R.drawable.wallpaper_weather_rain);

        ICON_RES_BY_CODE.put("13", R.drawable.ic_weather_rain_freeze);
        TEXT_RES_BY_CODE.put("13", R.string.weatherCondFreezingRain);
        WALLPAPER_RES_BY_CODE.put("13", R.drawable.wallpaper_weather_rain);

        ICON_RES_BY_CODE.put("09", R.drawable.ic_weather_rain);
        TEXT_RES_BY_CODE.put("09", R.string.weatherCondHeavyRain);
        WALLPAPER_RES_BY_CODE.put("09", R.drawable.wallpaper_weather_rain);

        ICON_RES_BY_CODE.put("13", R.drawable.ic_weather_snow);
        TEXT_RES_BY_CODE.put("13", R.string.weatherCondSnow);
        WALLPAPER_RES_BY_CODE.put("13", R.drawable.wallpaper_weather_snow);

        ICON_RES_BY_CODE.put("50", R.drawable.ic_weather_fog);
        TEXT_RES_BY_CODE.put("50", R.string.weatherCondFog);
        WALLPAPER_RES_BY_CODE.put("50", R.drawable.wallpaper_weather_fog);


        // Because only the prefix is used, "01d" and "01n" both land on this entry.
        ICON_RES_BY_CODE.put("01", R.drawable.ic_weather_clear);
        TEXT_RES_BY_CODE.put("01", R.string.weatherCondSunny);
        WALLPAPER_RES_BY_CODE.put("01", R.drawable.wallpaper_weather_clear);

        ICON_RES_BY_CODE.put("02", R.drawable.ic_weather_scattered);
        TEXT_RES_BY_CODE.put("02", R.string.weatherCondCloudy);
        WALLPAPER_RES_BY_CODE.put("02", R.drawable.wallpaper_weather_clear);

        ICON_RES_BY_CODE.put("03", R.drawable.ic_weather_cloudy);
        TEXT_RES_BY_CODE.put("03", R.string.weatherCondCloudScattered);
        WALLPAPER_RES_BY_CODE.put("03", R.drawable.wallpaper_weather_cloud_overcast);

        ICON_RES_BY_CODE.put("04", R.drawable.ic_weather_cloudy);
        TEXT_RES_BY_CODE.put("04", R.string.weatherCondCloudOvercast);
        WALLPAPER_RES_BY_CODE.put("04", R.drawable.wallpaper_weather_cloud_overcast);
    }

    /**
     * Builds one location of the given type. JSONException arises when a checked key exists but
     * holds the wrong kind of value, or when a list element is not an object.
     */
    @Override
    public WeatherLocation parse(@NonNull ForecastType type, @NonNull JSONObject json) throws JSONException {
        WeatherLocation weatherLocation = new WeatherLocation(type);

        if(type == ForecastType.CURRENT) {
            // With a null fallback, a missing name stays null instead of becoming an empty string.
            weatherLocation.setName(json.optString("name", null));

            // The has/isNull pair skips a missing or JSON-null "coord", so getJSONObject only
            // throws when the value is present but is not an object.
            if(json.has("coord") && !json.isNull("coord")) {
                JSONObject coordJson = json.getJSONObject("coord");
                // A missing lon or lat falls back to 0.
                weatherLocation.setLongitude((float) coordJson.optDouble("lon", 0D));
                weatherLocation.setLatitude((float) coordJson.optDouble("lat", 0D));
            }

            // A current response describes a single moment, so the whole object is parsed as
            // exactly one forecast.
            weatherLocation.addForecast(parseEntry(type, json));
        } else {
            // Forecast responses nest location data under "city"; without that object the name,
            // country and coordinates are left unset.
            if(json.has("city") && !json.isNull("city")) {
                JSONObject cityJson = json.getJSONObject("city");

                weatherLocation.setName(cityJson.optString("name", null));
                weatherLocation.setCountry(cityJson.optString("country", null));

                if(cityJson.has("coord") && !cityJson.isNull("coord")) {
                    JSONObject coordJson = cityJson.getJSONObject("coord");
                    weatherLocation.setLongitude((float) coordJson.optDouble("lon", 0D));
                    weatherLocation.setLatitude((float) coordJson.optDouble("lat", 0D));
                }
            }

            // Elements of "list" are added in array order, one forecast each. A missing or null
            // list yields a location with no forecasts.
            if(json.has("list") && !json.isNull("list")) {
                JSONArray forecastListJson = json.getJSONArray("list");

                for(int i = 0; i < forecastListJson.length(); i++) {
                    weatherLocation.addForecast(parseEntry(type, forecastListJson.getJSONObject(i)));
                }
            }
        }

        return weatherLocation;
    }

    /**
     * Creates one forecast from a single entry. CURRENT and THREE_HOURS share the nested "main",
     * "weather", "clouds", "wind", "rain" and "snow" layout. DAY reads flat numbers plus a "temp"
     * object. Any other type value leaves only the timestamp set.
     */
    @NonNull
    public WeatherForecast parseEntry(ForecastType type, @NonNull JSONObject json) throws JSONException {
        WeatherForecast entry = new WeatherForecast();
        // When "dt" is missing, the entry is stamped with the current time from Date.getTime() in
        // milliseconds; a present "dt" is stored unchanged.
        entry.setTimestamp(json.optLong("dt", new Date().getTime()));

        switch (type) {
            case CURRENT:
            case THREE_HOURS:
                if(json.has("main") && !json.isNull("main")) {
                    JSONObject mainJson = json.getJSONObject("main");
                    // Missing temperature fields fall back to -273, missing humidity falls back to
                    // -1, and the remaining numbers fall back to 0.
                    entry.setDewPoint((float) mainJson.optDouble("temp", -273D));
                    entry.setTempMin((float) mainJson.optDouble("temp_min", -273));
                    entry.setTempMax((float) mainJson.optDouble("temp_max", -273));
                    entry.setVisibility((float) mainJson.optDouble("temp_kf", 0D));
                    entry.setPressure((float) mainJson.optDouble("pressure", 0D));
                    entry.setRain((float) mainJson.optDouble("seal_level", 0D));
                    entry.setSnow((float) mainJson.optDouble("grnd_level", 0D));
                    entry.setHumidity(mainJson.optInt("humidity", -1));
                }

                if(json.has("weather") && !json.isNull("weather")) {
                    JSONArray weatherArrJson = json.getJSONArray("weather");
                    // Only the first weather element is used; an empty array leaves the condition,
                    // description and resources unset.
                    if(weatherArrJson.length() > 0) {
                        JSONObject weatherJson = weatherArrJson.getJSONObject(0);
                        // The key is the first two characters of "icon", so "10n" gives "10" and a
                        // missing icon gives "00". An icon shorter than two characters makes
                        // substring throw StringIndexOutOfBoundsException.
                        Integer condition = TEXT_RES_BY_CODE.get(weatherJson.optString("icon", "00d").substring(0, 2));

                        // A code absent from the table leaves the condition resource unset.
                        if(condition != null) {
                            entry.setConditionResId(condition);
                        }

                        entry.setDescription(weatherJson.optString("description", null));

                        Integer iconRes = ICON_RES_BY_CODE.get(weatherJson.optString("icon", "00d").substring(0, 2));
                        Integer wallpaperRes = WALLPAPER_RES_BY_CODE.get(weatherJson.optString("icon", "00d").substring(0, 2));

                        if(iconRes != null) {
                            entry.setIconRes(iconRes);
                        }

                        if(wallpaperRes != null) {
                            entry.setWindDirectionIndex(wallpaperRes);
                        }
                    }
                }

                if(json.has("clouds") && !json.isNull("clouds")) {
                    entry.setSunHours(json.getJSONObject("clouds").optInt("all", 0));
                }

                if(json.has("wind") && !json.isNull("wind")) {
                    JSONObject windJson = json.getJSONObject("wind");
                    entry.setWindSpeed((float) windJson.optDouble("speed", 0D));
                    entry.setWindDegree((float) windJson.optDouble("deg", 0D));
                }

                // The "3h" value inside "rain" becomes the precipitation, or 0 if that key is
                // missing.
                if(json.has("rain") && !json.isNull("rain")) {
                    entry.setPrecipitation((float) json.getJSONObject("rain").optDouble("3h", 0D));
                }

                if(json.has("snow") && !json.isNull("snow")) {
                    entry.setUvIndex((float) json.getJSONObject("snow").optDouble("3h", 0D));
                }

                break;
            // DAY entries carry pressure, humidity, wind, clouds, rain and snow as top-level
            // numbers rather than as nested objects.
            case DAY:
                entry.setPressure((float) json.optDouble("pressure", 0D));
                entry.setHumidity(json.optInt("humidity", -1));
                entry.setWindSpeed((float) json.optDouble("speed", 0D));
                entry.setWindDegree((float) json.optDouble("deg", 0D));
                entry.setSunHours(json.optInt("clouds", 0));
                entry.setUvIndex((float) json.optDouble("snow", 0D));
                entry.setPrecipitation((float) json.optDouble("rain", 0D));

                // Daily temperatures come from the nested "temp" object, with -273 for any missing
                // part; without that object none of these fields is set.
                if(json.has("temp") && !json.isNull("temp")) {
                    JSONObject tempJson = json.getJSONObject("temp");
                    entry.setDewPoint((float) tempJson.optDouble("day", -273D));
                    entry.setTempMin((float) tempJson.optDouble("min", -273D));
                    entry.setTempMax((float) tempJson.optDouble("max", -273D));

                    entry.setCloudCover((float) tempJson.optDouble("eve", -273D));
                    entry.setFeelsLike((float) tempJson.optDouble("morn", -273D));
                    entry.setWindGust((float) tempJson.optDouble("night", -273D));
                }

                // This is the same first-element lookup as above, but DAY entries never consult
                // the wallpaper table.
                if(json.has("weather") && !json.isNull("weather")) {
                    JSONArray weatherArrJson = json.getJSONArray("weather");
                    if(weatherArrJson.length() > 0) {
                        JSONObject weatherJson = weatherArrJson.getJSONObject(0);
                        Integer condition = TEXT_RES_BY_CODE.get(weatherJson.optString("icon", "00d").substring(0, 2));
                        if(condition != null) {
                            entry.setConditionResId(condition);
                        }

                        entry.setDescription(weatherJson.optString("description", null));

                        Integer iconRes = ICON_RES_BY_CODE.get(weatherJson.optString("icon", "00d").substring(0, 2));
                        if(iconRes != null) {
                            entry.setIconRes(iconRes);
                        }
                    }
                }

                break;
        }

        return entry;
    }
}
