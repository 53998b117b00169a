package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.auth2.BaseActivity;

/**
 * Abstract {@link Fragment} base class enforcing the context type contract.
 *
 * <p>Fragments extending this class must be attached to an
 * {@link BaseActivity} implementation via {@link #onAttach(Activity)}
 * or {@link #onAttach(Context)}. The base class stores the activity reference
 * in the {@link #context} field and reads tablet mode from the
 * {@link #ARG_IS_TABLET} fragment argument.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * The key is prefixed with the class simple name, so it stays distinct from argument keys that
     * other classes put in the same bundle.
     */
    public static final String ARG_IS_TABLET = BaseFragment.class.getSimpleName() + ".is_tablet";

    public Context context;
    public boolean isTablet;

    /*
     * Update the fragment context on pre 6.0 devices
     * */
    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
        // Attaching to any activity that is not a BaseActivity fails at once, so subclasses can
        // rely on context being a BaseActivity after attach.
        if (context instanceof BaseActivity) {
            this.context = context;
        } else {
            throw new IllegalStateException(String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read arguments passed to fragment
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, or without this key, isTablet stays false.
            isTablet = args.getBoolean(ARG_IS_TABLET, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item already in the menu, so fragments start from an empty menu and add
        // only their own entries after calling super.
        menu.clear();
    }

    /*
     * Update the fragment context on SDK >= 6.0 devices
     * */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            // This check repeats the one in the Activity overload, so the contract also holds when
            // only this overload is called.
            this.context = context;
        } else {
            throw new IllegalStateException(String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName()));
        }
    }
}
