/*
 * Holds the location and forecast type that subclasses turn into a request URL in buildUrl.
 */
package app.weather2;

import app.weather.WeatherForecast;

public abstract class WeatherProvider {
    public String city;
    public String cityId;
    public String countryCode;
    public WeatherForecast.ForecastType type;

    public final String className;
    public final String baseUrl;

    public String apiKey;

    public abstract String buildUrl();

    public WeatherProvider(String baseUrl){
        this.baseUrl = baseUrl;
        className = getClass().getName();
    }

    /**
     * Always stores the value as the city; it is also taken as a numeric id only when ids are
     * enabled and no id is set yet, so the first id stays. For example "0042" sets cityId to "42"
     * and returns true, while "Berlin" or "0" returns false.
     */
    public boolean setCity(String cityOrId, boolean idEnabled){
        city = cityOrId;

        int cId = 0;
        if(cityId != null || !idEnabled) {
            return false;
        }

        try {
            cId = Integer.parseInt(cityOrId);
            if(cId <= 0){
                return false;
            }
            cityId = String.valueOf(cId);
        } catch (final NumberFormatException e) {
            e.printStackTrace();
        } finally {
            return idEnabled && cId > 0;
        }
    }

    public void setCountryCode(String code){
        countryCode = code;
    }

    public void setType(WeatherForecast.ForecastType type){
        this.type = type;
    }
}
