/*
 * Binds one contact to a list row: it fills the title with the match-highlighted text, shows the
 * display name's initial, chooses the row background, and forwards taps and long taps to a
 * listener. The contact arrives as state through bindState or bindContact. The click handlers pass
 * the base class's savedState, cast to a contact, to the listener. Transition names are set only
 * in onStateRestored.
 */
package app.contacts2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;

import java.util.Locale;

public class ContactViewHolder extends StatefulViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * isPositionSelected lets the caller decide which rows draw the selected background; the two
     * click callbacks receive the whole row view, not the tapped child.
     */
    public interface ContactListener {
        void onItemClick(View view, XwContact item, int position);
        void onItemLongClick(View view, XwContact item, int position);
        boolean isPositionSelected(int position);
    }

    public final long itemId;
    public final ContactListener listener;
    public final Context context;
    public final FileIconHelper textHelper;

    public final TextView titleView;
    public final TextView shortNameView;

    public ContactViewHolder(@NonNull Context context, int orientation, @NonNull View itemView, long item, ContactListener listener, FileIconHelper textHelper) {
        super(itemView);
        this.textHelper = textHelper;
        this.context = context;
        this.listener = listener;
        this.itemId = item;

        titleView = itemView.findViewById(R.id.lbl_title);
        shortNameView = itemView.findViewById(R.id.lbl_name_short);
    }

    @Override
    public void bindState(@NonNull Parcelable state, int position, int highlightPosition, @NonNull Resources res) {
        bindContact((XwContact) state, position, highlightPosition, res);
    }

    @Override
    public void onStateRestored(@NonNull Parcelable state) {
        bindTransitionName((XwContact) state);
    }

    /**
     * The base bindState runs before the null check, so a null contact still reaches it, while the
     * row keeps its earlier listeners, background and text.
     */
    public void bindContact(XwContact contact, int position, int highlightPosition, @NonNull Resources res) {
        super.bindState(contact, position, highlightPosition, res);
        if(contact == null) return;

        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);

        // Selected or highlighted rows get the selected background. Every other row has its
        // background cleared, so a recycled row does not keep an old highlight.
        if((listener != null && listener.isPositionSelected(position)) || position == highlightPosition) {
            itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
        } else {
            itemView.setBackground(null);
        }

        titleView.setText(contact.highlightMatch());

        String name = contact.getDisplayName();
        shortNameView.setText(textHelper.getInitial(name));
        // The initial is drawn in the theme's background color, and tintByInitial is then applied
        // to the same view.
        shortNameView.setTextColor(ColorStateList.valueOf(res.getColor(R.color.colorBackground, context.getTheme())));
        textHelper.tintByInitial(shortNameView);
    }

    @Override
    public void onClick(View view) {
        if(listener == null) return;
        // The position may be RecyclerView.NO_POSITION (-1) when the row has no adapter position;
        // the listener receives it as is.
        int position = getAbsoluteAdapterPosition();
        listener.onItemClick(itemView, (XwContact) savedState, position);
    }

    @Override
    public boolean onLongClick(View view) {
        if(listener == null) return false;
        int position = getAbsoluteAdapterPosition();
        listener.onItemLongClick(itemView, (XwContact) savedState, position);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * Produces names such as "contact-42" for id 42, so a shared-element transition can match this
     * row to a view carrying the same name.
     */
    public void bindTransitionName(@NonNull XwContact contact) {
        itemView.setTransitionName(String.format(Locale.getDefault(), "contact-%d", contact.getId()));
    }
}
