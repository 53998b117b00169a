/*
 * A single test feeds the parser a JSON forecast answer with a city and two list entries, then
 * checks the location's name and coordinates and the values of each forecast. The first entry is
 * complete; the second lacks humidity and wind and has an icon code the parser does not know.
 */
package app.weather.parser;

import static org.junit.Assert.assertEquals;

import app.weather.WeatherForecast.ForecastType;
import app.weather.WeatherLocation;

import com.melrolix.directbox.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weather module reads the provider's forecast answer through this parser. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJsonParserTest {
    @Test
    public void forecastListKeepsCityAndOrderAndMapsTheIconToItsCondition() throws Exception {
        JSONObject json = new JSONObject("{\"city\":{\"name\":\"Berlin\",\"country\":\"DE\",\"coord\":{\"lat\":52.52,\"lon\":13.41}},\"list\":["
                + "{\"dt\":100,\"main\":{\"temp_min\":1.5,\"temp_max\":7,\"humidity\":80},\"weather\":[{\"icon\":\"11d\"}],\"wind\":{\"speed\":3,\"deg\":0}},"
                + "{\"dt\":200,\"main\":{\"temp_min\":2,\"temp_max\":9},\"weather\":[{\"icon\":\"99x\"}]}]}");
        // The forecast type is passed in alongside the JSON.
        WeatherLocation location = new WeatherJsonParser().parse(ForecastType.THREE_HOURS, json);
        assertEquals("Berlin", location.getName());
        // Coordinates come back as floats, so they are compared within 0.001.
        assertEquals(52.52f, location.latitude, 0.001f);
        assertEquals(13.41f, location.longitude, 0.001f);
        // a wind from 0 degrees is named north
        assertEquals("N", location.getForecast(0).getWindDirectionName());
        assertEquals(2, location.getForecastCount());
        assertEquals(100L, location.getForecast(0).getTimestamp());
        // temp_max is the integer 7 in the JSON and must come back exactly as 7f, so the delta is
        // zero.
        assertEquals(7f, location.getForecast(0).getTempMax(), 0f);
        assertEquals(80, location.getForecast(0).getHumidity());
        // The test expects icon "11d" to map to the thunderstorm condition string.
        assertEquals(R.string.weatherCondThunderstorm, location.getForecast(0).conditionResId);
        // an unknown icon code leaves the condition unset, and a missing humidity is -1
        assertEquals(0, location.getForecast(1).conditionResId);
        assertEquals(-1, location.getForecast(1).getHumidity());
    }
}
