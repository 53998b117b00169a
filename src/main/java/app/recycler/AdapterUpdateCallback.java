/*
 * Forwards list update events, such as those dispatched from a DiffUtil result, to a RecyclerView
 * adapter as the matching notify calls. It also records the smallest position at which items were
 * inserted, which callers can read after dispatching and reset to -1 before the next batch.
 */
package app.recycler;

import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

public class AdapterUpdateCallback implements ListUpdateCallback {

    public final RecyclerView.Adapter adapter;
    /**
     * -1 means no insertion since the last reset.
     */
    public int firstInsertedPosition = -1;

    public AdapterUpdateCallback(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public int getFirstInsertedPosition() {
        return firstInsertedPosition;
    }

    public void resetFirstInsertedPosition() {
        firstInsertedPosition = -1;
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        adapter.notifyItemRangeChanged(position, count, payload);
    }

    @Override
    public void onInserted(int position, int count) {
        // Keeps the minimum: inserts at 5 and then at 2 leave 2.
        if (firstInsertedPosition == -1 || firstInsertedPosition > position) {
            firstInsertedPosition = position;
        }
        adapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRemoved(int position, int count) {
        adapter.notifyItemRangeRemoved(position, count);
    }
}
