package app.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.backup.DividerDecoration;
import app.ui2.BaseDialogFragment;

public abstract class BaseSettingsFragment extends BaseDialogFragment implements PreferenceAdapter.AdapterListener {
    /**
     * The key is prefixed with the class name so it does not collide with other bundle keys.
     * Subclasses store their XwModuleArgs under it.
     */
    public static final String ARGS_KEY = BaseSettingsFragment.class.getSimpleName() + ".launching_args";

    public Toolbar toolbar;
    public PreferenceAdapter adapter;
    public XwRecyclerView recyclerView;
    public XwUser user;
    public long moduleId;

    /**
     * Only the modules item is handled here, toggling the right drawer when the host is a
     * MainActivityBase. Other items return false so they propagate further.
     */
    public final Toolbar.OnMenuItemClickListener menuListener = (MenuItem item) -> {
        if (item.getItemId() == R.id.menu_modules) {
            // Toggle drawer
            if (context instanceof MainActivityBase)
                ((MainActivityBase)context).toggleRightDrawer(false);

            return true;
        }

        return false;
    };

    /**
     * User was selected
     *
     * @param user         The user
     * @param wasCancelled Cancelled state
     */
    @Override
    public void onUserSelected(XwUser user, boolean wasCancelled) {
        runInBackground( () -> reloadPreferences());
    }

    /**
     * Set up the toolbar navigation
     *
     * @param toolbar The toolbar
     * @return Was the menu created
     */
    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::navigateBack);
        return true;
    }

    private void navigateBack(View v)
    {
        requireActivity().onBackPressed();
    }

    /**
     * Get toolbar with menu
     *
     * @return Returns the toolbar
     */
    @Override
    public Toolbar getToolbarView() {
        return this.toolbar;
    }

    /**
     * toolbar and recyclerView are assigned in onCreateView, so they are set before this runs. The
     * adapter must exist before refreshPreferences binds items into it.
     */
    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Prepare toolbar and menu
        toolbar.inflateMenu(R.menu.options_menu_settings);
        toolbar.setOnMenuItemClickListener(this.menuListener);
        this.onCreateToolbarMenu(toolbar);
        this.onPrepareOptionsMenu(toolbar.getMenu());
        toolbar.setTitle(getTitle(context.getResources()));

        // Create adapter
        this.adapter = new PreferenceAdapter(context, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerDecoration(context));
        recyclerView.setAdapter(this.adapter);
        this.registerForContextMenu(recyclerView);
        runInBackground(() -> refreshPreferences());
    }

    /**
     * Load user and switch to foreground
     *
     * @param afterLoadUser Runnable to run on foreground
     */
    public final void runInBackground(Runnable afterLoadUser)
    {
        // The user is loaded on a new thread, and afterLoadUser is posted back to the view's
        // main-thread queue.
        final BaseSettingsFragment noScopeFragment = this;
        Thread thread = new Thread( () -> noScopeFragment.loadUser(afterLoadUser) );
        thread.start();
    }

    /**
     * Load a user
     *
     * @param afterLoadUser Runnable to run on foreground
     */
    public final void loadUser(Runnable afterLoadUser)
    {
        // The user field is written from the background thread. The follow-up is skipped when the
        // fragment is detached or has no view, so bindItems never runs without the adapter and
        // recycler.
        this.user = SessionManager.loadCurrentUser(true);
        if (this.isAdded() && this.getView() != null)
            this.getView().post(afterLoadUser);
    }

    /**
     * Reload preferences of current user
     */
    public final void reloadPreferences()
    {
        // Does nothing until a user has been loaded.
        if (user == null)
            return;

        // Reload preferences
        bindItems(user);
    }

    @Override
    public boolean isPermissionFlowActive()
    {
        return true;
    }

    /**
     * Get supported state
     *
     * @return Is supported
     */
    public final boolean isSupported()
    {
        return true;
    }

    /**
     * Refresh the UI menu
     */
    public final void refreshMenu()
    {
        // Reload items
        if (this.user != null)
            bindItems(this.user);

        // Refresh menu items
        this.onPrepareOptionsMenu(this.toolbar.getMenu());
    }

    /**
     * Reload preferences of current user
     */
    private void refreshPreferences()
    {
        if (user == null)
            return;

        // Reload preferences
        bindItems(user);
    }

    public String getTitle(Resources resources)
    {
        return resources.getString(R.string.lblSettings);
    }

    // Abstract

    /**
     * Handle item click actions
     *
     * @param view     View
     * @param item     Preference item
     * @param position Position in recycler view
     */
    public abstract void onItemAction(View view, XwPreferenceItem item, int position);

    /**
     * Handle switch toggles
     *
     * @param view       The view
     * @param item       The preference item
     * @param position   The position in recycler view
     * @param isChecked  Is checked state
     */
    public abstract void onItemToggle(View view, XwPreferenceItem item, int position, boolean isChecked);

    /**
     * Handle context menu
     *
     * @param menuItem The menu item
     * @return  Was the context item selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Returns false so the event is not consumed. Subclasses handle their own menu groups and
        // fall back to this.
        return false;
    }

    /**
     * Handle click events
     *
     * @param v          The view
     * @param item       The preference item
     * @param position   The position in recycler view
     */
    @Override
    public void onItemClicked(View v, XwPreferenceItem item, int position) { onItemAction(v, item, position); }

    /**
     * Match items with user preferences
     *
     * @param user Current user
     */
    public abstract void bindItems(XwUser user);

    /**
     * Handle toggled switches
     *
     * @param v          The view
     * @param item       The preference item
     * @param position   The position in recycler view
     * @param isChecked  Is checked state
     */
    @Override
    public void onToggled(View v, XwPreferenceItem item, int position, boolean isChecked) { onItemToggle(v, item, position, isChecked); }

    /**
     * Handle context menu creation for the recycler view item
     *
     * @param v          View
     * @param item       Preference item
     * @param position   Position in recycler view
     * @param menu       The context menu
     * @param menuInfo   The menu info
     */
    @Override
    public void onItemContextMenu(View v, XwPreferenceItem item, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {}

    @Override
    public XwUser getUser()
    {
        return user;
    }

    /**
     * Handle back press
     *
     * @return Was the back press handled
     */
    @Override
    public boolean onBackPressed()
    {
        // Hide any visible keyboard
        this.hideKeyboard();

        return super.onBackPressed();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_preferences, container, false);

        // Find views by ID
        this.toolbar = v.findViewById(R.id.toolbar);
        this.recyclerView = v.findViewById(R.id.recycler_view);

        return v;
    }

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get arguments data
        final Bundle argData = this.getArguments();
        if (argData != null)
        {
            XwModuleArgs moduleArgs = argData.getParcelable(ARGS_KEY);
            // moduleId stays 0 without args. onPrepareOptionsMenu shows the modules item only in
            // that case.
            if (moduleArgs != null)
                moduleId = moduleArgs.getFolderIdValue();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Set item visibility
        MenuItem menuItem = menu.findItem(R.id.menu_modules);
        if (menuItem != null)
            menuItem.setVisible(this.moduleId == 0);
    }

    @CallSuper
    @Override
    public void onStop() {
        // The current user is reloaded synchronously on the main thread before stopping, and the
        // result is discarded.
        SessionManager.loadCurrentUser(true);
        super.onStop();
    }

    /**
     * Refresh any content
     */
    @Override
    public void refreshToolbar()
    {
        super.refreshToolbar();
        runInBackground( () -> refreshMenu());
    }

    /**
     * Notify about padding changes
     *
     * @param padding The new recommended padding
     */
    @Override
    public void onPaddingChanged(int padding) {
        // Only the horizontal padding changes, and the vertical padding is set to 0.
        this.recyclerView.setPadding(padding, 0, padding, 0);
    }
}
