/*
 * Enables vertical drag reordering of RecyclerView rows through ItemTouchHelper, with swiping
 * turned off. Dragging is refused while a SelectableListAdapter is in selection mode or reports
 * the row as not draggable, and accepted moves are passed to that adapter's moveItem. The dragged
 * row is drawn half transparent until clearView restores full opacity.
 */
package app.recycler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragReorderCallback extends ItemTouchHelper.SimpleCallback {

    public final Context context;
    public final RecyclerView recyclerView;

    public DragReorderCallback(Context context, RecyclerView recyclerView) {
        // UP | DOWN are the drag flags; 0 disables swiping in both directions.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.context = context;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Adapters of any other type get the default UP | DOWN without these checks.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof SelectableListAdapter) {
            SelectableListAdapter selectableAdapter = (SelectableListAdapter) adapter;

            if (selectableAdapter.isSelectionMode()) {
                return 0;
            }
            if (!selectableAdapter.isDraggable(viewHolder.getAdapterPosition())) {
                return 0;
            }
        }
        return super.getDragDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter instanceof SelectableListAdapter) {
            ((SelectableListAdapter)adapter).moveItem(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // Unused
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Only the drag state touches viewHolder; when the gesture ends the idle state can arrive
        // with a null holder, which this branch never reaches.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            viewHolder.itemView.setAlpha(0.5f);
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Views are recycled, so without this reset a row would keep the 0.5 alpha set during the
        // drag.
        viewHolder.itemView.setAlpha(1f);
    }
}
