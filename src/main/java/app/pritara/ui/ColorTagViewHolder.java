/*
 * Binds one tag colour cell: the thumbnail is tinted with the colour parsed from the tag's name.
 * The whole cell gets a half-transparent version of that colour when it counts as selected, and
 * the theme background colour otherwise. Selection is asked of the listener first and then checked
 * against the selectedPosition passed in. A click reports the item read back from the inherited
 * savedState, with the current adapter position, to the listener.
 */
package app.pritara.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwTagColor;

public class ColorTagViewHolder extends StatefulViewHolder implements View.OnClickListener {

    private final ColorTagListener listener;

    private final View thumbnailView;

    public ColorTagViewHolder(Context context, View view, ColorTagListener listener) {
        super(view);
        this.listener = listener;
        thumbnailView = view.findViewById(R.id.thumbnail_view);

        view.setOnClickListener(this);
    }

    @Override
    public void bindState(Parcelable parcelable, int absolutePosition, int selectedPosition, Resources res) {
        // The adapter's items must be XwTagColor; any other Parcelable fails this cast.
        bindColor((XwTagColor) parcelable, absolutePosition, selectedPosition, res);
    }

    public void bindColor(@Nullable XwTagColor tag, int absolutePosition, int selectedPosition, Resources res) {
        // The superclass call runs even for a null tag, which then returns without changing either
        // tint, so the cell keeps whatever tint it last had.
        super.bindState(tag, absolutePosition, selectedPosition, res);
        if (tag == null) {
            return;
        }
        // Color.parseColor throws IllegalArgumentException when the name is not a colour string
        // such as "#RRGGBB" or a known colour name.
        thumbnailView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(tag.getName())));

        if ((listener != null && listener.isColorSelected(tag, absolutePosition))) {
            // withAlpha(128) keeps the colour's RGB and sets alpha to 128 of 255, which is about
            // half opacity.
            itemView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(tag.getName())).withAlpha(128));
        } else if (absolutePosition == selectedPosition) {
            itemView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(tag.getName())).withAlpha(128));
        } else {
            itemView.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(res, R.color.colorBackground, itemView.getContext().getTheme())));
        }

    }


    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        // This is RecyclerView.NO_POSITION (-1) while the holder's position is unknown, for
        // example during a pending layout, and that value is passed on unchanged.
        final int absolutePosition = getAbsoluteAdapterPosition();
        listener.onColorClick(itemView, (XwTagColor) savedState, absolutePosition);
    }


    public interface ColorTagListener {
        boolean isColorSelected(XwTagColor item, int postion);

        void onColorClick(View view, XwTagColor item, int position);
    }
}
