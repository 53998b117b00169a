/*
 * Shows a dialog listing the changes between two app versions, revealing the entries one after
 * another and then a skip button that goes back. newInstance stores both versions in the
 * arguments, and onCreate reads them back. onCreateView finds the views, and onViewCreated builds
 * the list and schedules the reveals on a main-thread Handler. Each scheduled step inserts one
 * ChangeItem through WhatsNewAdapter, and onDestroyView cancels whatever is still pending.
 */
package app.whatsnew;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui2.BaseDialogFragment;

import app.auth2.MainActivityBase;
import app.auth2.ChangeLog;
import app.auth2.AuthActivity;

public class WhatsNewFragment extends BaseDialogFragment  {

    /**
     * Argument keys are prefixed with the class's simple name; missing arguments leave both
     * versions at 0.
     */
    public static final String KEY_APP_VERSION        = WhatsNewFragment.class.getSimpleName () + ".app_version";
    public static final String KEY_APP_VERSION_RECENT = WhatsNewFragment.class.getSimpleName () + ".app_version_recent";

    public Toolbar                        toolbar;
    public XwRecyclerView                 recyclerView;
    public WhatsNewAdapter                adapter;
    public int                            recentVersion;
    public int                            appVersion;
    public ExtendedFloatingActionButton   skipButton;
    public final View.OnClickListener     backClickListener            = this::onBackClick;
    private Handler                       handler;

    /**
     * Runs after the last reveal: the decoration adds bottom spacing under the final row,
     * notifyDataSetChanged makes the list recompute its item offsets, and the collapsed skip
     * button expands.
     */
    private void revealSkipButton () {
        recyclerView.addItemDecoration(new DividerDecoration (context));
        adapter.notifyDataSetChanged ();
        skipButton.extend ();
    }

    public static WhatsNewFragment newInstance (int appVersion, int appVersionRecent) {
        WhatsNewFragment fragment = new WhatsNewFragment ();
        Bundle args = new Bundle ();
        args.putInt (KEY_APP_VERSION, appVersion);
        args.putInt (KEY_APP_VERSION_RECENT, appVersionRecent);
        fragment.setArguments (args);
        return fragment;
    }

    @Override
    public Toolbar getToolbarView () {
        return toolbar;
    }

    @Override
    public boolean isPermissionFlowActive () {
        return true;
    }

    @Override
    public void onPaddingChanged (int newPaddingDp) {
        // Horizontal padding is the larger of the largeElementSpacing dimension and the value
        // passed in, applied equally to start and end, with vertical padding set to 0.
        int padding_start = (int) context.getResources ().getDimension (R.dimen.largeElementSpacing);
        int padding_end = Math.max (padding_start, newPaddingDp);
        recyclerView.setPadding (padding_end, 0, padding_end, 0);
    }

    public final void onBackClick (View v) {
        // Only these two host activity types are handled; with any other context the click does
        // nothing.
        if ( (context instanceof MainActivityBase)) {
            ((MainActivityBase)context).onBackPressed ();
        } else if ( (context instanceof AuthActivity)) {
            ((AuthActivity)context).onBackPressed ();
        }
    }

    /**
     * Inserts the item at its own index. Because the delays grow with the index, items arrive in
     * order and position matches the adapter's item count at that moment.
     */
    public final void revealItem (int position, List<ChangeItem> items) {
        adapter.insertItem (position, items.get (position));
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // get the arguments received
        final Bundle args           = getArguments ();
        if (args != null) {
            appVersion = args.getInt (KEY_APP_VERSION, 0);
            recentVersion = args.getInt (KEY_APP_VERSION_RECENT, 0);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.fragment_whats_new, container, false);
        toolbar = view.findViewById (R.id.toolbar);
        recyclerView = view.findViewById (R.id.recycler_view);
        skipButton = view.findViewById (R.id.btn_skip);
        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
        skipButton.setOnClickListener (backClickListener);
        // The button starts collapsed and is expanded only by revealSkipButton.
        skipButton.setExtended (false);

        adapter = new WhatsNewAdapter (context, new ArrayList<> ());
        recyclerView.setLayoutManager (new LinearLayoutManager (context));
        recyclerView.setItemAnimator (new WhatsNewItemAnimator ());
        recyclerView.setAdapter (adapter);

        // create a queue of change items
        ChangeLog iChange     = new ChangeLog (recentVersion, appVersion);
        List<ChangeItem> changes = iChange.getChanges ();
        // The header entry goes at the front of the list returned by ChangeLog, which must
        // therefore be mutable. It uses an icon value of 0, and the adapter never sets an icon for
        // position 0.
        changes.add (0, new ChangeItem (String.format (Locale.getDefault (),
                context.getResources ().getString (R.string.appTitleLandingUpdateF),
                "6.2.2.9"), 0));
        // now reveal the new items one after the other
        adapter.clearItems ();
        // Only the header is shown right away; the remaining entries appear through the handler
        // posts below.
        adapter.insertItem (0, changes.get (0));
        adapter.notifyDataSetChanged ();

        int  i         = 1;
        long delay     = 0;
        handler = new Handler (Looper.getMainLooper ());
        for (; i < changes.size (); i++) {
            // Entry i appears after i*100+200 ms, so three changes after the header arrive at 300,
            // 400 and 500 ms and the skip button at 700 ms. With no changes, delay stays 0 and the
            // button appears at 200 ms.
            delay =  (i * 100L) + 200L;
            int finalI = i;
            // Each post captures changes and the fragment; pending posts are removed in
            // onDestroyView.
            handler.postDelayed (() -> revealItem (finalI, changes), delay);
        }
        // and reveal the skip button too
        handler.postDelayed (this::revealSkipButton, delay + 200);
    }

    @Override
    public void onDestroyView () {
        if (handler != null) {
            // Passing null removes every pending post, so neither revealItem nor revealSkipButton
            // runs against views that are already gone.
            handler.removeCallbacksAndMessages (null);
        }
        super.onDestroyView ();
    }

}
