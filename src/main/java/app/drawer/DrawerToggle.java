package app.drawer;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * One side drawer of the main activity's DrawerLayout: side -1 is the left (start) drawer, 1 the
 * right (end) drawer. Given a toolbar, the toggle also shows the drawer indicator in it and opens
 * the drawer from its navigation button.
 */
public class DrawerToggle {

    public final DrawerLayout drawerLayout;
    public final int gravity;
    @Nullable
    public final ActionBarDrawerToggle indicator;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, @Nullable Toolbar toolbar, int side) {
        this.drawerLayout = drawerLayout;
        // Any side that is not negative, 0 included, selects the end drawer.
        this.gravity = side < 0 ? GravityCompat.START : GravityCompat.END;
        // Without a toolbar there is no indicator; the drawer is then opened by swiping or through
        // open().
        this.indicator = toolbar == null ? null : new ActionBarDrawerToggle(activity, drawerLayout, toolbar, 0, 0);
        if (toolbar != null) {
            // Set after the ActionBarDrawerToggle is built, so this listener handles the toolbar's
            // navigation click for this drawer's gravity.
            toolbar.setNavigationOnClickListener(v -> {
                if (this.indicator.isDrawerIndicatorEnabled()) {
                    int lockMode = drawerLayout.getDrawerLockMode(gravity);
                    // A drawer locked open is never closed from the button, and a drawer locked
                    // closed is never opened from it.
                    if (drawerLayout.isDrawerVisible(gravity) && lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                        close();
                    } else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                        open();
                    }
                } else if (this.indicator.getToolbarNavigationClickListener() != null) {
                    this.indicator.getToolbarNavigationClickListener().onClick(v);
                }
            });
        }
    }

    /**
     * Shows the indicator that matches the drawer's current state.
     */
    public void syncState() {
        if (indicator != null) {
            indicator.syncState();
        }
    }

    /**
     * The drawer can be swiped open and, with a toolbar, opened from the indicator.
     */
    public void enable() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, gravity);
        if (indicator != null) {
            indicator.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * The drawer is closed and stays closed for gestures; the toolbar keeps its own navigation
     * icon.
     */
    public void disable() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, gravity);
        if (indicator != null) {
            indicator.setDrawerIndicatorEnabled(false);
        }
    }

    public boolean isOpen() {
        return drawerLayout.isDrawerOpen(gravity);
    }

    public void open() {
        drawerLayout.openDrawer(gravity);
    }

    public void close() {
        drawerLayout.closeDrawer(gravity);
    }
}
