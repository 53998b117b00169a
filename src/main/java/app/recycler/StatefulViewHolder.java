package app.recycler;

import android.content.res.Resources;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder that keeps a saved state and restores it when the state is bound.
 */
public abstract class StatefulViewHolder extends RecyclerView.ViewHolder {

    public Parcelable savedState;

    public StatefulViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Stores the given saved state in the 'savedState' field and, if it is
     * not null, passes it to onStateRestored().
     *
     * @param state saved state, may be null
     * @param itemType item type of current
     * @param itemPosition position of current display item
     * @param res Resources from parent
     */
    public void bindState(@Nullable Parcelable state, int itemType, int itemPosition, @NonNull Resources res) {
        // The field is overwritten even with null, so a recycled holder keeps no old state.
        savedState = state;
        if (state != null) {
            onStateRestored(state);
        }
    }

    /**
     * Restores the view holder from a saved state. Subclasses override
     * this to apply the state to their item view.
     *
     * @param state saved state
     */
    public void onStateRestored(@Nullable Parcelable state) {
        // Default noop
    }

}
