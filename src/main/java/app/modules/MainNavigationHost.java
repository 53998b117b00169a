/*
 * Fragment that shows the signed-in user's header above a module list, and swaps the list for a
 * child panel when the header is tapped. Once the view exists it attaches a ModuleListAdapter and
 * fetches modules: the loader runs on the shared TaskExecutor, a separate thread waits on its
 * future, and the result is posted back to the main thread for the adapter. A user change
 * refetches modules and rebinds the header. Module taps and the avatar call
 * toggleRightDrawer(true) on the host, which must be a MainActivityBase, and open modules only
 * when the listener is a ModuleGridListener.
 */
package app.modules;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.accounts.ui.ChildPanelFragment;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.avatar.AvatarLoadTask;
import app.modules2.ModuleListLoader;
import api.request.TaskExecutor;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class MainNavigationHost extends NotificationSubscriptionFragment {

    public ModuleListAdapter adapter;
    public XwRecyclerView recyclerView;

    public MainNavigationHost() {
    }

    private LinearLayoutManager createLayoutManager(){
        LinearLayoutManager lm = new LinearLayoutManager(context);

        return lm;
    }

    public static MainNavigationHost newInstance() {
        return new MainNavigationHost();
    }

    @Override
    public void onUserSelected(XwUser currentUser, boolean guest) {
        // Returns without touching views when the fragment is detached or has no view yet, since
        // both steps below need the view hierarchy.
        super.onUserSelected(currentUser, guest);
        if(!(isAdded() && getView() != null)){
            return;
        }
        //refresh the module list
        fetchModules();

        bindUserHeader(currentUser, getView());
    }

    public boolean isUserAware() {
        return true;
    }


    /**
     * Runs on the main thread. The view is read again here rather than at fetch time, so a list
     * that arrives after the view was destroyed is dropped; an empty list also leaves the current
     * rows in place.
     */
    public final void applyModules(AtomicReference<View> m, List<XwModule> modules){
        m.set(getView());
        if(m.get() == null || modules.isEmpty()){
            return;
        }
        adapter.setModules(modules, true);
    }


    public final void awaitModules(final Future<List<XwModule>> f, final AtomicReference<View> m){

        try {
            // Blocks until the loader finishes, which is why fetchModules calls this on its own
            // thread; any failure, interruption included, is printed and no list is applied.
            final List<XwModule> modules = f.get();

            // The adapter must be changed on the main thread, so the result is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> applyModules(m, modules));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public final BaseModuleAdapter.OnModuleClickListener clickListener
            = (module, position) ->
            onModuleSelected(module, position);


    public final void onAvatarClick(View v){
        openUserModule();
    }

    public final void onToggleIndicatorClick(View c, View v){
        toggleChildPanel(c);
    }

    public final void onDisplayNameClick(View c, View v){
        toggleChildPanel(c);
    }

    public final void onEmailClick(View c, View v){
        toggleChildPanel(c);
    }


    /**
     * Each call starts its own load and waiting thread, for example once from onViewCreated and
     * again through onUserSelected; whichever result is applied last replaces the rows.
     */
    public final void fetchModules(){

        AtomicReference<View> mainView = new AtomicReference<>(getView());
        final Future<List<XwModule>> moduleFuture =
                TaskExecutor.getInstance().submit(new ModuleListLoader(context,false,true, false));

        Runnable r = () -> awaitModules(moduleFuture, mainView);
        new Thread(r).start();

    }


    /**
     * Also called with a null module, such as after a tap on a row that is no longer bound; the
     * drawer is still toggled but nothing is opened.
     */
    public final void onModuleSelected(XwModule module, int position){
        ((MainActivityBase) context).toggleRightDrawer(true);
        if(listener instanceof ModuleGridListener){
            if(module != null){
                ((ModuleGridListener) listener).openModule(module, null, null);
            }
        }
    }

    public final void openUserModule(){
        ((MainActivityBase) context).toggleRightDrawer(true);

        if(listener instanceof  ModuleGridListener){
            // The module carries only the id -7 for the listener to act on.
            XwModule userModule = new XwModule();
            userModule.setModuleId(-7L);

            ((ModuleGridListener) listener).openModule(userModule, null, null);
        }
    }

    public void toggleIndicator(){

        View rootView = getView();
        if(rootView == null){
            return;
        }
        View indicatorView = rootView.findViewById(R.id.toggle_indicator_view);
        if(indicatorView == null){
            return;
        }
        toggleChildPanel(indicatorView);
    }

    public final void toggleChildPanel(View v){
        //not rotated: show the child panel over the hidden module list, otherwise go back to the list

        int translation = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The indicator's rotation is the only record of which state is shown: 0 or more means the
        // list is showing, so the panel is opened. While an opening animation runs the rotation is
        // already negative, so a second tap closes the panel.
        if(v.getRotation() >= 0.0f){
            ChildPanelFragment c = ChildPanelFragment.newInstance();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.child_container, c, c.getClass().getName());
            // Adding to the back stack is what lets popBackStack in the other branch remove the
            // panel again.
            transaction.addToBackStack(null);
            transaction.commit();

            recyclerView.setVisibility(View.INVISIBLE);

            v.animate()
                    .rotation(-180.0f)
                    .setDuration(translation)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else {
            getChildFragmentManager().popBackStack();

            recyclerView.setVisibility(View.VISIBLE);
            v.animate()
                    .rotation(0)
                    .setDuration(translation)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }
    }

    public final void bindUserHeader(XwUser user, View v){
        TextView lblUserDisplayName = v.findViewById(R.id.lbl_user_display_name);
        TextView lblUserEmail = v.findViewById(R.id.lbl_user_email);
        View toggleIndicatorView = v.findViewById(R.id.toggle_indicator_view);
        TextView lblBuild = v.findViewById(R.id.lbl_build_label);
        ImageView imgAvatarView = v.findViewById(R.id.avatar_header_view);

        if(lblBuild != null){
            lblBuild.setVisibility(View.GONE);
        }

        if(imgAvatarView != null){

            // The avatar's tap target is its parent view, wired before the early return below so
            // it works even when the name, email or indicator views are missing.
            if(imgAvatarView.getParent() != null){
                ((View) imgAvatarView.getParent())
                        .setOnClickListener(this::onAvatarClick);
            }
        }

        if(lblUserDisplayName == null || lblUserEmail == null || toggleIndicatorView == null){
            return;
        }
        String name = user.getDisplayName();
        String email = user.getNickname();

        AvatarLoadTask avatarLoadTask = new AvatarLoadTask(context, imgAvatarView, R.drawable.img_avatar, true);
        avatarLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getId());

        lblUserDisplayName.setText(name);
        lblUserEmail.setText(email);

        // All three handlers pass the indicator view, so toggleChildPanel always reads the
        // indicator's rotation whichever of the three was tapped.
        toggleIndicatorView.setOnClickListener(view -> onToggleIndicatorClick(toggleIndicatorView, view));
        lblUserDisplayName.setOnClickListener(view -> onDisplayNameClick(toggleIndicatorView, view));
        lblUserEmail.setOnClickListener(view -> onEmailClick(toggleIndicatorView, view));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


            // Only the animator and layout manager are attached here; the adapter is set in
            // onViewCreated.
            View view = inflater.inflate(R.layout.fragment_module_list, container, false);

            recyclerView = (XwRecyclerView) view.findViewById(R.id.recycler_view);

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(createLayoutManager());
            return view;
        }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new ModuleListAdapter(context, this.clickListener);
        recyclerView.setAdapter(adapter);
        fetchModules();

        // onUserSelected fetches modules again and binds the header; with no signed-in user the
        // header stays unbound.
        XwUser user = SessionManager.getCurrentUser();
        if(user == null){
            return;
        }
        onUserSelected(user, false);
    }


}
