/*
 * Builds request URLs for the weather API from city name, country code and forecast type, with the
 * API key read from a string resource.
 */
package app.weather2;

import android.content.Context;

import app.auth2.SessionManager;

import app.weather.WeatherForecast;

import com.melrolix.directbox.R;

public class OpenWeatherProvider extends WeatherProvider{

    public OpenWeatherProvider(Context context){

        // The trailing slash lets buildUrl append endpoint paths directly; the URL setting, where
        // given, names another host.
        super(SessionManager.getWeatherUrl("https://api.openweathermap.org/data/2.5/"));

        apiKey = context.getResources().getString(R.string.open_weather_map);
    }

    @Override
    public String buildUrl(){

        String url;

        // Every form queries by city name and country in metric units; for example a CURRENT
        // request for Berlin and DE appends weather?appid=<key>&q=Berlin,DE&units=metric to the
        // base URL. Any other type, null included, gives the daily path.
        if(type == WeatherForecast.ForecastType.THREE_HOURS){
            url = String.format("%sforecast?appid=%s&q=%s,%s&units=metric", baseUrl, apiKey, city, countryCode);
        } else if(type == WeatherForecast.ForecastType.CURRENT){

            url = String.format("%sweather?appid=%s&q=%s,%s&units=metric", baseUrl, apiKey, city, countryCode);
        } else {
            //daily

            url = String.format("%sforecast/daily?appid=%s&q=%s,%s&units=metric", baseUrl, apiKey, city, countryCode);
        }
        return url;
    }
}
