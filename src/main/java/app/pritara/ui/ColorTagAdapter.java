/*
 * Supplies a grid of tag colour cells, inflating each cell from a layout and giving it a
 * ColorTagViewHolder that calls back into this adapter. Clicks and selection checks from a holder
 * are passed on to an optional ColorTagSelectionListener from the caller. Without that listener,
 * selection falls back to the inherited isSelected state. Stable ids come from each colour's own
 * id.
 */
package app.pritara.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwTagColor;

public class ColorTagAdapter extends SelectableListAdapter implements ColorTagViewHolder.ColorTagListener {

    private final ColorTagSelectionListener listener;

    /**
     * The listener may be null, so each callback checks it before use.
     */
    public ColorTagAdapter(Context context, ColorTagSelectionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onColorClick(View view, XwTagColor item, int absolutePosition) {
        if (listener != null) {
            listener.onColorClick(view, item, absolutePosition);
        }
    }



    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public StatefulViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is inflated with the parent for its layout params but is not attached, and
        // the holder gets this adapter as its listener.
        final View view = inflater.inflate(R.layout.grid_item_cloud_tag_color, parent, false);
        return new ColorTagViewHolder(context, view, this);
    }

    @Override
    public boolean isColorSelected(XwTagColor item, int position) {
        if (listener != null) {
            // Checking selection during binding also records the position as selected, so a later
            // resetSelection knows which cell to redraw.
            boolean result = listener.isColorSelected(item, position);
            if (result) {
                // selectedPosition is only set here, never cleared, so a false result leaves any
                // earlier value in place.
                this.selectedPosition = position;
            }
            return result;
        }
        return isSelected(position);
    }

    @Override
    public long getItemId(int position) {
        // This cast assumes the items are XwTagColor, and a null item falls back to the inherited
        // id.
        XwTagColor item = (XwTagColor) getItem(position);
        if (item == null) {
            return super.getItemId(position);
        }
        return item.getId();
    }

    public interface ColorTagSelectionListener {

        boolean isColorSelected(XwTagColor item, int postion);

        void onColorClick(View view, XwTagColor item, int position);

    }

}
