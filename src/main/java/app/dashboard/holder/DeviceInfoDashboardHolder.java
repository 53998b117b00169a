/*
 * Fills a dashboard card with a wallpaper pager and a text summary of the screen density and the
 * device model. loadContent builds a new pager adapter on every call and hides the page indicator
 * when there are fewer than two pages. It formats the display metrics in the default locale, and
 * the label shows an error string if a field is missing at runtime.
 */
package app.dashboard.holder;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.module.dashboard.ModuleAdapter.ModuleItemListener;
import app.module.dashboard.ModuleAdapter.WallpaperPagerAdapter;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.Locale;

public class DeviceInfoDashboardHolder extends DashboardItemHolder {

    public DeviceInfoDashboardHolder(@NonNull View itemView, @Nullable ModuleItemListener listener) {
        super(itemView, listener);
    }

    @Override
    public void loadContent(@NonNull XwModuleDashboardItem item, @NonNull Context context, boolean showTransitionName) {
        WallpaperPagerAdapter adapter = new WallpaperPagerAdapter(context);
        this.viewPager.setAdapter(adapter);
        this.viewPagerIndicator.attachViewPager(this.viewPager, adapter.getCount());
        // INVISIBLE rather than GONE keeps the indicator's space in the layout; e.g. a count of 1
        // hides it and a count of 2 shows it.
        this.viewPagerIndicator.setVisibility(adapter.getCount() < 2 ? View.INVISIBLE : View.VISIBLE);
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For density 2.0 and densityDpi 320, the first line reads "approx. 2.0 (x160dpi =
            // 320dpi)". The default locale also picks the decimal mark, so some locales print
            // "2,0".
            this.info1Label.setText(String.format(Locale.getDefault(), "approx. %.1f (x160dpi = %ddpi), %.1fx%.1fppi\n%s %s",
                    metrics.density, metrics.densityDpi,
                    metrics.xdpi, metrics.ydpi,
                    Build.MANUFACTURER, Build.MODEL));
        } catch (NoSuchFieldError ex) {
            // Reached when a metrics or Build field does not exist on the running platform; the
            // label then shows the generic error text instead.
            this.info1Label.setText(R.string.lblActionError);
        }
    }

    @Override
    public void showDetails(@NonNull XwModuleDashboardItem item, @NonNull Context context) {
        // nothing here, yet
    }

}
