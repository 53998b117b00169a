/*
 * Holds one forecast entry: temperatures, precipitation, wind, pressure and similar readings plus
 * display resources, as public fields with setters. Equality, hashing and ordering depend only on
 * timestamp, so two entries with the same time count as equal and sorting orders them
 * chronologically. A few getters derive display values, such as wind speed in km/h and compass
 * rotation, or fall back to default resources when none was set.
 */
package app.weather;

import androidx.annotation.Nullable;

import com.melrolix.directbox.R;

public class WeatherForecast implements Comparable {
    // Unix timestamp in seconds
    public long timestamp;
    public float tempMin;
    public float tempMax;
    public float precipitation;
    public float rain;
    public float snow;
    public float windGust;
    public float cloudCover;
    public float pressure;
    public float windSpeed;
    public float windDegree;
    public float uvIndex;
    public int humidity;
    /**
     * Stored separately from windDegree; getWindDirectionName reads windDegree, not this index.
     */
    public int windDirectionIndex;
    public int conditionResId;
    public float feelsLike;
    public float visibility;
    public String description;
    public int iconRes;
    public float dewPoint = -273f;
    public int sunHours;

    /**
     * Ascending by time: an earlier timestamp gives a negative result.
     */
    public int compareByTimestamp(WeatherForecast other) {
        return Long.compare(this.timestamp, other.timestamp);
    }

    /**
     * Converts wind speed from m/s to km/h.
     * @return Wind speed in km/h.
     */
    public float getWindSpeedKmh() {
        // Example: 10 m/s times 3.6 gives 36 km/h.
        return windSpeed * 3.6f;
    }

    /**
     * Returns the wind direction based on degrees.
     * @return Wind direction name.
     */
    public String getWindDirectionName() {
        String[] directions = {"N", "NO", "O", "SO", "S", "SW", "W", "NW"};
        // Sectors are 45 degrees wide and centred on each name, e.g. 0 gives "N", 90 gives
        // "O" and 315 gives "NW"; negative degrees wrap around.
        int index = (Math.round(windDegree / 45) % 8 + 8) % 8;
        // Halves round up and negatives fold back: 22.5 gives 0.5, which rounds to index 1, while
        // -30 rounds to -1, which the double modulo turns into 7.
        return directions[index];
    }

    public void setVisibility(float visibility) {
        this.visibility = visibility;
    }

    public void setWindDirectionIndex(int windDirectionIndex) {
        this.windDirectionIndex = windDirectionIndex;
    }

    public void setWindGust(float windGust) {
        this.windGust = windGust;
    }

    public void setFeelsLike(float feelsLike) {
        this.feelsLike = feelsLike;
    }

    public void setUvIndex(float uvIndex) {
        this.uvIndex = uvIndex;
    }

    public int getWindDirectionIndex() {
        return windDirectionIndex;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCloudCover(float cloudCover) {
        this.cloudCover = cloudCover;
    }

    public void setPrecipitation(float precipitation) {
        this.precipitation = precipitation;
    }

    public void setTempMin(float tempMin) {
        this.tempMin = tempMin;
    }

    public void setTempMax(float tempMax) {
        this.tempMax = tempMax;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setWindDegree(float windDegree) {
        this.windDegree = windDegree;
    }

    public void setDewPoint(float dewPoint) {
        this.dewPoint = dewPoint;
    }

    public void setSnow(float snow) {
        this.snow = snow;
    }

    public void setRain(float rain) {
        this.rain = rain;
    }

    public void setSunHours(int sunHours) {
        this.sunHours = sunHours;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setConditionResId(int conditionResId) {
        this.conditionResId = conditionResId;
    }

    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public float getTempMin() {
        return tempMin;
    }

    public float getTempMax() {
        return tempMax;
    }

    public float getDewPoint() {
        return dewPoint;
    }

    public float getPressure() {
        return pressure;
    }

    public int getHumidity() {
        return humidity;
    }

    public float getPrecipitation() {
        return precipitation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getConditionResId() {
        // Zero means no condition was set, and Android resource ids are never 0, so the sunny text
        // serves as the fallback.
        return conditionResId == 0 ? R.string.weatherCondSunny : conditionResId;
    }

    public int getIconRes() {
        // Same fallback rule as above: an unset icon of 0 shows the clear-weather drawable.
        return iconRes == 0 ? R.drawable.ic_weather_clear : iconRes;
    }

    /**
     * Gets the weather compass rotation.
     * @return Compass rotation in degrees.
     */
    public float getCompassRotation() {
        // Not wrapped into 0 to 360: 270 degrees gives 450, which View.setRotation draws the same
        // as 90.
        return windDegree + 180;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if(!(other instanceof WeatherForecast))
            return false;
        // Only timestamps are compared, so entries with different readings but the same time are
        // equal; hashCode below agrees with this.
        return ((WeatherForecast) other).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same mix Long.hashCode uses, so equal
        // timestamps hash alike.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable accepts any Object, but the cast throws ClassCastException for
        // anything that is not a WeatherForecast.
        return compareByTimestamp((WeatherForecast) o);
    }

    /**
     * WeatherLocation takes one of these at construction to tag the kind of series it holds.
     */
    public enum ForecastType {
        DAY, THREE_HOURS, CURRENT
    }
}
