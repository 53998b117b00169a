/*
 * Holds a named place with coordinates, country and its collected forecasts, tagged with a
 * forecast type fixed at construction.
 */
package app.weather;

import java.util.ArrayList;
import java.util.List;

public class WeatherLocation {
    public final WeatherForecast.ForecastType type;
    public float longitude;
    public float latitude;
    public String name;
    public String country;
    /**
     * Stays null until the first addForecast, so getForecasts can return null; getForecast and
     * getForecastCount handle that case.
     */
    public List<WeatherForecast> forecasts;

    public WeatherLocation(WeatherForecast.ForecastType type) {
        this.type = type;
    }

    public void addForecast(WeatherForecast forecast) {
        if(forecasts == null)
            forecasts = new ArrayList<>();
        forecasts.add(forecast);
    }

    public String getName() {
        return name;
    }

    public List<WeatherForecast> getForecasts() {
        return forecasts;
    }

    public WeatherForecast getForecast(int index) {
        // Returns null past the end, but a negative index still reaches get and throws
        // IndexOutOfBoundsException.
        if(forecasts == null || index >= forecasts.size())
            return null;
        return forecasts.get(index);
    }

    public int getForecastCount() {
        if(forecasts == null)
            return 0;

        return forecasts.size();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }
}
