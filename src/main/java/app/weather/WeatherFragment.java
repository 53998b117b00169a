/*
 * Shows the weather for one module inside a dialog fragment: a toolbar, a header with current
 * conditions, a forecast list in a bottom sheet, and floating buttons for the sheet and the map
 * layers. onCreate reads the module arguments and looks the module up for the signed-in user.
 * onViewCreated wires the toolbar, list, sheet and buttons, then calls loadWeather. The lazily
 * built WeatherLoader reports each forecast type to weatherListener: CURRENT fills the header
 * views, and DAY fills the list adapter. The sheet callback keeps sheetExpanded and sheetOffset,
 * which onBackPressed and onSlide read to decide what the sheet and buttons do.
 */
package app.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwStackedActionButtonWidget;

import java.util.ArrayList;
import java.util.Locale;

import app.ui2.BaseDialogFragment;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;

import app.util2.ImageUtils;

public class WeatherFragment extends BaseDialogFragment {

    /**
     * Both keys are prefixed with the class's simple name, so they read
     * "WeatherFragment.module_id" and "WeatherFragment.module_uid".
     */
    public static final String ARG_MODULE_ID = WeatherFragment.class.getSimpleName() + ".module_id";
    public static final String ARG_MODULE_UID = WeatherFragment.class.getSimpleName() + ".module_uid";

    public Toolbar toolbar;
    public CollapsingToolbarLayout collapsingToolbar;
    public XwRecyclerView forecastList;
    public WeatherForecastAdapter forecastAdapter;
    public BottomSheetBehavior bottomSheet;
    /**
     * Holds the offset from the previous onSlide call, so the next call can compare against it to
     * tell which way the sheet is moving.
     */
    public float sheetOffset;
    /**
     * Set true on STATE_EXPANDED and cleared on collapse or back press. While it is true, the
     * sheet callback sends every drag or settle straight back to expanded.
     */
    public boolean sheetExpanded;

    public FloatingActionButton expandButton;
    public FloatingActionButton collapseButton;
    public FloatingActionButton layersButton;
    public XwStackedActionButtonWidget layerButtons;

    public long userId;
    public long moduleId;
    public String moduleUid;
    /**
     * Stays null when there are no arguments or no user is signed in, and the toolbar title then
     * starts empty.
     */
    public XwModule module;

    /**
     * Built on first use by getWeatherLoader, so read it through that method to get the listener
     * attached.
     */
    public WeatherLoader weatherLoader;

    /**
     * Builds the fragment with its argument bundle. The tablet flag goes under ARG_IS_TABLET from
     * the base class, next to the module id and uid keys declared here.
     */
    public static WeatherFragment newInstance(boolean fragmentIsTablet, long moduleId, String moduleUID, XwModule.Permissions permissions) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_IS_TABLET, fragmentIsTablet);
        arguments.putLong(ARG_MODULE_ID, moduleId);
        arguments.putString(ARG_MODULE_UID, moduleUID);
        fragment.setArguments(arguments);
        return fragment;
    }

    public WeatherFragment() {
        super();
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public void onUserSelected(XwUser user, boolean feedbackOn) {
        // Answers any user selection by opening the default module, whatever the user or
        // feedbackOn value.
        openDefaultModule();
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        // The back arrow hands the press to the activity's onBackPressed, just like the hardware
        // back key.
        toolbar.setNavigationOnClickListener(this::navigateBack);
        return true;
    }

    private void navigateBack(View v) {
        requireActivity().onBackPressed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return true;
    }

    /**
     * Returns the result of onMenuItemSelected, so items it does not handle report false to the
     * toolbar.
     */
    public final Toolbar.OnMenuItemClickListener menuItemListener = (item) -> {
        return onMenuItemSelected(item);
    };

    private boolean onMenuItemSelected(MenuItem item) {
        // menu_modules is consumed even when context is not a MainActivityBase and no drawer
        // toggles. menu_refresh simply runs loadWeather again.
        switch (item.getItemId()) {
            case R.id.menu_modules:
                if (context instanceof MainActivityBase)
                    ((MainActivityBase) context).toggleRightDrawer(false);
                return true;

            case R.id.menu_refresh:
                loadWeather();
                return true;
        }
        return false;
    }

    public final WeatherListener weatherListener = new WeatherListener() {
        @Override
        public void onWeatherLoaded(WeatherLocation location, WeatherForecast.ForecastType forecastType, boolean fromCache) {
            // A result can arrive after the view is gone, and it is then dropped without touching
            // any field.
            final View fragmentView = getView();
            if (fragmentView == null) return;
            // A load that got no location at all ends here, and its loading ends with it.
            if (location == null) {
                showProgress(false);
                return;
            }

            // The loader reports once per requested type, so the header and the list fill in
            // independently of each other.
            switch (forecastType) {
                case CURRENT:
                    toolbar.setTitle(location.getName());

                    // The header always uses the first forecast of the location.
                    WeatherForecast todayForecast = location.getForecast(0);
                    // a value of -273 marks missing weather data
                    if (todayForecast.getDewPoint() == -273)
                        Toast.makeText(context, getResources().getString(R.string.lblWeatherDataError), Toast.LENGTH_SHORT).show();
                    else {
                        ((ImageView) fragmentView.findViewById(R.id.wallpaper_view)).setImageResource(todayForecast.getWindDirectionIndex());
                        ((TextView) fragmentView.findViewById(R.id.lbl_temperature)).setText(String.format(Locale.getDefault(), "%.0f\u00b0", todayForecast.getDewPoint()));

                        ((TextView) fragmentView.findViewById(R.id.lbl_conditions)).setText(todayForecast.getConditionResId());
                        ((ImageView) fragmentView.findViewById(R.id.icon_conditions)).setImageResource(todayForecast.getIconRes());

                        ((TextView) fragmentView.findViewById(R.id.lbl_wind_speed)).setText(String.format(Locale.getDefault(), "%.1fkm/h", todayForecast.getWindSpeedKmh()));
                        ((TextView) fragmentView.findViewById(R.id.lbl_wind_dir)).setText(todayForecast.getWindDirectionName());
                        ((TextView) fragmentView.findViewById(R.id.lbl_humidity)).setText(String.format(Locale.getDefault(), "%d%%", todayForecast.getHumidity()));

                        (fragmentView.findViewById(R.id.icon_compass)).setRotation(todayForecast.getCompassRotation());
                    }
                    break;

                // Of the loaded types only DAY hides the progress indicator, so a run that delivers
                // CURRENT but never DAY leaves the indicator visible.
                case DAY:
                    // Replaces the adapter's whole list with the location's forecasts, and
                    // notifyDataSetChanged then rebinds every row.
                    forecastAdapter.setItems(location.getForecasts());
                    forecastAdapter.notifyDataSetChanged();
                    showProgress(false);
                    break;

                default:
            }
        }
    };

    /**
     * Creates the loader once and attaches weatherListener. Later calls, including the refresh
     * menu, reuse that instance and the timestamp stored on it.
     */
    public final WeatherLoader getWeatherLoader() {
        if (weatherLoader != null)
            return weatherLoader;

        weatherLoader = new WeatherLoader(context);
        weatherLoader.setListener(weatherListener);
        return weatherLoader;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * While the sheet is expanded or settling, a back press only collapses it and returns false.
     * sheetExpanded is cleared first because setState(COLLAPSED) passes through SETTLING, where
     * the callback would otherwise force the sheet back to expanded.
     */
    @Override
    public boolean onBackPressed() {
        if (bottomSheet != null && (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheet.getState() == BottomSheetBehavior.STATE_SETTLING)) {
            sheetExpanded = false;
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else
            return super.onBackPressed();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPaddingChanged(int paddingSize) {
        // Applies the padding on the left and right only. The top and bottom stay at zero.
        forecastList.setPadding(paddingSize, 0, paddingSize, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle receivedArgs = getArguments();
        if (receivedArgs != null) {
            // moduleId falls back to the default given here when the argument is absent, but the
            // module lookup below uses only moduleUid and the user id.
            moduleId = receivedArgs.getLong(ARG_MODULE_ID, 13L);
            moduleUid = receivedArgs.getString(ARG_MODULE_UID);
            XwUser activeUser = SessionManager.getCurrentUser();

            if (activeUser != null) {
                userId = activeUser.getId();
                // The module is found by uid for the active user in the session's writable
                // database.
                module = new ModuleTable().findModule(SessionManager.getWritableDatabase(), moduleUid, activeUser.getId());
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_* attributes are not
        // resolved against the container.
        View v = inflater.inflate(R.layout.fragment_weather, null);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);
        forecastList = (XwRecyclerView) v.findViewById(R.id.forecast_list);
        layerButtons = (XwStackedActionButtonWidget) v.findViewById(R.id.btn_stack_layers);
        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu is inflated before its listener is set and before onPrepareOptionsMenu receives
        // it.
        toolbar.inflateMenu(R.menu.options_menu_weather);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);
        onPrepareOptionsMenu(toolbar.getMenu());
        // Starts as the module name, and CURRENT results later replace it with the location name.
        toolbar.setTitle(module == null ? null : module.getName());

        forecastAdapter = new WeatherForecastAdapter(context, new ArrayList<>());
        forecastAdapter.setOnItemClickListener(itemClickListener);
        forecastList.setLayoutManager(new LinearLayoutManager(context));
        forecastList.setItemAnimator(new DefaultItemAnimator());
        forecastList.setAdapter(forecastAdapter);

        // The callback is attached before the peek height is set, using the same dimension that
        // the callback reapplies on every collapse.
        bottomSheet = BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet));
        bottomSheet.setBottomSheetCallback(sheetCallback);
        bottomSheet.setPeekHeight((int) getResources().getDimension(R.dimen.default_bottom_sheet_peek_height));

        sheetExpanded = false;
        // All three floating buttons start gone. onSlide shows and hides the expand and collapse
        // buttons from then on.
        expandButton = (FloatingActionButton) view.findViewById(R.id.btn_expand);
        expandButton.setVisibility(View.GONE);
        expandButton.setOnClickListener(clickListener);
        collapseButton = (FloatingActionButton) view.findViewById(R.id.btn_collapse);
        collapseButton.setVisibility(View.GONE);
        collapseButton.setOnClickListener(clickListener);
        layersButton = (FloatingActionButton) view.findViewById(R.id.btn_layers);
        layersButton.setVisibility(View.GONE);
        layersButton.setOnClickListener(clickListener);

        layerButtons.addButton(R.id.btn_layer_wind, R.drawable.ic_weather_wind, getResources().getString(R.string.lblWeatherWind));
        layerButtons.addButton(R.id.btn_layer_precipitation, R.drawable.ic_weather_precipitation, getResources().getString(R.string.lblWeatherPrecipitation));
        // Once the last button is added, the stack is tied to layersButton, which anchors it above
        // that button and expands it upward.
        layerButtons.addButton(R.id.btn_layer_temperature, R.drawable.ic_weather_temperature, getResources().getString(R.string.lblWeatherTemperature))
                .initialize(layersButton, XwStackedActionButtonWidget.Direction.UP, clickListener);

        // Loading starts only after every view the listener writes to has been assigned.
        loadWeather();
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_collapse:
                    // Collapsing goes through onBackPressed, so it clears sheetExpanded before the
                    // sheet settles.
                    onBackPressed();
                    break;

                case R.id.btn_layers:
                    // Toggles the layer stack open or closed on each tap.
                    if (!layerButtons.isExpanded())
                        layerButtons.expand();
                    else
                        layerButtons.collapse();
                    break;
            }
        }
    };

    public final WeatherForecastAdapter.OnItemClickListener itemClickListener = (view, position) -> {
        onItemClick(view, position);
    };

    public static void onItemClick(View view, int position) {
    }

    public final void loadWeather() {
        // When offline, no request is made: progress is hidden, the sheet is hidden, and the same
        // error toast used for missing data is shown.
        if (ImageUtils.isNetworkAvailable(context)) {
            showProgress(true);
            // The request time is set before load, so this request is stamped with the time it
            // was made.
            getWeatherLoader().setTimestamp(System.currentTimeMillis());
            // Asks for both CURRENT and DAY for the module's key, and each arrives as a separate
            // weatherListener call.
            getWeatherLoader().load(true,
                    module.getKey(), WeatherForecast.ForecastType.CURRENT,
                    WeatherForecast.ForecastType.DAY);

        } else {
            showProgress(false);
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            Toast.makeText(context, getResources().getString(R.string.lblWeatherDataError), Toast.LENGTH_SHORT).show();
        }
    }

    public final void showProgress(boolean show) {
        final View fragmentView = getView();
        if (fragmentView == null) return;
        // Does nothing when the view is gone, so late loader callbacks can call it without harm.
        fragmentView.findViewById(R.id.activity_indicator).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(final View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_EXPANDED:
                    sheetExpanded = true;
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                case BottomSheetBehavior.STATE_SETTLING:
                    // While the sheet counts as expanded, the user cannot drag it down, because
                    // every drag or settle is reset to STATE_EXPANDED.
                    if (sheetExpanded) {
                        WeatherFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    // The peek height is reapplied on every collapse with the same dimension used
                    // in onViewCreated.
                    WeatherFragment.this.bottomSheet.setPeekHeight((int) getResources().getDimension(R.dimen.default_bottom_sheet_peek_height));
                    sheetExpanded = false;
                    break;
                case BottomSheetBehavior.STATE_HIDDEN:
                case BottomSheetBehavior.STATE_HALF_EXPANDED:
                default:
            }
        }

        @Override
        public void onSlide(final View bottomSheet, float slideOffset) {
            try {
                // The direction comes from the previous offset. From 0.4 to 0.6 counts as
                // expanding past 0.5, so expand hides and collapse shows. From 0.6 to 0.55 counts
                // as moving down, so the buttons swap back. From 0.2 to 0.3 changes neither
                // button. An unchanged offset counts as not expanding.
                boolean expanding = (sheetOffset < slideOffset);
                sheetOffset = slideOffset;

                if (sheetOffset > 0.5f && expanding) {
                    expandButton.hide();
                    collapseButton.show();
                } else if (!expanding) {
                    expandButton.show();
                    collapseButton.hide();
                    // Moving the sheet down also closes an open layer stack, but only while the
                    // layers button is on screen and expanded.
                    if (layersButton.isShown() && layersButton.isExpanded()) {
                        layerButtons.collapse();
                    }
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    };

}
