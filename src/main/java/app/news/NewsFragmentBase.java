/*
 * Base for the news screens. onCreate reads the user id and the module arguments. onViewCreated
 * inflates the news menu into the toolbar, sets a back arrow that behaves like the system back
 * button, tints the toolbar when shouldTintToolbar says so, and finally prepares the menu.
 * Subclasses must assign toolbar in onCreateView, because onViewCreated uses it without a null
 * check.
 */
package app.news;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import app.ui2.BaseDialogFragment;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;

public abstract class NewsFragmentBase extends BaseDialogFragment {

    /**
     * Bundle keys are the class simple name plus a suffix, shared by every subclass's newInstance.
     */
    public static final String MODULE_ID_KEY  = NewsFragmentBase.class.getSimpleName() + ".module_id";
    public static final String MODULE_UID_KEY = NewsFragmentBase.class.getSimpleName() + ".module_uid";

    public Toolbar toolbar;

    public long userId;
    public long moduleId;
    public String moduleUid;

    /**
     * Kept in a field so one listener instance is reused for the toolbar.
     */
    public final Toolbar.OnMenuItemClickListener menuClickListener = this::onModulesMenuItem;

    private boolean onModulesMenuItem(MenuItem menuItem) {
        // Only the modules item is consumed. Returning false leaves other items to other handlers.
        if (menuItem.getItemId() == R.id.menu_modules) {
            // The drawer is toggled only when the host is a MainActivityBase, but the item counts
            // as handled either way.
            if (context instanceof MainActivityBase) {
                ((MainActivityBase) context).toggleRightDrawer(false);
            }
            return true;
        }
        return false;
    }

    private void navigateBack(View view) {
        requireActivity().onBackPressed();
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::navigateBack);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final XwUser currentUser = SessionManager.getCurrentUser();
        // Requires a logged-in user. With no current user this line throws NullPointerException.
        userId = currentUser.getId();
        final Bundle args = getArguments();
        if (args != null) {
            // Falls back to 18 when the key is absent. With no arguments at all, moduleId stays 0
            // and moduleUid stays null.
            moduleId = args.getLong(MODULE_ID_KEY, 18L);
            moduleUid = args.getString(MODULE_UID_KEY);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar.inflateMenu(R.menu.options_menu_news);
        toolbar.setOnMenuItemClickListener(menuClickListener);

        // Adds the navigation icon after the menu has been inflated.
        onCreateToolbarMenu(toolbar);
        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorNews, context.getTheme()));
        }

        // Runs last so it sees the inflated menu items.
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }
}
