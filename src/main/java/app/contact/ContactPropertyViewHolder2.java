/*
 * Binds one row of a contact's property list, setting the title, subtitle and icon by property
 * type; header and note rows take their text from the contact rather than from the property.
 * bindState is the entry point from StatefulViewHolder. It stores the property through
 * super.bindState, so onClick can later pass it back as savedState with the current adapter
 * position. contact must be set, in the constructor or with setContact, before a non-null property
 * is bound.
 */
package app.contact;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;
import de.almelor.project.android.xworks.view.XwHyperlinkTextView;

public class ContactPropertyViewHolder2 extends StatefulViewHolder implements View.OnClickListener {

    public static interface PropertyClickCallback
    {
        void onItemClick(View view, XwContactProperty property, int position);
    }

    public final PropertyClickCallback listener;
    public final FileIconHelper eventHandler;
    public final TextView subtitleView;
    public final TextView titleView;
    public final ImageView iconView;
    public XwContact contact;
    public final Context context;
    public int position;

    public ContactPropertyViewHolder2(Context context, int position, View view, XwContact contact,
        int initialPosition, PropertyClickCallback listener, FileIconHelper eventHandler)
    {
        super(view);

        this.eventHandler = eventHandler;
        this.context = context;
        this.listener = listener;
        this.contact = contact;
        this.position = initialPosition;

        titleView = (TextView) view.findViewById(R.id.lbl_title);
        subtitleView = (TextView) view.findViewById(R.id.lbl_subtitle);
        iconView = (ImageView) view.findViewById(R.id.icon_leading);
    }

    @Override //StatefulViewHolder
    public void bindState(Parcelable state, int position, int count, Resources res) {
        bindProperty((XwContactProperty)state, position, count, res);
    }

    public void bindProperty(
        XwContactProperty property,
        int position,
        int count,
        Resources res)
    {
        // Storing the property first means onClick can read it back as savedState even for a
        // header or note row.
        super.bindState(property, position, count, res);

        // A null property leaves the row's texts, icon and click listener as they were.
        if (property == null)
            return;

        itemView.setOnClickListener(this);

        // Reset on every bind, because a recycled holder may have hidden the subtitle while
        // showing a header row.
        subtitleView.setVisibility(View.VISIBLE);

        switch (property.getType()) {

            case 2: // header
                titleView.setText(contact.getDisplayName());
                titleView.setTransitionName("title-" + contact.getId());
                subtitleView.setText(contact.getSummary());

                // The subtitle shows the summary but is hidden whenever the company is empty.
                if (contact.getCompany().isEmpty())
                    subtitleView.setVisibility(View.GONE);

                break;

            case 4: // note
                iconView.setImageResource(R.drawable.va_ic_info_black_32dp);

                // Links in the note become clickable only when the title view is an
                // XwHyperlinkTextView; otherwise plain text is set.
                if (titleView instanceof XwHyperlinkTextView) {
                    XwHyperlinkTextView noteView = (XwHyperlinkTextView)titleView;
                    noteView.setTextWithHyperlink(contact.getNote());

                } else
                    titleView.setText(contact.getNote());

                subtitleView.setText(res.getString(R.string.lblContactsNote));
                break;

            default:

                titleView.setText(property.getDisplayText());
                subtitleView.setText(property.getContactLabel().getDisplayName(contact.isFavorite(), res));

                // Types 17, 19, 18, 22 and 16 get their icons; any other type clears the image so
                // a recycled row does not keep an old icon.
                if (property.getType() == 17) {
                    iconView.setImageResource(R.drawable.va_ic_email_black_32dp);

                } else if (property.getType() == 19) {
                    iconView.setImageResource(R.drawable.va_ic_phone_black_32dp);

                } else if (property.getType() == 18) {
                    iconView.setImageResource(R.drawable.va_ic_internet_black_32dp);

                } else if (property.getType() == 22) {
                    iconView.setImageResource(R.drawable.va_ic_location_black_32dp);

                } else if (property.getType() == 16) {
                    iconView.setImageResource(R.drawable.va_ic_event_black_32dp);

                } else {
                    iconView.setImageBitmap(null);
                }
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (listener == null)
            return;

        // The position is read at click time, so it reflects moves since binding; RecyclerView
        // reports NO_POSITION (-1) for a row that is being removed.
        int position = getAbsoluteAdapterPosition();
        listener.onItemClick(itemView, (XwContactProperty)savedState, position);
    }

    public void setContact(XwContact contact) {
        this.contact = contact;
    }
}
