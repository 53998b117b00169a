package app.weather;

/**
 * Receives the forecasts a WeatherLoader loads, on the main thread.
 */
public interface WeatherListener {

    /**
     * Called once per requested forecast type and source. location is null when the module is
     * unknown or the provider's answer could not be read; fromCache is true for the answer stored
     * by an earlier load, which arrives before the fresh one.
     */
    void onWeatherLoaded(WeatherLocation location, WeatherForecast.ForecastType forecastType, boolean fromCache);
}
