/*
 * Shows the current user's modules in a grid under a wallpaper header, with pull-to-refresh and
 * shake-to-refresh. onCreateView builds the views and onViewCreated wires the menu, header,
 * adapter and progress views. onUserSelected sets the toolbar title and reloads the header
 * wallpaper. It then submits a ModuleListLoader to the TaskExecutor, while a new thread blocks on
 * the Future and posts the list to the main looper for showModules. The accelerometer listener is
 * registered in onStart and removed in onStop. Module clicks and refresh requests go to the host
 * activity when it implements ModuleGridListener.
 */
package app.modules;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwGridLayoutManager;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import api.request.TaskExecutor;
import app.auth2.SessionManager;
import app.auth2.MainActivityBase;
import app.modules2.ModuleListLoader;
import app.core.RatingHelper;

/**
 * Account Grid-View.
 */
public class ModuleGridFragment extends NotificationSubscriptionFragment {
  public Toolbar toolbar;
  public SwipeRefreshLayout refreshLayout;
  public XwRecyclerView recyclerView;

  public FrameLayout headerContainer;

  public ModuleAdapter adapter;
  public SensorManager sensorManager;
  public ShakeDetector shakeDetector;
  public Sensor accelerometer;

  /**
   * Every position takes one span, so spanLookup never widens an item.
   */
  public static int getSpanSize(int pos) {
    return 1;
  }

  public static ModuleGridFragment newInstance(boolean tabletUI) {
    ModuleGridFragment fragment = new ModuleGridFragment();

    Bundle args = new Bundle();
    args.putBoolean(ARG_IS_TABLET, tabletUI);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public boolean allowsSwipeDismiss() {
    return true;
  }

  public final XwGridLayoutManager createLayoutManager() {
    XwGridLayoutManager result = new XwGridLayoutManager(context, spanLookup);
    // The span size is the moduleItemSizeDefault dimension in pixels, truncated to int.
    result.setSpanSize((int) context.getResources().getDimension(R.dimen.moduleItemSizeDefault));

    return result;
  }

  @Override
  public boolean isPermissionFlowActive() {
    return true;
  }

  @Override
  public Toolbar getToolbarView() {
    return toolbar;
  }

  @Override
  public void refreshToolbar() {
    super.refreshToolbar();

    XwUser aUser = SessionManager.getCurrentUser();
    // With no session user the toolbar keeps what super.refreshToolbar set.
    if (aUser == null) return;

    onUserSelected(aUser, false);
  }

  @Override
  public void onUserSelected(@Nullable XwUser aUser, boolean reset) {
    super.onUserSelected(aUser, reset);

    // Everything below touches views, so it stops when the fragment is detached or has no view.
    if (!isAdded() || getView() == null) return;

    toolbar.setTitle(aUser.getDisplayName());

    // The header is found by the class-name tag used in onViewCreated; if that fragment is not
    // there yet, no wallpaper reload happens.
    Fragment child =
        getChildFragmentManager()
            .findFragmentByTag(ModuleWallpaperFragment.class.getName());

    if (child instanceof ModuleWallpaperFragment)
      ((ModuleWallpaperFragment) child).loadWallpaper(aUser, reset);

    // The reference travels to the worker thread and is refreshed by showModules on the main
    // thread, so the list goes into whatever view exists when it arrives.
    AtomicReference<View> view = new AtomicReference<>(getView());

    final Future<List<XwModule>> modulesLoader =
        TaskExecutor.getInstance()
            .submit(new ModuleListLoader(context, true, false, true));

    // Future.get blocks, so the wait runs on a new thread instead of the main thread; each call
    // starts its own thread.
    new Thread(() -> loadModulesAsync(modulesLoader, view, reset, aUser)).start();
  }

  @Override
  public void showRootFragment(FragmentManager fragmentManager, int containerId) {
    super.showRootFragment(fragmentManager, containerId);
  }

  public final Toolbar.OnMenuItemClickListener menuItemClickListener = this::handleMenuItem;

  private boolean handleMenuItem(MenuItem item) {
    // Only the modules menu item is consumed: it closes the right drawer when the host is a
    // MainActivityBase. Other items return false for other handlers.
    if (item.getItemId() == R.id.menu_modules) {
      Context ctx = context;
      if (ctx instanceof MainActivityBase) ((MainActivityBase) ctx).toggleRightDrawer(false);

      return true;
    }

    return false;
  }

  public final BaseModuleAdapter.OnModuleClickListener moduleClickListener = this::onModuleClick;
  /**
   * These references are built once per fragment, so the same listener objects are registered each
   * time.
   */
  public final XwGridLayoutManager.SpanSizeProvider spanLookup = ModuleGridFragment::getSpanSize;
  public final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefreshRequested;
  public final ShakeDetector.ShakeListener shakeListener = this::onShake;

  public final void onShake(int shakeCount) {
    // A single shake does nothing. Shakes at 0 s and 1.2 s give counts 1 and 2, and the second one
    // refreshes; a shake 4 s later resets the count to 1.
    if (shakeCount > 1 && getView() != null) {
      // The spinner is switched on by hand because the refresh listener is called directly rather
      // than by a swipe.
      refreshLayout.setRefreshing(true);
      refreshListener.onRefresh();
    }
  }

  public final void showModules(AtomicReference<View> view, List<XwModule> modules, boolean reset, Handler handler, XwUser aUser) {
    // Runs on the main thread; if the view is gone by now, nothing is touched.
    view.set(getView());

    if (view.get() != null) {
      // An empty list leaves the adapter and spinner as they were, but the progress views are
      // still hidden.
      if (!modules.isEmpty()) {
        adapter.setModules(modules, true);
        refreshLayout.setRefreshing(false);
      }

      TextView progressHint = (TextView) view.get().findViewById(R.id.lbl_progress_hint);
      if (progressHint != null) progressHint.setVisibility(View.INVISIBLE);

      ProgressBar progressBar = (ProgressBar) view.get().findViewById(R.id.progress_bar);
      if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);

      // After a reset, the push subscription check runs one second later on the same main-thread
      // handler.
      if (reset) handler.postDelayed(() -> refreshPermissions(aUser), 1000);
    }
  }

  public final void loadModulesAsync(Future<List<XwModule>> modulesLoader, AtomicReference<View> view, boolean reset, XwUser aUser) {
    try {
      // Any failure of the loader, including interruption, is only printed, so the progress views
      // stay visible.
      List<XwModule> modules = modulesLoader.get();
      Handler handler = new Handler(Looper.getMainLooper());

      handler.post(() -> showModules(view, modules, reset, handler, aUser));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void refreshPermissions(XwUser aUser) {
    // Push messages.
    checkPushSubscription(aUser);
  }

  /**
   * Called when a module was clicked.
   *
   * @param module Clicked module.
   * @param pos Clicked item-position.
   */
  public final void onModuleClick(@Nullable XwModule module, int pos) {
      // Clicks with a null module, or with a host that is not a ModuleGridListener, are ignored;
      // args and shared view are passed as null.
      if (listener instanceof ModuleGridListener && module != null) {
        ((ModuleGridListener) listener).openModule(module, null, null);
      }
  }

  /** Called when the user requested a UI-Refresh of this fragment. */
  public final void onRefreshRequested() {
    if (listener instanceof ModuleGridListener) {
      ((ModuleGridListener) listener).onRefreshRequested();
    } else {
      // Without a listener, nothing else handles the refresh, so the spinner started by the swipe
      // is turned off at once.
      refreshLayout.setRefreshing(false);
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The existing grid layout manager is told to recompute its layout for the new configuration.
    if (recyclerView.getLayoutManager() instanceof XwGridLayoutManager) ((XwGridLayoutManager) recyclerView.getLayoutManager()).invalidateLayout();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getDefaultSensor returns null on devices without an accelerometer.
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    shakeDetector = new ShakeDetector();
    shakeDetector.setListener(shakeListener);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_module_grid, container, false);

    toolbar = view.findViewById(R.id.toolbar);
    headerContainer = view.findViewById(R.id.headerContainer);
    refreshLayout = view.findViewById(R.id.refresh_layout);

    recyclerView = view.findViewById(R.id.recycler_view);
    // Spacing of 16 on each of the four sides, as passed to SpacingDecoration.
    recyclerView.addItemDecoration(new XwGridLayoutManager.SpacingDecoration(16, 16, 16, 16));
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setLayoutManager(createLayoutManager());

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registered here and removed in onStop, so shakes are sensed only while the fragment is
    // started.
    if (sensorManager == null) return;

    sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
  }

  @Override
  public void onStop() {
    if (sensorManager != null) sensorManager.unregisterListener(shakeDetector);

    super.onStop();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The menu is set up here because the toolbar exists only after onCreateView.
    toolbar.inflateMenu(R.menu.options_menu_modules);
    toolbar.setOnMenuItemClickListener(menuItemClickListener);

    FragmentManager fragmentManager = getChildFragmentManager();

    ModuleWallpaperFragment wallpaper = ModuleWallpaperFragment
        .newInstance(null, R.drawable.wallpaper1);

    // Tagged with its class name so onUserSelected can look it up later.
    fragmentManager.beginTransaction()
        .replace(headerContainer.getId(), wallpaper, wallpaper.getClass().getName())
        .commit();

    refreshLayout.setOnRefreshListener(refreshListener);
    refreshLayout.setColorSchemeResources(R.color.colorAccent);

    // A new adapter comes with each view; it starts empty until showModules fills it.
    adapter = new ModuleAdapter(context, moduleClickListener);
    recyclerView.setAdapter(adapter);


    // The progress views are shown here and hidden again by showModules once a load ends.
    TextView progressHint = (TextView) view.findViewById(R.id.lbl_progress_hint);
    if (progressHint != null) progressHint.setVisibility(View.VISIBLE);

    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

    RatingHelper rating = new RatingHelper();
    // The rating prompt is scheduled through runDelayed only when RatingHelper says it should be
    // shown.
    if (rating.shouldShowRating(context)) runDelayed(rating);
  }
}
