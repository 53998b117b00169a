/*
 * Declares the single contract for turning a JSON response of a given forecast type into a
 * WeatherLocation, with errors thrown as JSONException.
 */
package app.weather.parser;

import androidx.annotation.NonNull;

import app.weather.WeatherForecast.ForecastType;
import app.weather.WeatherLocation;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WeatherParser {

    public abstract WeatherLocation parse(@NonNull ForecastType type, @NonNull JSONObject json) throws JSONException;
}
