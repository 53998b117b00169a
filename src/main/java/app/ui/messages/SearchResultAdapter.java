/*
 * Adapts message search results, creating MessageViewHolder rows for view type 1 and leaving other
 * types to the base adapter. It tracks selected positions in a SparseBooleanArray, plus
 * selectedPosition for the row toggled most recently. While binding, updateSelection flips between
 * avatar and selection icon: only the toggled row animates, or every formerly selected row while
 * resetSelection runs, and the rest take their state without animation. setSelected also mirrors
 * selection into each message's dirty flag.
 */
package app.ui.messages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.animation.FlipAnimator;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import java.util.List;

public class SearchResultAdapter extends search.SearchResultAdapter {

	/**
	 * -1 means no animation is pending; setSelected stores the toggled row, and updateSelection
	 * resets it once that row has animated.
	 */
	public int selectedPosition = -1;
	/**
	 * True only during resetSelection, so rows rebound then can animate back even though
	 * selectedPosition no longer names them.
	 */
	public boolean clearingSelection = false;
    /**
     * Holds only selected positions; deselected ones are deleted, and resetSelection clears it
     * after the base reset.
     */
    public final SparseBooleanArray selectedItems = new SparseBooleanArray();
    public final FlipAnimator selectionHelper;
    public final Handler mainHandler;

	public SearchResultAdapter(Context context, AdapterListener listener) {
		super(context, listener);
		this.mainHandler = new Handler(Looper.getMainLooper());
		selectionHelper = new FlipAnimator(context, true);
	}

	@Override
	public void onBindItem(StatefulViewHolder holder, int position) {
		XwMessage item = (XwMessage)this.getItem(position);
		if (holder instanceof MessageViewHolder) {
			MessageViewHolder viewHolder = (MessageViewHolder) holder;
			// super.selectedPosition is the base adapter's own field, which this class's
			// selectedPosition hides; the two are separate variables.
			viewHolder.bindMessage(item, position, super.selectedPosition, query, context.getResources());
			// Only view type 1, the message rows, get flip handling.
			if (this.getItemViewType(position) == 1) {
				this.updateSelection(viewHolder, position);
			}
		}
	}


	@Override
	public void setSelected(int position, boolean selected) {
		XwMessage item = (XwMessage)this.getItem(position);
		if (item != null) {
			// The message's dirty flag mirrors its selection and is reset in resetSelection.
			item.setDirty(selected);
		}
		// Set on both select and deselect, so the next bind of that row animates in either
		// direction.
		selectedPosition = position;
		if (selected) {
	         selectedItems.put(position, true);
	       } else {
	         selectedItems.delete(position);
	       }
		super.setSelected(position, selected);
	}

	@Override
	public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View viewItem = this.inflater.inflate(R.layout.list_item_message_search, parent, false);
			return new MessageViewHolder(this.context, viewType, viewItem, this, this.resultStore, this.expressionStore);
		}
		return super.onCreateViewHolder(parent, viewType);
	}

	public final void updateSelection(final MessageViewHolder viewHolder, int position) {
	    if (this.isSelected(position)) {
	    	selectionHelper.applyFlipState(viewHolder.selectedIcon, viewHolder.senderAvatar, true);
	    	// Resetting after the first animation keeps later rebinds of the same row, such as
	    	// after scrolling, from animating again.
	    	if (selectedPosition == position) {
	    		this.selectionHelper.animateFlip(viewHolder.selectedIcon, viewHolder.senderAvatar, true);
	    		this.clearSelectedPosition();
	    	}
	    } else {
	    	selectionHelper.applyFlipState(viewHolder.selectedIcon, viewHolder.senderAvatar, false);
	    	// Example: with rows 2 and 5 selected, resetSelection sets clearingSelection while
	    	// selectedItems still holds both, so each row flips back when rebound, although
	    	// selectedPosition names at most one of them.
	    	if ((this.clearingSelection && selectedItems.get(position, false)) || this.selectedPosition == position) {
	    		this.selectionHelper.animateFlip(viewHolder.selectedIcon, viewHolder.senderAvatar, false);
	    		if (this.selectedPosition == position) {
	    			this.clearSelectedPosition();
	    		}
	    	}
	    }
	}
	
	public final void clearSelectedPosition() {
	    this.selectedPosition = -1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindItem((StatefulViewHolder)holder, position);
	}

	@Override
	public void resetSelection() {
		// Unchecked cast: the base selection is treated as XwMessage items.
		List<XwMessage> messages = (List<XwMessage>) (List) this.getSelectedItems(); 
		if (!messages.isEmpty()) {
			for (int i=0; i<messages.size(); i++) {
				messages.get(i).setDirty(false);
			}
		}
		// The flag must be set before super.resetSelection so rows it rebinds see it, and cleared
		// afterwards.
		clearingSelection = true;
		super.resetSelection();
		// selectedItems is cleared only after the base reset, so rows rebound during it can still
		// find their old entries.
		selectionMode = false;
		selectedItems.clear();
		clearingSelection = false;
	}

}
