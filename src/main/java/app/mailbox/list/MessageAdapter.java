/*
 * Drives a message-list RecyclerView whose rows are XwMessage items of three view types, chosen
 * from each item's dateReceived: message rows, section rows and header rows. Selection is kept by
 * the base adapter and mirrored in a local SparseBooleanArray and in each message's dirty flag,
 * and the avatar flip is animated only for the row last toggled or for rows being cleared. Click,
 * long-click, flag and subject events from MessageViewHolder are forwarded to a Listener. The
 * adapter also looks up rows by uuid, counts message rows, and keeps a scrolling flag that rows
 * read through isDateGrouped.
 */
package app.mailbox.list;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.animation.FlipAnimator;
import app.auth2.SessionManager;
import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.core.CollectionsKt;
import app.mail.types.FolderType;
import app.mail.types.MessageFolderTable;
import app.recycler.BaseSelectableAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import java.util.List;
import java.util.Optional;

public class MessageAdapter extends BaseSelectableAdapter<XwMessage> implements MessageViewHolder.MessageListener {

    public final Listener listener;
    public final FileIconHelper selectionState;
    public final DateFormatter messageBinder;
    public FolderType folderType;
    /**
     * Position most recently passed to setSelected, or -1 for none; updateSelectionState animates
     * that row once and then resets it, so later rebinds of the row draw without animation.
     */
    public int lastToggledPosition = -1;
    /**
     * Positions currently selected, kept alongside the base adapter's selection so that rows
     * losing their selection during resetSelection can still be found and animated back.
     */
    public final SparseBooleanArray selectedItems;
    /**
     * True only for the span of resetSelection, which lets updateSelectionState animate deselected
     * rows that were in selectedItems.
     */
    public boolean clearingSelection = false;
    public final FlipAnimator itemStateRenderer;
    /**
     * Set by setScrollingState and returned for every position by isDateGrouped.
     */
    public boolean scrolling = false;
    public final Handler mainHandler;

    public MessageAdapter(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        this.selectionState = new FileIconHelper();
        this.messageBinder = new DateFormatter();
        this.selectedItems = new SparseBooleanArray();
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.itemStateRenderer = new FlipAnimator(context, true);

    }

    /**
     * Stores in the inherited count the number of items that have content, e.g. five items of
     * which two have a null uuid give a count of 3.
     */
    @Override
    public void updateContentCount(List<XwMessage> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A message counts as content when its uuid is non-null. Below API 24 the CollectionsKt
            // path applies the same rule without streams.
            count = data.stream().filter(MessageAdapter::hasContent).toArray().length;
        } else {
            count = CollectionsKt.filter(data, MessageAdapter::isContentPresent).size();
        }
    }

    public static boolean hasContent(XwMessage message) {
        return message.getUuid() != null;
    }

    public static Boolean isContentPresent(XwMessage message) {
        return message.getUuid() != null;
    }

    /**
     * Flips the selection of one position and returns the new state: true when the row was
     * unselected before the call and is now selected.
     */
    private boolean toggleSelection(int pos) {
        boolean selected = isPositionSelected(pos);
        setSelected(pos, !selected);

        if (!selected) {
            return true;
        } else {
            return false;
        }
    }

    public int getLastToggledPosition() {
        return lastToggledPosition;
    }

    /**
     * Shows a new message list; the diff against the current rows decides what is redrawn.
     */
    public void setMessages(List<XwMessage> messages, XwPageRecyclerView recyclerView) {
        updateItems(messages, recyclerView);
    }

    private void clearLastToggled() {
        lastToggledPosition = -1;
    }

    /**
     * Every holder created by onCreateViewHolder is a StatefulViewHolder, so the cast holds for
     * this adapter's own holders.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItem((StatefulViewHolder) holder, position);
    }

    /**
     * Instantiate a new {@link StatefulViewHolder} for this list item.
     * @param parent The surrounding {@link RecyclerView} item collection.
     * @param viewType The view's type, as an int.
     * @return A new {@link StatefulViewHolder} instance.
     */
    @androidx.annotation.NonNull
    @Override
    public StatefulViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v;

        // View type 2 inflates the section layout and type 3 the header layout; type 1 and any
        // other value inflate the normal message row.
        if (viewType == 2) {
            v = inflater.inflate(R.layout.list_item_message_section, parent, false);
        } else if (viewType == 3) {
            v = inflater.inflate(R.layout.list_item_message_header, parent, false);
        } else {
            v = inflater.inflate(R.layout.list_item_message, parent, false);
        }

        return new MessageViewHolder(context, v, this, selectionState, messageBinder);
    }

    @Override
    public void onBindItem(final StatefulViewHolder viewHolder, int position) {
        XwMessage item = (XwMessage) getItem(position);

        // Only the selection flip is limited to message rows (type 1); section and header holders
        // are bound without it.
        if (viewHolder instanceof MessageViewHolder) {
            ((MessageViewHolder) viewHolder).bind(item, folderType, position, selectedPosition, context.getResources());
            if (getItemViewType(position) == 1) {
                updateSelectionState(((MessageViewHolder) viewHolder), position);
            }
        }
    }

    /**
     * First snaps the icon and avatar to the final selected or unselected face, then animates only
     * when the row was just toggled, or is losing its selection while resetSelection runs.
     */
    public final void updateSelectionState(MessageViewHolder viewHolder, int position) {
        if (isSelected(position)) {
            itemStateRenderer.applyFlipState(viewHolder.selectedIcon, viewHolder.senderAvatar, true);

            if (lastToggledPosition == position) {
                itemStateRenderer.animateFlip(viewHolder.selectedIcon, viewHolder.senderAvatar, true);
                // Clearing here means the flip plays once; a later scroll that rebinds the same
                // position only applies the static state.
                clearLastToggled();
            }
        } else {
            itemStateRenderer.applyFlipState(viewHolder.selectedIcon, viewHolder.senderAvatar, false);

            if ((clearingSelection && selectedItems.get(position, false)) || lastToggledPosition == position) {
                itemStateRenderer.animateFlip(viewHolder.selectedIcon, viewHolder.senderAvatar, false);
                if (lastToggledPosition == position) {
                    clearLastToggled();
                }
            }
        }
    }

    @Override
    public XwMessage removeItemWithResult(int position, int count) {
        // The listener is told only when the base adapter returned an item; the toggle marker is
        // reset and the removed position is dropped from selectedItems in every case.
        XwMessage item = (XwMessage) super.removeItemWithResult(position, count);
        if (item != null && listener != null) {
            listener.onItemRemoved(item, count, position);
        }
        clearLastToggled();
        selectedItems.delete(position);
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Rows whose id equals their date take their id from the label's hash, e.g. an item with
        // id 1700 and date 1700 gets label.hashCode(); a missing item gets a fresh stable id from
        // newStableId.
        XwMessage item = (XwMessage) getItem(position);

        if (item != null && item.getId() == item.getDate()) {
            return item.getLabel().hashCode();
        } else {
            if (item == null) return newStableId();
            return item.getId();
        }
    }

    @Override
    public int getItemViewType(int position) {
        XwMessage item = (XwMessage) getItem(position);

        if (item == null) {
            return super.getItemViewType(position);
        }

        if (item.getDateReceived() > 0) {
            return 1;
        } else if (item.getDateReceived() == -2){
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public void onItemLongClick(View view, XwMessage item, int position) {
        if (!selectionMode) {
            selectionMode = true;
        }

        if (listener != null) {
            boolean selected = toggleSelection(position);
            listener.onItemToggled(view, item, position, selected);
        }
    }

    @Override
    public void onItemClick(View view, XwMessage item, int position) {
        if (listener != null) {
            listener.onItemClicked(view, item, position);
        }
    }

    @Override
    public void onFlagToggled(View view, XwMessage item, int position, boolean isNowFlagged) {
        if (listener != null) {
            listener.onItemSelectionChanged(view, item, position, isNowFlagged);
        }
    }

    @Override
    public void onSubjectClick(View view, long messageId, int position, boolean isUnread) {
        if (listener != null) {
            listener.onItemLongClicked(view, messageId, position, isUnread);
        }
    }

    @Override
    public boolean isPositionSelected(int position) {
        return isSelected(position);
    }

    public boolean isMessageViewType(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public boolean isSwipeable(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public boolean isDateGrouped(int position) {
        return scrolling;
    }

    @Override
    public void setSelected(int pos, boolean isSelected) {
        XwMessage item = (XwMessage) getItem(pos);
        if (item != null) {
            item.setDirty(isSelected);
        }
        lastToggledPosition = pos;
        if (isSelected) {
            selectedItems.put(pos, true);
        } else {
            selectedItems.delete(pos);
        }
        super.setSelected(pos, isSelected);
    }

    @Override
    public void resetSelection() {
        List<IXwDiffableItem> dataSet = getSelectedItems();

        if (!dataSet.isEmpty()) {
            for (int x = 0; x < dataSet.size(); x++) {
                XwMessage item = (XwMessage) dataSet.get(x);
                item.setDirty(false);
            }
        }

        clearingSelection = true;
        super.resetSelection();
        selectionMode = false;
        selectedItems.clear();
        clearingSelection = false;
    }

    /**
     * Returns the first item with a non-null uuid, or null for a null list, an empty list or a
     * list with no such item.
     */
    public XwMessage findFirstContentMessage(List<XwMessage> dataset) {
        if (dataset == null || dataset.isEmpty()) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return dataset.stream()
                    .filter(MessageAdapter::hasContentFilter)
                    .findFirst()
                    .orElse(null);
        } else {
            return CollectionsKt.firstOrNull(dataset, MessageAdapter::hasContentCheck);
        }
    }

    public static boolean hasContentFilter(XwMessage message) {
        return message.getUuid() != null;
    }

    public static Boolean hasContentCheck(XwMessage message) {
        return message.getUuid() != null;
    }

    /**
     * Returns the position of the first row whose uuid equals uuidToSearch, or -1 when the list is
     * empty or nothing matches; uuidToSearch must not be null because equals is called on it.
     */
    public int findPositionByContent(String uuidToSearch) {
        List<XwMessage> dataset = (List<XwMessage>) (List) getItems();
        if (dataset.isEmpty()) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Stream-based approach
            Optional<XwMessage> foundMessage = dataset.stream()
                    .filter(msg -> matchesContent(uuidToSearch, msg))
                    .findFirst();

            // Convert Optional<XwMessage> to position (int)
            return foundMessage.map(this::getPositionOf).orElse(-1);
        } else {
            XwMessage foundMessage = CollectionsKt.firstOrNull(dataset, msg -> matchesContentBoxed(uuidToSearch, msg));

            // Get position if found, otherwise return -1
            return foundMessage == null ? -1 : dataset.indexOf(foundMessage);
        }
    }

    public static boolean matchesContent(String uuid, XwMessage message) {
        return uuid.equals(message.getUuid());
    }

    public static Boolean matchesContentBoxed(String uuid, XwMessage message) {
        return uuid.equals(message.getUuid());
    }

    public final Integer getPositionOf(XwMessage message) {
        return getItems().indexOf(message);
    }

    /**
     * Counts message rows (type 1) at positions 0 up to but not including selectedPosition; e.g.
     * section, message, message, header before position 4 gives 2, and 0 or a negative position
     * gives 0.
     */
    public int countMessagesBefore(int selectedPosition) {
        int messageCount = 0;

        // Loop from the start of the list until reaching the selected position
        for (int i = 0; i < selectedPosition; i++) {
            if (isMessageViewType(i)) {
                messageCount++;
            }
        }

        return messageCount; // Returns the number of messages before the selected position
    }

    /**
     * Callbacks through which the adapter reports row events; every call site checks the listener
     * for null first.
     */
    public interface Listener {

        void onItemToggled(View view, XwMessage item, int position, boolean selected);

        void onItemSelectionChanged(View view, XwMessage item, int position, boolean selected);

        void onItemClicked(View view, XwMessage item, int position);

        void onItemLongClicked(View view, long messageId, int position, boolean isUnread);

        /**
         * Fires once an item has been completely removed.
         */
        void onItemRemoved(XwMessage item, int count, int position);

    }

    /**
     * Reads the folder for the current user from the session's writable database on the calling
     * thread and keeps its type, falling back to FolderType.UNKNOWN when no folder is found.
     */
    public void loadFolder(long folderId) {
        XwMessageFolder folder = new MessageFolderTable().getFolder(context, SessionManager.getWritableDatabase(), SessionManager.getCurrentUser().getId(), 1, folderId);
        this.folderType = folder == null?FolderType.UNKNOWN:folder.getFolderType();
    }

    /**
     * Stores the flag and, when there are rows, asks for the rows starting at the first visible
     * position to be rebound so they read the new isDateGrouped value.
     */
    public void setScrollingState(boolean isScrolling, XwPageRecyclerView recyclerView) {
        this.scrolling = isScrolling;
        if (getItemCount() > 0) {
            notifyItemRangeChanged(recyclerView.getFirstVisibleItemPosition(), recyclerView.getLastVisibleItemPosition());
        }
    }

}
