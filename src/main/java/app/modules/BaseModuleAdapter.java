/*
 * Base RecyclerView adapter for a list of modules. It owns a module list that setModules replaces
 * as a whole, binds each position through a ModuleViewHolder that starts a background icon load
 * and sets the title, and reports taps through the listener given at construction. Subclasses
 * supply onCreateViewHolder and may override getModule to change how positions map to modules.
 * getItemId, onClick and bindModuleItem all go through getModule, so such an override changes them
 * too.
 */
package app.modules;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.modules2.ModuleIconLoader;

public abstract class BaseModuleAdapter extends RecyclerView.Adapter {

    public interface OnModuleClickListener {
        void onModuleClick(XwModule selectedModule, int position);
    }

    public final List<XwModule> modules;
    public final Context context;
    public final OnModuleClickListener clickListener;


    /**
     * Holds one row's icon and title views and forwards row clicks; the views are looked up by id
     * and stay null if the inflated layout lacks them.
     */
    public class ModuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final OnModuleClickListener clickListener;
        public final boolean hyphenateTitles;
        public final ImageView iconView;
        public final TextView titleView;

        public ModuleViewHolder(View view, OnModuleClickListener clickListener) {
            this(view, clickListener, false);
        }

        public ModuleViewHolder(View view, OnModuleClickListener clickListener, boolean hyphenateTitles) {
            super(view);
            this.clickListener = clickListener;
            this.hyphenateTitles = hyphenateTitles;

            iconView = (ImageView) view.findViewById(R.id.icon_view);
            titleView = (TextView) view.findViewById(R.id.lbl_title);

            view.setOnClickListener(this);
        }

        /**
         * A null module leaves the row as it was. The icon load runs on the shared thread-pool
         * executor, so it finishes on its own time while the title is set straight away.
         */
        public void bind(XwModule module, Context context){
            if(module == null){
                return;
            }

            ModuleIconLoader moduleIconLoader = new ModuleIconLoader(
                    module, context, iconView, hyphenateTitles);
            moduleIconLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            String title = module.getName();

            titleView.setText(module.getName());

            // From N on, the platform hyphenates by itself once the frequency is raised; on M and
            // below the text is set again, with one title broken by hand.
            if( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M){
                if(hyphenateTitles){
                    titleView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
                }
            } else {
                if(hyphenateTitles){
                    //no automatic hyphenation available: hyphenate the settings title by hand
                    if(title.equalsIgnoreCase("Einstellungen")){
                        titleView.setText("Einstellun-gen");
                    } else {
                        titleView.setText(title);
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // When the holder is no longer bound, the position is NO_POSITION (-1) and getModule
            // gives null, so the listener must accept a null module.
            int position = getAbsoluteAdapterPosition();
            OnModuleClickListener listener  = clickListener;
            listener.onModuleClick(BaseModuleAdapter.this.getModule(position), position);
        }
    }


    public BaseModuleAdapter(Context context, OnModuleClickListener clickListener){
        setHasStableIds(true);
        this.context = context;
        this.clickListener = clickListener;
        modules = new ArrayList<XwModule>();
    }

    @Override
    public int getItemCount(){
        return modules.size();
    }

    @Override
    public long getItemId(int position) {

        // With a key, equal keys always give equal ids; without a module or key, the id is the
        // hash of a fresh random UUID, so it differs on every call.
        XwModule m = getModule(position);
        String key;
        if(m != null && m.getKey() != null){
            key = m.getKey();
        } else {
            key = UUID.randomUUID().toString();
        }
        return key.hashCode();
    }

    public XwModule getModule(int position) {
        if (position < modules.size() && position >= 0) {
            return modules.get(position);
        } else {
            return null;
        }
    }

    public void bindModuleItem(ModuleViewHolder moduleViewHolder, int position) {
        XwModule selectedModule = getModule(position);
        moduleViewHolder.bind(selectedModule, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindModuleItem((ModuleViewHolder) viewHolder, position);
    }


    /**
     * Copies the given items into the owned list, so later changes to the caller's list do not
     * show; with notify false the view is not told and keeps its old rows until some later
     * notification.
     */
    public void setModules(List modules, boolean notify) {
        this.modules.clear();
        this.modules.addAll(modules);
        if(notify) {
            notifyDataSetChanged();
        }
    }
}
