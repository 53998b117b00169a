// Stand-in for the weather provider the weather module (13) asks (app/weather2/OpenWeatherProvider,
// app/weather/WeatherLoader): weather/weather (current), weather/forecast (3 hours) and
// weather/forecast/daily, each ?appid=&q=<city>,<country>&units=metric, answered in the provider's
// JSON, which app/weather/parser/WeatherJsonParser reads. The app reaches it through its weather
// URL setting (SessionManager.KEY_WEATHER_URL = <base URL>weather/). A city not in
// Store.weatherCities gets the provider's 404 {"cod":"404","message":"city not found"}.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class WeatherHandler implements StandInServer.Handler {

    private static final String[] ICONS = {"01d", "02d", "10d", "04d", "11d", "09d", "13d"};

    @Override
    public boolean handle(Call c) {
        if (!c.is("weather/weather") && !c.is("weather/forecast") && !c.is("weather/forecast/daily")) return false;
        // This stub never reads the appid or units parameters, unlike the public weather API,
        // which answers 401 to a missing or wrong appid and gives temperatures in kelvin unless
        // units is set.
        String q = c.q("q") == null ? "" : c.q("q");
        String city = q.contains(",") ? q.substring(0, q.indexOf(',')) : q;
        Map<String, Object> known = Store.find(c.store.weatherCities, "name", city);
        if (known == null) {
            c.text(404, "application/json; charset=utf-8", Json.write(Json.obj("cod", "404", "message", "city not found")));
            return true;
        }
        double temp = ((Number) known.get("temp")).doubleValue();
        Map<String, Object> coord = Json.obj("lat", known.get("lat"), "lon", known.get("lon"));
        long now = System.currentTimeMillis() / 1000;
        if (c.is("weather/weather")) {
            c.text(200, "application/json; charset=utf-8", Json.write(Json.obj("name", city, "coord", coord, "dt", now,
                    "main", Json.obj("temp", temp, "temp_min", temp - 2, "temp_max", temp + 3, "pressure", 1013L, "humidity", 60L),
                    "weather", Json.list(Json.obj("icon", ICONS[0], "description", "clear sky")),
                    "wind", Json.obj("speed", 4.2, "deg", 230L), "clouds", Json.obj("all", 5L), "cod", 200L)));
            return true;
        }
        boolean daily = c.is("weather/forecast/daily");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < (daily ? 7 : 8); i++) {
            double t = temp + (i % 3) - 1;
            Map<String, Object> w = Json.obj("icon", ICONS[i % ICONS.length], "description", "forecast");
            list.add(daily
                    ? Json.obj("dt", now + i * 86_400L, "temp", Json.obj("day", t, "min", t - 4, "max", t + 3, "night", t - 5, "eve", t, "morn", t - 3),
                            "pressure", 1012L, "humidity", 55L + i, "weather", Json.list(w), "speed", 3.5, "deg", 200L, "clouds", 20L)
                    : Json.obj("dt", now + i * 10_800L, "main", Json.obj("temp", t, "temp_min", t - 1, "temp_max", t + 1, "humidity", 60L),
                            "weather", Json.list(w), "wind", Json.obj("speed", 3.0, "deg", 180L)));
        }
        c.text(200, "application/json; charset=utf-8", Json.write(Json.obj("cod", "200",
                "city", Json.obj("name", city, "country", known.get("country"), "coord", coord), "cnt", (long) list.size(), "list", list)));
        return true;
    }
}
