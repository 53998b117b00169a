/*
 * Extends the module adapter with fixed rows around the loaded modules: three header rows before
 * them and two footer rows after, built once per adapter from string resources. Positions map onto
 * these three lists in order, and modules with id -255 get a separator layout that is never bound.
 */
package app.modules;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ModuleListAdapter extends BaseModuleAdapter {

    public final List<XwModule> headerModules;
    public final List<XwModule> footerModules;


    public ModuleListAdapter(Context context, OnModuleClickListener clickListener){
        super(context, clickListener);

        Resources resources = context.getResources();

        headerModules = Arrays.asList(
                XwModule.create(-4L,
                        UUID.randomUUID().toString(),
                        resources.getString(R.string.lblModuleMailboxWrite),
                        null, null, true, 0,
                        "n3wMl", null),
                XwModule.create(-3L,
                        UUID.randomUUID().toString(),
                        resources.getString(R.string.STR_InstantScan),
                        null, null, true, 0,
                        "sc@n1", null),
                XwModule.create(-255L,
                        UUID.randomUUID().toString(),
                        null,
                        null, null, true, 0,
                        "1nva1", null)
        );

        footerModules = Arrays.asList(
                XwModule.create(-255L,
                        UUID.randomUUID().toString(),
                        null,
                        null, null, true, 0,
                        "1nva2", null),
                XwModule.create(-1L,
                        UUID.randomUUID().toString(),
                        resources.getString(R.string.lblSettings),
                        null, null, true, 0,
                        "s3tgs", null)
        );
    }

    @Override
    public int getItemCount() {
        // Example: with 4 loaded modules the count is 4 + 3 + 2 = 9, so header and footer rows
        // show even before any module is loaded.
        return super.getItemCount() + headerModules.size() + footerModules.size();
    }

    @Override
    public int getItemViewType(int position) {

        XwModule module = getModule(position);

        // A null module comes only from a position outside the three lists; it and id -255 both
        // give type 2, the separator layout.
        if (module == null || module.getId() == -255L) {
            return 2;
        }
        return 1;
    }

    @Override
    public XwModule getModule(int position) {
        // Example with 3 headers, 4 modules and 2 footers: positions 0 to 2 are headers, 3 to 6
        // are modules (position 5 gives modules.get(2)), 7 and 8 are footers (position 8 gives
        // footerModules.get(1)), and 9 or more gives null.
        if (position < 0) {
            return null;
        }
        if (position < headerModules.size()){
            return headerModules.get(position);
        }
        if (position < headerModules.size() + modules.size()){
            return modules.get(position - headerModules.size());
        }
        if (position < headerModules.size() + modules.size() + footerModules.size()) {
            return footerModules.get(position - headerModules.size() - modules.size());
        }
        return null;
    }


    @Override
    public void bindModuleItem(ModuleViewHolder moduleViewHolder, int position) {

        // Only type 1 rows are bound, so separator rows are never filled.
        if (getItemViewType(position) == 1) {
            super.bindModuleItem(moduleViewHolder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindModuleItem((ModuleViewHolder) viewHolder, position);
    }

    @Override
    public BaseModuleAdapter.ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if(viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_module, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_separator, parent, false);
        }

        // Both types use ModuleViewHolder without hyphenation, so separator rows also pass taps to
        // the click listener.
        return new ModuleViewHolder(view, clickListener);
    }
}
