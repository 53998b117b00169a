package app.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.melrolix.directbox.R;

/**
 * Grid adapter for modules; it reuses the item handling of BaseModuleAdapter and only provides
 * the grid item layout.
 */
public class ModuleAdapter extends BaseModuleAdapter {
  public ModuleAdapter(Context c, @Nullable BaseModuleAdapter.OnModuleClickListener listener) {
    super(c, listener);
  }

  @Override
  public BaseModuleAdapter.ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v =
        LayoutInflater.from(context)
            .inflate(R.layout.grid_item_module, parent, false);

    // The third argument is passed as true for every grid item.
    return new ModuleViewHolder(v, clickListener, true);
  }
}
