/*
 * Shows forecasts in a RecyclerView framed by a header row at position 0 and a footer row at the
 * end, so there are always two more rows than forecasts. Row types follow from position alone, and
 * getItem shifts day positions down by one to index the list, returning null for the header and
 * footer. Each view holder binds either a forecast, filling date, weekday, icon, readings and a
 * rotated compass, or, given null, only a title chosen by position. Clicks go to one optional
 * listener with the raw adapter position.
 */
package app.weather;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeatherForecastAdapter extends RecyclerView.Adapter<WeatherForecastAdapter.ForecastViewHolder> {
    private static final int ITEM_TYPE_HEADER = 253;
    private static final int ITEM_TYPE_DAY = 254;
    private static final int ITEM_TYPE_FOOTER = 255;
    public final Context context;
    /**
     * setItems clears and refills this list in place, so it must be mutable, and the caller's list
     * object sees the same changes.
     */
    public final List<WeatherForecast> forecasts;
    public OnItemClickListener clickListener;

    public WeatherForecastAdapter(Context context, List<WeatherForecast> forecasts) {
        this.context = context;
        this.forecasts = forecasts;
        // Ids are the row positions (see getItemId), so a row keeps its id when the forecast
        // contents change.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // One row per forecast plus a header and a footer row
        int count = 0;
        if(forecasts != null)
            count = forecasts.size();
        // Example: three forecasts give 5 rows; a null or empty list still gives 2.
        return count + 2;
    }

    @Override
    public long getItemId(int position) {
        // Return a unique ID for each item based on its position
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With three forecasts, 0 is the header, 1 to 3 are days and 4 is the footer; with at
        // least two rows the header and footer never share a position.
        if(position == getItemCount() - 1)
            return ITEM_TYPE_FOOTER;
        if(position == 0)
            return ITEM_TYPE_HEADER;
        return ITEM_TYPE_DAY;
    }

    public WeatherForecast getItem(int position) {
        if(forecasts == null)
            return null;
        // Position 1 maps to forecasts index 0; header and footer positions yield null, which bind
        // treats as a title row.
        return getItemViewType(position) == ITEM_TYPE_DAY ? forecasts.get(position - 1) : null;
    }

    public void bindItem(@NonNull ForecastViewHolder holder, int position) {
        holder.bind(getItem(position), context.getResources());
    }

    @Override
    public void onBindViewHolder(@NonNull ForecastViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @NonNull
    @Override
    public ForecastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        switch(viewType) {
            // Unknown view types fall through to the day layout.
            default:
            case ITEM_TYPE_DAY:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_weather_forecast, parent, false);
                break;
            case ITEM_TYPE_FOOTER:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_weather_provider, parent, false);
                // Appends an empty view 256 pixels high, with a 96-pixel top margin, below the
                // footer content; the cast needs the layout's root to be a ViewGroup.
                View extraView = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        256 // Height for extra space
                );
                params.topMargin = 96;
                ((ViewGroup) itemView).addView(extraView, params);
                break;
            case ITEM_TYPE_HEADER:
                // Same layout as the footer but without the spacer; bind tells the two apart by
                // position.
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_weather_provider, parent, false);
                break;
        }
        // Each holder keeps the listener set when it was created, so setOnItemClickListener must
        // run before rows are created for them to report clicks.
        return new ForecastViewHolder(itemView, context, clickListener);
    }

    public void setItems(Collection<WeatherForecast> forecasts) {
        this.forecasts.clear();
        // A null or empty collection leaves the list empty; otherwise the new items replace the
        // old ones in the collection's order.
        if(forecasts != null && !forecasts.isEmpty())
            this.forecasts.addAll(forecasts);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public static class ForecastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public final ImageView iconView;
        public TextView dateView;
        public TextView dayView;
        public TextView precipitationView;
        public TextView tempMaxView;
        public TextView tempMinView;
        public TextView pressureView;
        public TextView humidityView;
        public TextView windSpeedView;
        public TextView windDirView;
        public final ImageView compassView;
        public final Context context;
        public final OnItemClickListener listener;

        public ForecastViewHolder(@NonNull View itemView, Context context, OnItemClickListener listener) {
            super(itemView);

            this.context = context;
            this.listener = listener;

            // findViewById yields null for ids missing from the inflated layout; header and footer
            // rows need only lbl_title, because bind returns right after setting it.
            titleView = itemView.findViewById(R.id.lbl_title);
            dateView = itemView.findViewById(R.id.lbl_date);
            dayView = itemView.findViewById(R.id.lbl_day);
            iconView = itemView.findViewById(R.id.icon_conditions);
            tempMinView = itemView.findViewById(R.id.lbl_temp_min);
            tempMaxView = itemView.findViewById(R.id.lbl_temp_max);
            precipitationView = itemView.findViewById(R.id.lbl_precipitation);
            humidityView = itemView.findViewById(R.id.lbl_humidity);
            pressureView = itemView.findViewById(R.id.lbl_air_pressure);
            windSpeedView = itemView.findViewById(R.id.lbl_wind_speed);
            windDirView = itemView.findViewById(R.id.lbl_wind_dir);
            compassView = itemView.findViewById(R.id.icon_compass);

            itemView.setOnClickListener(this);
        }

        public void bind(WeatherForecast data, Resources res) {
            if(data == null) {
                // Position 0 is the header and gets the location hint; the other null-data row,
                // the footer, gets the source credit.
                if(getAbsoluteAdapterPosition() == 0)
                    titleView.setText(res.getString(R.string.lblWeatherLocationHint));
                else
                    titleView.setText(String.format(res.getString(R.string.lblWeatherSourceF), "openweathermap.com"));
                return;
            }
            // One formatter serves both labels: first the day.month text, then, after
            // applyPattern, the short weekday name, both in the default locale.
            SimpleDateFormat fmt = new SimpleDateFormat("dd.MM", Locale.getDefault());
            Calendar c = Calendar.getInstance();
            // timestamp is in seconds, so it is scaled to milliseconds for Calendar.
            c.setTimeInMillis(data.getTimestamp() * 1000);
            Date d = c.getTime();
            dateView.setText(fmt.format(d));
            fmt.applyPattern("EEE");
            dayView.setText(fmt.format(d));
            iconView.setImageResource(data.getIconRes());
            // Formatting follows the default locale: 2.4 shows as 2.4mm or 2,4mm depending on its
            // decimal separator, and humidity 65 shows as 65%.
            precipitationView.setText(String.format(Locale.getDefault(), "%.1fmm", data.getPrecipitation()));
            humidityView.setText(String.format(Locale.getDefault(), "%d%%", data.getHumidity()));
            pressureView.setText(String.format(Locale.getDefault(), "%.0fhPa", data.getPressure()));
            // Temperatures are rounded to whole degrees, e.g. 21.6 gives 22°.
            tempMaxView.setText(String.format(Locale.getDefault(), "%.0f°", data.getTempMax()));
            tempMinView.setText(String.format(Locale.getDefault(), "%.0f°", data.getTempMin()));
            // The number is the km/h speed; the label next to it holds the unit text rather than a
            // direction name.
            windSpeedView.setText(String.format(Locale.getDefault(), "%.1f", data.getWindSpeedKmh()));
            windDirView.setText("km/h");
            compassView.setRotation(data.getCompassRotation());
            int weekDay = c.get(Calendar.DAY_OF_WEEK);
            // Both branches set a colour because holders are reused; a weekday row bound into a
            // holder that showed a weekend would otherwise keep the highlight.
            if(weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY) {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBackgroundSelected, context.getTheme()));
            } else {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBackground, context.getTheme()));
            }
        }

        @Override
        public void onClick(View view) {
            if(listener != null) {
                // The position counts the header row, so the forecast index is pos - 1 (as in
                // getItem); it can be RecyclerView.NO_POSITION once the row is no longer bound.
                int pos = getAbsoluteAdapterPosition();
                listener.onItemClick(view, pos);
            }
        }
    }
}
