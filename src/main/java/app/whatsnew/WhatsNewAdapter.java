/*
 * Shows a list of ChangeItem entries in a RecyclerView, where position 0 uses a title layout and
 * every other position uses an item layout with an icon. Rows are added one at a time through
 * insertItem, which animates each insertion, and each row is bound by an ItemViewHolder. Ids are
 * the positions themselves.
 */
package app.whatsnew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import java.util.List;

public class WhatsNewAdapter extends RecyclerView.Adapter {

    public final Context       context;
    /**
     * A raw list of ChangeItem objects; it must be mutable for insertItem and clearItems, and
     * getItem casts each element to ChangeItem.
     */
    public final List          items;

    /**
     * ViewHolder for a single change entry
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final Context   itemContext;
        public final TextView  titleView;
        public final ImageView iconView;

        public ItemViewHolder (@NonNull View itemView, Context context) {
            super (itemView);
            itemContext = context;
            titleView = itemView.findViewById (R.id.lbl_title);
            iconView = itemView.findViewById (R.id.icon_type);
        }

        /**
         * Every row first gets the plain title; rows after position 0 also get the icon and a
         * styled text instead. For the title "Dark mode" and the subtitle "In settings", the text
         * becomes "Dark mode\nIn settings" with the first nine characters bold; without a subtitle
         * the whole title is bold.
         */
        public void bind (ChangeItem item, Resources r) {
            if (item == null) {
                return;
            }
            titleView.setText (item.getTitle ());
            if (getAbsoluteAdapterPosition () > 0) {
                iconView.setImageResource (item.getIconRes ());
                String title = item.getSubtitle () != null ? item.getTitle () + "\n" + item.getSubtitle () : item.getTitle ();
                int    len = item.getTitle ().length ();
                SpannableStringBuilder ssb = new SpannableStringBuilder (title);
                ssb.setSpan (new StyleSpan (Typeface.BOLD), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText (ssb);
            }
        }
    }

    public WhatsNewAdapter (Context context, List items) {
        this.context = context;
        this.items   = items;
        setHasStableIds (true);
    }

    @Override
    public int getItemCount () {
        return (items == null) ? 0 : items.size ();
    }

    @Override
    public long getItemId (int position) { return position; }

    @Override
    public int getItemViewType (int position) {
        if (position == 0) {
            // Type 10 marks the header row; all other rows use the default type, which
            // onCreateViewHolder maps to the item layout.
            return 10;
        }
        return super.getItemViewType (position);
    }

    public void insertItem (int position, ChangeItem item) {
        // Inserts into the backing list and animates just that row, which is how the fragment
        // reveals entries one by one.
        items.add (position, item);
        notifyItemInserted (position);
    }

    public void clearItems () {
        items.clear ();
        notifyDataSetChanged ();
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem ((ItemViewHolder) holder, position);
    }

    public ChangeItem getItem (int position) {
        return (items == null) ? null : (ChangeItem) items.get (position);
    }

    public void bindItem (ItemViewHolder holder, int position) {
        holder.bind (getItem (position), context.getResources ());
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType) {
        // Both layouts are bound by the same ItemViewHolder, so the title layout needs lbl_title,
        // and the item layout needs both lbl_title and icon_type.
        View view = null;
        switch (viewType) {
            case 10: {
                    view = LayoutInflater.from (parent.getContext ())
                                         .inflate (R.layout.fragment_whats_new_title, parent, false);
            }
            break;

            default: {
                view = LayoutInflater.from (parent.getContext ())
                                        .inflate (R.layout.fragment_whats_new_item, parent, false);
            }
        }
        return new ItemViewHolder (view, context);
    }

}
