/*
 * Lists a calendar entry's attachments in a RecyclerView, with one inflated row per Attachment.
 * The adapter owns its list, which setItems replaces as a whole. Each new AttachmentViewHolder
 * gets the shared listener and icon resolver, so clicks and context-menu requests go straight from
 * the row to the listener.
 */
package app.calendar.detail;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.calendar.data.Attachment;
import app.core.FileIconHelper;

import java.util.ArrayList;
import java.util.List;

public final class AttachmentAdapter extends RecyclerView.Adapter<AttachmentViewHolder>
{

    final Context context;
    final List<Attachment> items;

    public interface AttachmentListener {

        void onAttachmentClick(Attachment item, View v, int index);

        void onAttachmentContextMenu(Attachment item, View v, int index, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, View rootView);

    }

    /**
     * One resolver is created here and shared by every holder this adapter builds.
     */
    private final FileIconHelper thumbnailResolver;

    private final AttachmentListener listener;

    public AttachmentAdapter(Context context, AttachmentListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.thumbnailResolver = new FileIconHelper();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for any index outside 0..size-1, for example -1 or size, instead of throwing.
     */
    public Attachment getItem(int index) {

        if (index < items.size() && index >= 0)
            return items.get(index);

        return null;
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position)
    {
        // RecyclerView passes a position within the current count, so the item is not null here.
        Attachment item = getItem(position);

        holder.bind(item, context.getResources());
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_calendar_detail_item_attachments_item, parent, false);

        return new AttachmentViewHolder(listener, itemView, thumbnailResolver);
    }

    public void setItems(List<Attachment> items) {

        // Copies the given elements into the adapter's own list, so later changes to the caller's
        // list do not show until the next setItems. A null argument throws from addAll after the
        // list has already been cleared.
        this.items.clear();
        this.items.addAll(items);

        // The whole list is rebound, since no per-row change is computed.
        notifyDataSetChanged();
    }
}
