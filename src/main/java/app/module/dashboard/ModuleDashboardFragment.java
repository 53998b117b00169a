/*
 * Shows the module dashboard as a swipe-refreshable grid of module cards under a toolbar. Loading
 * starts in onUserSelected, which submits a ModuleDashboardLoader to TaskExecutor and waits for
 * its result on a new thread. It then posts updateModules to the main looper, which fills the
 * adapter, hides the progress views and, after a reload, schedules the push subscription check.
 * Pull-to-refresh and a repeated shake hand the refresh to a ModuleGridListener host; F5 and
 * refreshToolbar reload directly through onUserSelected.
 */
package app.module.dashboard;

import app.db.message.MessageType;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwGridLayoutManager;

import app.core.CollectionsKt;
import app.core.RatingHelper;
import app.ui2.BaseDialogFragment;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.modules.ModuleGridListener;
import app.modules.NotificationSubscriptionFragment;
import app.modules.ShakeDetector;
import app.modules2.ModuleDashboardLoader;
import api.request.TaskExecutor;

import app.mail.MailComposer;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class ModuleDashboardFragment extends NotificationSubscriptionFragment
{	
	public SwipeRefreshLayout refreshLayout;
	public Toolbar toolbar;
	public XwRecyclerView recyclerView;
	public ModuleAdapter adapter;
	public SensorManager sensorManager;
	public Sensor sensor;
	public ShakeDetector shakeDetector;
	
	public ModuleDashboardFragment()
	{
	}
	
	/**
	 * Asks the adapter for each position's span, using the grid's span count or 1 for any other
	 * layout manager. It reads recyclerView and adapter, so it works only once onCreateView and
	 * onViewCreated have set them.
	 */
	public final XwGridLayoutManager.SpanSizeProvider spanSizeLookup = new XwGridLayoutManager.SpanSizeProvider() {
		@Override
		public int spanSizeAt(int position)
		{
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			int spanCount = layoutManager instanceof XwGridLayoutManager ? ((XwGridLayoutManager) layoutManager).getSpanCount() : 1;
			return adapter.getSpanSizeFor(spanCount, position);
		}
	};

	public final ModuleAdapter.ModuleItemListener itemListener = new ModuleAdapter.ModuleItemListener()
	{
		@Override
		public void onItemClick(View view, XwModuleDashboardItem item, int position)
		{
			// Only a host implementing ModuleGridListener can open modules; other clicks and items
			// without a module are ignored.
			if (listener instanceof ModuleGridListener && item != null && item.getModule() != null) {
				((ModuleGridListener) listener).openModule(item.getModule(), item.getArgs(), view);
			}
		}

		@Override
		public void onModuleClick(View view, XwModuleDashboardItem item, int position, XwModule module)
		{
			// Opens the clicked module without the card's args.
			if (listener instanceof ModuleGridListener && item != null && module != null) {
				((ModuleGridListener) listener).openModule(module, null, view);
			}
		}

		@Override
		public void onItemRefresh(XwModuleDashboardItem item, int position)
		{
			// Resets the bind times of visible cards with this item's rank, so the change
			// notification makes them reload even if they were bound within the last 3000 ms.
			adapter.markForReload(recyclerView, ListUtils.asList(item.getRank()), false);
			adapter.notifyItemChanged(position);
		}

		@Override
		public void onItemUpdate(int position, XwModuleDashboardItem item)
		{
			// The adapter replaces the item by removing it and re-adding it at the same position.
			adapter.updateItem(position, item);
		}

		@Override
		public XwModuleDashboardItem getItem(int position)
		{
			return (XwModuleDashboardItem) adapter.getItem(position);
		}
	};
	public final Toolbar.OnMenuItemClickListener menuListener = this::onMenuItemClick;
	public final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefreshRequested;
	public final ShakeDetector.ShakeListener shakeCallback = this::onShake;

	private void onShake(int count) {
		// a repeated shake triggers a refresh
		if (count > 1 && getView() != null) {
			// setRefreshing does not invoke the refresh listener, so the spinner is shown here and
			// the listener is called directly.
			refreshLayout.setRefreshing(true);
			refreshListener.onRefresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set up once per fragment; listening starts in onResume and stops in onPause.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeDetector = new ShakeDetector();
		shakeDetector.setListener(shakeCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_module_dashboard, container, false);
		refreshLayout = root.findViewById(R.id.refresh_layout);
		toolbar = root.findViewById(R.id.toolbar);
		recyclerView = root.findViewById(R.id.recycler_view);
		recyclerView.addItemDecoration(new XwGridLayoutManager.SpacingDecoration(0, 0, 0, 0));
		recyclerView.setHasFixedSize(false);
		// Disable the change animation
		DefaultItemAnimator animator = new DefaultItemAnimator();
		// Without change animations, notifyItemChanged rebinds a card in place instead of
		// cross-fading old and new views.
		animator.setSupportsChangeAnimations(false);
		animator.setChangeDuration(0);
		recyclerView.setItemAnimator(animator);
		recyclerView.setLayoutManager(createLayoutManager());
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		toolbar.inflateMenu(R.menu.options_menu_modules);
		toolbar.setOnMenuItemClickListener(menuListener);
		refreshLayout.setOnRefreshListener(refreshListener);
		refreshLayout.setColorSchemeResources(R.color.colorAccent);
		// The adapter exists only from here on, so spanSizeLookup and the item listener can rely
		// on it only after onViewCreated.
		adapter = new ModuleAdapter(context, itemListener);
		recyclerView.setAdapter(adapter);
		// onPrepareOptionsMenu is empty in this class, so this call has no effect here.
		onPrepareOptionsMenu(toolbar.getMenu());
		{
			TextView lbl_progress_hint;
			ProgressBar progress_bar;

			// Both progress views are optional in the layout; they stay visible until
			// updateModules hides them.
			lbl_progress_hint = view.findViewById(R.id.lbl_progress_hint);
			if (lbl_progress_hint != null) {
				lbl_progress_hint.setVisibility(View.VISIBLE);
			}
			progress_bar = view.findViewById(R.id.progress_bar);
			if (progress_bar != null) {
				progress_bar.setVisibility(View.VISIBLE);
			}
		}

		RatingHelper ratingHelper = new RatingHelper();
		// The rating prompt is scheduled only when RatingHelper says it should be shown.
		if (ratingHelper.shouldShowRating(context)) {
			runDelayed(ratingHelper);
		}
	}

	public final XwGridLayoutManager createLayoutManager()
	{
		XwGridLayoutManager layoutManager = new XwGridLayoutManager(context, spanSizeLookup);
		// getDimension returns pixels as a float; the value is truncated to int and becomes the
		// grid's span size.
		layoutManager.setSpanSize((int) context.getResources().getDimension(R.dimen.dashboardGridItemSize));
		return layoutManager;
	}

	private boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_modules) {
			// The modules item toggles the right drawer only when hosted by MainActivityBase, but
			// the click is consumed either way.
			if (context instanceof MainActivityBase) {
				((MainActivityBase) context).toggleRightDrawer(false);
			}
			return true;
		}

		return false;
	}

	private void onRefreshRequested()
	{
		if (listener instanceof ModuleGridListener) {
			((ModuleGridListener) listener).onRefreshRequested();
		} else {
			// Without a capable host nothing would end the refresh, so the spinner stops at once.
			refreshLayout.setRefreshing(false);
		}
	}

	public static ModuleDashboardFragment newInstance(boolean isTablet)
	{
		ModuleDashboardFragment f = new ModuleDashboardFragment();
		Bundle args = new Bundle();
		// isTablet is stored in the arguments under BaseDialogFragment's key.
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (sensorManager != null) {
			// Paired with onPause, so the accelerometer is listened to only while the fragment is
			// resumed.
			sensorManager.registerListener(shakeDetector, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onPause()
	{
		if (sensorManager != null) {
			sensorManager.unregisterListener(shakeDetector);
		}
		super.onPause();
	}

	@Override
	public void onUserSelected(XwUser user, boolean reload)
	{
		super.onUserSelected(user, reload);

		final Future<List<XwModuleDashboardItem>> future;
		// The view is captured now and read again in updateModules, since it can be destroyed
		// while loading runs.
		final AtomicReference<View> viewRef = new AtomicReference<>(getView());

		// Returns before touching the toolbar when the fragment is detached or has no view.
		if (!isAdded() || viewRef.get() == null) {
			return;
		}

		// The title formats the user's display name into the greeting string.
		toolbar.setTitle(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblDashboardHelloF), user.getDisplayName()));
		toolbar.setNavigationIcon(R.drawable.ic_app_button);
		if (SessionManager.isBrand("vodafone")) {
			if (toolbar.getNavigationIcon() != null) {
				toolbar.getNavigationIcon().setTintList(null);
			}
		}
		// The reload flag is passed on to the loader, which runs on the shared executor.
		future = TaskExecutor.getInstance().submit(new ModuleDashboardLoader(context, reload, Collections.emptyList()));
		// future.get blocks, so the wait runs on a new thread instead of the caller's thread.
		new Thread(() -> awaitModulesAndUpdate(future, viewRef, reload, user)).start();
	}

	public final void reloadWithUser(XwUser user) {
		// Push messages.
		checkPushSubscription(user);
	}

	public final void awaitModulesAndUpdate(Future<List<XwModuleDashboardItem>> future, AtomicReference<View> viewRef, boolean reload, XwUser user) {
		try {
			// Blocks until loading finishes. A failed or interrupted load is only printed, and the
			// progress views and refresh spinner stay as they are.
			final List<XwModuleDashboardItem> modules = future.get();
			Handler handler = new Handler(Looper.getMainLooper());
			// The adapter and views are only touched on the main thread, so the update is posted
			// there.
			handler.post(() -> updateModules(viewRef, modules, reload, handler, user));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void updateModules(AtomicReference<View> viewRef, List<XwModuleDashboardItem> modules, boolean reload, Handler handler, XwUser user) {
		viewRef.set(getView());
		// An empty result leaves the grid, progress views and spinner unchanged.
		if (viewRef.get() == null || modules.isEmpty() ) {
			return;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (modules.stream().anyMatch(ModuleDashboardFragment::isFirstModule)) {
				adapter.setNeedsReload(true);
			}
		} else if (CollectionsKt.any(modules, ModuleDashboardFragment::isFirstModuleBoxed)) {
			adapter.setNeedsReload(true);
		}
		adapter.updateItemsWithScroll(modules, recyclerView, false);
		refreshLayout.setRefreshing(false);
		{
			TextView lbl_progress_hint;
			ProgressBar progress_bar;

			lbl_progress_hint = viewRef.get().findViewById(R.id.lbl_progress_hint);
			if (lbl_progress_hint != null) {
				lbl_progress_hint.setVisibility(View.INVISIBLE);
			}
			progress_bar = viewRef.get().findViewById(R.id.progress_bar);
			if (progress_bar != null) {
				progress_bar.setVisibility(View.INVISIBLE);
			}
			if (reload) {
				// After a reload the push check runs through reloadWithUser 1000 ms after this
				// update.
				handler.postDelayed(() -> reloadWithUser(user), 1000);
			}
		}
	}

	private static boolean isFirstModule(XwModuleDashboardItem item)
	{
		// Matches items whose module has id 1.
		return item.getModule() != null && item.getModule().getId() == 1L;
	}

	private static Boolean isFirstModuleBoxed(XwModuleDashboardItem item)
	{
		// Boxed copy of isFirstModule, used as the CollectionsKt.any predicate.
		return item.getModule() != null && item.getModule().getId() == 1L;
	}

	@Override
	public boolean handleKeyUnsupported(int keyCode, KeyEvent event) {
		// Ctrl+Home opens the dialog fragment, N composes a new email, and F5 reloads; every other
		// key goes to the base handler.
		if (isCtrlHomeKey(keyCode, event)) {
			showDialogFragment();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_N) {
			MailComposer composer = new MailComposer(context);
			composer.compose((MainActivityBase) requireActivity(), 1, MessageType.EMAIL, null, null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_F5) {
			// refreshToolbar reloads through onUserSelected with reload true, which also schedules
			// the delayed push check.
			refreshToolbar();
			return true;
		}
		return super.handleKeyUnsupported(keyCode, event);
	}

	@Override
	public void onPaddingChanged(int padding)
	{
		final XwGridLayoutManager gridLayoutManager = (XwGridLayoutManager) recyclerView.getLayoutManager();
		if (gridLayoutManager == null) {
			return;
		}
		// A padding change only invalidates the grid so it is laid out again.
		gridLayoutManager.invalidateLayout();
	}

	@Override
	public boolean isPermissionFlowActive()
	{
		return true;
	}

	@Override
	public boolean allowsSwipeDismiss()
	{
		return true;
	}

	@Override
	public void refreshToolbar()
	{
		// Reloads only when a session user exists, and then always with reload set to true.
		super.refreshToolbar();
		XwUser user = SessionManager.getCurrentUser();
		if (user == null) {
			return;
		}
		onUserSelected(user, true);
	}

	@Override
	public void showRootFragment(FragmentManager fm, int contentId)
	{
		super.showRootFragment(fm, contentId);
	}

	@Override
	public Toolbar getToolbarView()
	{
		return toolbar;
	}

}
