/*
 * Binds one tag row in a recycler list and reports taps back through a listener. bindState casts
 * the saved parcelable to XwTag and hands it to bindTag. bindTag first passes the tag to the base
 * holder, then fills the views according to the item view type. onClick reads the stored state
 * back, so a tap forwards the tag that was last bound, together with the holder's current adapter
 * position. For selection, the listener is asked first, and the selected position passed to the
 * bind is the fallback.
 */
package app.pritara.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

import java.util.Locale;

/**
 * Row for one tag: view type 2 shows a tag with its colour and selection mark, and type 3 is the
 * create-tag action row.
 */
public class TagViewHolder extends StatefulViewHolder implements View.OnClickListener {

    private final Context context;
    private final FileIconHelper tagStateHelper;

    /**
     * Answers selection queries and receives taps. It may be null, in which case only the selected
     * position can mark a row and clicks are ignored.
     */
    private final TagListener listener;

    /**
     * Only its background tint changes, and it shows the tag's colour.
     */
    private final View thumbnailView;
    /**
     * Set to VISIBLE or INVISIBLE on every type-2 bind, so a recycled row never keeps the mark
     * from the tag it showed before.
     */
    private final ImageView selectedIcon;

    private final TextView titleView;

    /**
     * Views are looked up once here, and the whole row is the click target, so a tap anywhere in
     * it reaches onClick.
     */
    public TagViewHolder(Context context, FileIconHelper tagStateHelper, View view, TagListener listener) {
        super(view);
        this.context = context;
        this.tagStateHelper = tagStateHelper;
        this.listener = listener;
        thumbnailView = view.findViewById(R.id.thumbnail_view);
        selectedIcon = view.findViewById(R.id.icon_selected);
        titleView = view.findViewById(R.id.lbl_title);

        view.setOnClickListener(this);
    }

    @Override
    public void bindState(Parcelable parcelable, int absolutePosition, int selectedPosition, Resources res) {
        // The cast throws if the state is anything other than an XwTag. A null state goes through,
        // and bindTag then leaves the views as they were.
        bindTag((XwTag) parcelable, absolutePosition, selectedPosition, res);
    }

    public void bindTag(@Nullable XwTag tag, int absolutePosition, int selectedPosition, Resources res) {
        // The base class receives the tag before the null check, so it gets the tag even when the
        // tag is null.
        super.bindState(tag, absolutePosition, selectedPosition, res);
        if (tag == null) {
            return;
        }

        // The view type comes from TagAdapter.getItemViewType; any other type binds nothing
        // beyond the saved state.
        int type = getItemViewType();
        switch (type) {
            case 2 -> {
                // When getVisible() is true, the name is put into the lblTagsDisabledF format
                // string; otherwise the plain name is shown.
                titleView.setText(tag.getVisible() ? String.format(Locale.getDefault(), res.getString(R.string.lblTagsDisabledF), tag.getName()) : tag.getName());
                // The swatch colour is parsed from the tag's title, not its name; a title
                // Color.parseColor cannot read throws here.
                thumbnailView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(tag.getTitle())));

                // The listener's answer is checked first; the selected position only applies when
                // the listener says no.
                if ((listener != null && listener.isTagSelected(tag, absolutePosition))) {
                    selectedIcon.setVisibility(View.VISIBLE);
                } else if (absolutePosition == selectedPosition) {
                    // For example, when the listener answers false, absolutePosition 4 with
                    // selectedPosition 4 shows the mark, and with selectedPosition 5 it hides it.
                    selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE, not GONE, keeps the icon's space so the row layout stays the same
                    // whether or not it is selected.
                    selectedIcon.setVisibility(View.INVISIBLE);
                }
            }
            case 3 -> {
                // Type-3 rows set only their fixed title and ignore the tag's fields.
                titleView.setText(res.getString(R.string.actionCreateTag));
            }
        }

    }


    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        // The position is read at tap time, not bind time, so it follows moves made since the last
        // bind. RecyclerView returns NO_POSITION while the item is no longer in the adapter.
        final int absolutePosition = getAbsoluteAdapterPosition();
        // The tag comes from the holder's stored state, so it is the one last bound, not a fresh
        // lookup.
        listener.onTagClick(itemView, (XwTag) savedState, absolutePosition);
    }


    /**
     * isTagSelected is called on every type-2 bind, and onTagClick is called on every tap while a
     * listener is set.
     */
    public interface TagListener {
        boolean isTagSelected(XwTag item, int postion);

        void onTagClick(View view, XwTag tag, int position);
    }
}
