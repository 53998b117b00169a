/*
 * Shows the current weather for a dashboard item's module. loadContent asks a WeatherLoader for
 * the CURRENT forecast with weatherListener, which routes the result to updateWeather.
 * updateWeather fills the base class labels and images from the first forecast and fades the
 * background in on success.
 */
package app.dashboard.holder;

import android.content.Context;
import android.view.View;

import com.melrolix.directbox.R;

import app.module.dashboard.ModuleAdapter;
import app.weather.WeatherListener;
import app.weather.WeatherLoader;
import app.weather.WeatherForecast;
import app.weather.WeatherLocation;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.Locale;

public class WeatherCard extends DashboardItemHolder {

    public final WeatherListener weatherListener;

    public WeatherCard(View parentView, ModuleAdapter.ModuleItemListener listener) {
        super(parentView, listener);

        // A method reference to updateWeather, so results from any loader this holder creates
        // reach it.
        weatherListener = this::updateWeather;
        // Hidden at start. updateWeather fades it in only when valid data arrives, and the error
        // branch leaves it unchanged.
        backgroundView.setAlpha(0f);
    }

    public final void updateWeather(WeatherLocation location, WeatherForecast.ForecastType forecastType, boolean collapsed) {
        // Results for a holder whose view tag no longer equals the bound item's uid are ignored.
        if (item == null || !item.getUid().equals(itemView.getTag())){
            return;
        }

        // A missing location, zero forecasts or a dew point of exactly -273 all take the error
        // branch.
        if (location != null && location.getForecastCount() != 0 && location.getForecast(0).getDewPoint() != -273) {
            WeatherForecast forecast = location.getForecast(0);

            thumbnailView.setImageResource(forecast.getIconRes());
            backgroundView.setImageResource(forecast.getWindDirectionIndex());
            backgroundView.animate().alpha(1f).start();
            titleLabel.setText(location.getName());
            // Values are rounded to whole numbers in the default locale.
            info1Label.setText(String.format(Locale.getDefault(), "%.0f%s", forecast.getDewPoint(), "\u00B0C"));
            info2Label.setText(context.getResources().getString(forecast.getConditionResId()));
            info3Label.setText(
                    String.format(Locale.getDefault(), "H %.0f%s / T %.0f%s",
                            forecast.getTempMax(), "\u00B0C",
                            forecast.getTempMin(), "\u00B0C"));
        } else {
            // Only the middle label and the thumbnail change; the other labels keep their earlier
            // text.
            info2Label.setText(context.getResources().getString(R.string.lblWeatherDataError));
            thumbnailView.setImageResource(R.drawable.va_ic_info_black_32dp);
        }
    }

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean load) {
        // Nothing loads when load is false; each load uses a new loader keyed by the item's
        // module.
        if (load) {
            WeatherLoader weatherLoader = new WeatherLoader(context);
            weatherLoader.setListener(weatherListener);
            weatherLoader.load(true, item.getModule().getKey(), WeatherForecast.ForecastType.CURRENT);
        }
    }

    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }
}
