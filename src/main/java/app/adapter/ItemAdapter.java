/*
 * Provides the shared base for lists of FileAction entries: a backing items list, the context used
 * for inflation and tinting, and one click listener. Subclasses decide how a position maps to an
 * item through getItemAt. ItemViewHolder binds that item's label and tinted icon and sends taps
 * back with the item and its position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.actions.FileAction;
import app.core.FileIconHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemAdapter extends RecyclerView.Adapter {

    /**
     * Created empty in the constructor and never replaced, so subclasses change its contents in
     * place and send their own notify calls.
     */
    public final List<FileAction> items;
    public final Context context;
    public final OnItemClickListener listener;

    /**
     * Receives the item found at the tapped position, which can be null when the subclass maps
     * that position to nothing.
     */
    public interface OnItemClickListener {
        void onItemClick(FileAction item, int position);
    }

    public ItemAdapter(Context context, final OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    public abstract FileAction getItemAt(int index);

    @Override
    public int getItemCount() {
        // Counts only the backing list, and subclasses that add other ranges override this.
        return items.size();
    }

    /**
     * Hand over resource instances to create bindings
     */
    public void bindItem(ItemViewHolder holder, int position) {
        // The lookup goes through the subclass, so a null result leaves bind with nothing to draw.
        final FileAction item = getItemAt(position);
        holder.bind(item, context);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView avatar;
        public final TextView title;
        public final OnItemClickListener listener;

        /**
         * The view must contain avatar_view and lbl_title. The root view itself handles clicks.
         */
        public ItemViewHolder(View m, OnItemClickListener listener) {
            super(m);
            this.listener = listener;
            avatar = m.findViewById(R.id.avatar_view);
            title = m.findViewById(R.id.lbl_title);
            m.setOnClickListener(this);
        }

        public void bind(FileAction item, Context ctx) {
            // A null item leaves the recycled views showing whatever they held before.
            if (item == null) {
                return;
            }
            FileIconHelper iconHelper = new FileIconHelper();

            title.setText(item.getLabel());
            final Drawable rowAvatar;
            // The icon is tinted with the cloud list colour, and a new FileIconHelper is created
            // on each bind.
            rowAvatar = iconHelper.getTintedDrawable(ctx, item.getImageId(), R.color.colorCloudList);

            avatar.setImageDrawable(rowAvatar);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the position is
            // unknown, and ActionAdapter maps that to a null item.
            final int itemPosition = getAdapterPosition();
            listener.onItemClick(getItemAt(itemPosition), itemPosition);
        }
    }
}
