/*
 * Lets a row be swiped toward the start edge to delete it, painting a red strip with a white
 * delete icon in the space the row uncovers on its right side. Swipes are allowed only when a
 * BaseSelectableAdapter is outside selection mode and reports the row as swipeable. On release
 * canSwipe with direction -1 decides between performSwipe and a rebind that returns the row to its
 * place. The geometry mirrors the archive callback but is measured from the row's right edge,
 * using drawing objects built once in the constructor.
 */
package app.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.core.FileIconHelper;

public class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public final Drawable icon;
    public final int iconWidth;
    public final int iconHeight;
    public final ColorDrawable background;
    public final int backgroundColor;
    public final Paint clearPaint;

    public final RecyclerView recyclerView;

    public SwipeDeleteCallback(Context context, RecyclerView recyclerView) {
        this(context, recyclerView, R.drawable.va_ic_delete_black_32dp);
    }

    public SwipeDeleteCallback(Context context, RecyclerView recyclerView, @DrawableRes int resId) {
        // START is the only swipe flag and dragging is off; in a left-to-right layout the row
        // moves left and dX is negative.
        super(0, ItemTouchHelper.START);
        this.recyclerView = recyclerView;

        FileIconHelper iconHelper = new FileIconHelper();
        // The icon is tinted white once; its intrinsic width and height fix the icon bounds for
        // every frame.
        icon = iconHelper.getTintedDrawable(context, resId, R.color.colorWhite);
        iconWidth = icon.getIntrinsicWidth();
        iconHeight = icon.getIntrinsicHeight();

        background = new ColorDrawable();
        // Resolved with the context's theme once and set on the background drawable during each
        // draw.
        backgroundColor = context.getResources().getColor(R.color.colorRed, context.getTheme());
        clearPaint = new Paint();
        // CLEAR mode makes the covered pixels transparent rather than painting over them.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Other adapter types keep the default START direction without these checks.
        if (adapter instanceof BaseSelectableAdapter) {
            BaseSelectableAdapter baseAdapter = (BaseSelectableAdapter) adapter;

            if (baseAdapter.isSelectionMode()) {
                return 0;
            }
            if (!baseAdapter.isSwipeable(viewHolder.getAbsoluteAdapterPosition())) {
                return 0;
            }
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Dragging is not enabled, so no move is ever accepted.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof BaseSelectableAdapter) {
            BaseSelectableAdapter selectableAdapter = (BaseSelectableAdapter) adapter;

            // -1 is the direction passed for this delete gesture; the archive callback passes 1
            // for the same adapter methods.
            if (selectableAdapter.canSwipe(viewHolder.getAbsoluteAdapterPosition(), -1)) {
                selectableAdapter.performSwipe(viewHolder.getAbsoluteAdapterPosition(), -1);
            } else {
                // Rebinding the row moves it back into view instead of leaving it swiped off.
                adapter.notifyItemChanged(viewHolder.getAbsoluteAdapterPosition());
            }
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();

        // Colour and icon are painted while the row is offset or still touched; otherwise the
        // clearing paint is used.
        if (dX != 0 || isCurrentlyActive) {
            background.setColor(backgroundColor);
            // With dX negative the strip runs from right + dX to the right edge, e.g. right 1080
            // and dX -240 give 840..1080.
            background.setBounds(itemView.getRight() + (int) dX,
                    itemView.getTop(),
                    itemView.getRight(),
                    itemView.getBottom());
            background.draw(c);

            // A 120 px row and a 48 px icon give margin 36; with a right edge of 1080 the icon
            // spans x 996..1044, centred vertically.
            int iconTop = itemView.getTop() + (itemHeight - iconHeight) / 2;
            int iconMargin = (itemHeight - iconHeight) / 2;
            int iconLeft = itemView.getRight() - iconMargin - iconWidth;
            int iconRight = itemView.getRight() - iconMargin;
            int iconBottom = iconTop + iconHeight;

            // The icon is drawn only once the strip edge passes iconRight, and its left bound is
            // the larger of the strip edge and iconLeft: dX -60 gives 1020..1044, and dX -200
            // gives 996..1044.
            if (itemView.getRight() + dX < iconRight) {
                icon.setBounds((int) Math.max(itemView.getRight() + dX, iconLeft), iconTop, iconRight, iconBottom);
                icon.draw(c);
            }
        } else {
            // The cleared area is measured from right + dX to the right edge, the same span the
            // strip would cover.
            drawClearRect(c, itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        }

        // super applies the dX translation to the row on top of what was painted above.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public final void drawClearRect(Canvas c, float left, float top, float right, float bottom) {
        c.drawRect(left, top, right, bottom, clearPaint);
    }
}
