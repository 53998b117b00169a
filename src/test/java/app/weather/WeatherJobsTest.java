/*
 * Checks the weather module, opened as id 13 from the home grid, in three runs: a forecast for the
 * configured city, a toast when the server store holds a city it cannot answer, and a stopped
 * server that must still end the loading indicator. Each test signs in, opens the module through
 * StandInRun.openModule and polls the WeatherFragment's view.
 */
package app.weather;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth2.MainActivityBase;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J13: the weather module shows the forecast of its city from the weather provider the setting names. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {

    @Test
    public void weatherModuleShowsTheForecastOfItsCity() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.openModule(main, 13);
            // The fragment and its view may not exist yet, so each poll looks them up again; the
            // list must hold items and the view's text must name Berlin.
            StandInRun.waitFor(() -> {
                WeatherFragment f = StandInRun.fragment(main, WeatherFragment.class);
                RecyclerView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.forecast_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                        && StandInRun.textOf(f.getView()).contains("Berlin");
            }, "the daily forecast");
            WeatherFragment weather = StandInRun.fragment(main, WeatherFragment.class);
            assertEquals("18°", ((TextView) weather.getView().findViewById(R.id.lbl_temperature)).getText().toString());
        }
    }

    @Test
    public void unknownCityShowsThatNoWeatherDataCameIn() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Set before sign-in, so the module's first request already asks for this city.
            run.server.store().weatherCity = "Atlantis";
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.openModule(main, 13);
            String error = main.getString(R.string.lblWeatherDataError);
            StandInRun.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), "the weather error");
        }
    }

    @Test
    public void unreachableProviderEndsTheLoading() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            // The server is stopped after sign-in but before the module opens, so only the weather
            // load meets it stopped; the wait passes once the activity indicator is GONE.
            run.server.stop();
            StandInRun.openModule(main, 13);
            StandInRun.waitFor(() -> {
                WeatherFragment f = StandInRun.fragment(main, WeatherFragment.class);
                return f != null && f.getView() != null && f.getView().findViewById(R.id.activity_indicator).getVisibility() == View.GONE;
            }, "the loading to end");
        }
    }

}
