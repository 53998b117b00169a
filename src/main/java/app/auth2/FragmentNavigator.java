package app.auth2;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import app.folders2.FolderListFragment;
import app.ui2.BaseDialogFragment;

/**
 * The fragment stack of an activity: screens go into the master container, each one on the back
 * stack under its class name, which is also its tag.
 */
public class FragmentNavigator {

    public enum FragmentTransactionType { FRAGMENT_ADD, FRAGMENT_REPLACE }

    public interface ReadyCallback {
        void onReady(BaseDialogFragment currentFragment);
    }

    public final boolean isTablet;

    private final AppCompatActivity activity;
    private final int masterId;
    /**
     * At most one callback waits. A later whenReady call replaces or drops it.
     */
    private ReadyCallback readyCallback;

    /**
     * @param detailId   the detail container of the tablet layout, or null; the screens fill it
     *                   themselves
     */
    public FragmentNavigator(AppCompatActivity activity, @IdRes int masterId, Integer detailId, boolean isTablet) {
        this.activity = activity;
        this.masterId = masterId;
        this.isTablet = isTablet;

        // A callback that had to wait runs once the activity can change its fragments again.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            // The field is cleared before the callback runs, so a callback that calls whenReady
            // again keeps its new callback instead of having it wiped.
            if (event == Lifecycle.Event.ON_RESUME && readyCallback != null) {
                final ReadyCallback callback = readyCallback;
                readyCallback = null;
                // The screen passed in is the one on top at resume, which can be null.
                callback.onReady(getCurrentFragment());
            }
        });
    }

    private FragmentManager getFragmentManager() {
        return activity.getSupportFragmentManager();
    }

    /** @return   the screen on top of the master container, or null **/
    public BaseDialogFragment getCurrentFragment() {
        final Fragment fragment = getFragmentManager().findFragmentById(masterId);
        return fragment instanceof BaseDialogFragment ? (BaseDialogFragment) fragment : null;
    }

    /** @return   the screen below the current one on the back stack, or null **/
    public BaseDialogFragment getPreviousFragment() {
        final FragmentManager manager = getFragmentManager();
        final int count = manager.getBackStackEntryCount();
        // Back stack names are the class names that navigate also uses as tags, so the entry at
        // count - 2 leads to the screen below the top.
        return count < 2 ? null : findFragment(manager.getBackStackEntryAt(count - 2).getName());
    }

    public BaseDialogFragment findFragment(String tag) {
        final Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        return fragment instanceof BaseDialogFragment ? (BaseDialogFragment) fragment : null;
    }

    /** @return   true when back would leave the first screen of the stack **/
    public boolean isAtRoot() {
        // An empty stack also counts as root, so the first screen must go through navigate to be
        // counted.
        return getFragmentManager().getBackStackEntryCount() <= 1;
    }

    /** @return   the folder list shown in the left drawer of the main screen, or null **/
    public FolderListFragment getFolderListFragment() {
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.left_drawer_layout_container);
        return fragment instanceof FolderListFragment ? (FolderListFragment) fragment : null;
    }

    public void navigate(Fragment fragment, FragmentManager manager, @IdRes int containerId, int transit,
                         FragmentTransactionType type) {
        // The class name serves as both the tag and the back stack name, and getPreviousFragment
        // relies on this.
        final String name = fragment.getClass().getName();
        final FragmentTransaction transaction = manager.beginTransaction();

        transaction.setTransition(transit);
        if (type == FragmentTransactionType.FRAGMENT_REPLACE) {
            transaction.replace(containerId, fragment, name);
        } else {
            transaction.add(containerId, fragment, name);
        }
        transaction.addToBackStack(name);
        transaction.setReorderingAllowed(true);
        // After the state is saved this does not throw, but the change may be lost when the
        // activity is restored. whenReady lets callers wait instead.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Keeps the callback until the activity can change its fragments again (its state is saved
     * while it is paused); null drops a waiting callback.
     * @return   true if the callback waits, false if the fragments can be changed now and the
     *           caller goes on itself
     */
    public boolean whenReady(ReadyCallback callback) {
        // Any earlier waiting callback is always dropped, even when this call returns false.
        readyCallback = null;
        if (callback == null || !getFragmentManager().isStateSaved()) {
            return false;
        }
        readyCallback = callback;
        return true;
    }

    /**
     * Tells the current screen, after the delay, that the user's data is there, so it shows what
     * is new for that user.
     */
    public void scheduleHints(View view, XwUser user, long delayMillis) {
        if (view == null || user == null) {
            return;
        }
        // The screen is looked up when the delay ends, so whichever screen is on top then gets the
        // user. A screen that is no longer added is skipped.
        view.postDelayed(() -> {
            final BaseDialogFragment fragment = getCurrentFragment();
            if (fragment != null && fragment.isAdded()) {
                fragment.onUserSelected(user, false);
            }
        }, delayMillis);
    }
}
