/*
 * Holds one attachment row. bind fills the title, the format text and the file icon from an
 * Attachment. The same holder forwards taps and long-press context menus to the adapter's
 * listener, with the item it was last bound to. Because RecyclerView reuses holders, the item
 * field is overwritten on every bind and the callbacks read it when the event happens.
 */
package app.calendar.detail;

import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.view.MKCircularProgressView;

import app.calendar.data.Attachment;
import app.core.FileIconHelper;

public final class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener,
        View.OnClickListener
{
    private final TextView titleView;

    private final TextView subtitleView;

    private final MKCircularProgressView progressView;

    private final ImageView thumbnailView;

    /**
     * May be null, in which case both callbacks do nothing.
     */
    private AttachmentAdapter.AttachmentListener listener;

    /**
     * Updated on each bind, so a recycled row reports the attachment it now shows, not the one it
     * showed first.
     */
    protected Attachment item;

    private final FileIconHelper thumbnailResolver;

    public AttachmentViewHolder(AttachmentAdapter.AttachmentListener listener, View itemView, FileIconHelper thumbnailResolver)
    {
        super(itemView);

        this.listener = listener;
        this.thumbnailResolver = thumbnailResolver;

        titleView = itemView.findViewById(R.id.lbl_title);
        subtitleView = itemView.findViewById(R.id.lbl_subtitle);
        progressView = itemView.findViewById(R.id.progress_view);
        thumbnailView = itemView.findViewById(R.id.thumbnail_view);
    }

    public void bind(Attachment item, Resources res)
    {
        this.item = item;

        // Registering this holder on the row view routes clicks and context-menu creation to
        // onClick and onCreateContextMenu.
        itemView.setOnCreateContextMenuListener(this);
        itemView.setOnClickListener(this);

        titleView.setText(item.getFileName());
        subtitleView.setText(item.getFormatType());

        // The icon is chosen from both the format type and the file extension, through the
        // adapter's shared resolver.
        thumbnailView.setImageResource(
                this.thumbnailResolver.getFileIconRes(
                        itemView.getContext(), item.getFormatType(), item.getExtension()));
    }

    @Override
    public void onClick(View v) {

        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
        // or the data is laid out again, so listeners should check the index.
        if (listener != null)
            listener.onAttachmentClick(item, itemView, getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The row view is passed as the item view, and the view the menu was opened on is passed
        // as rootView.
        if (listener != null)
            listener.onAttachmentContextMenu(item, itemView, getAdapterPosition(), menu, menuInfo, v);
    }
}
