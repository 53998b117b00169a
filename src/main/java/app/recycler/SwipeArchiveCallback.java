/*
 * Lets a row be swiped toward the end edge to archive it, painting a green strip with a white
 * archive icon in the space the row uncovers. Swiping is offered only when a BaseSelectableAdapter
 * is not in selection mode and reports the row as swipeable. On release the adapter is asked
 * canSwipe with direction 1, and it either performs the swipe or is told the row changed so the
 * row is bound again. The icon, its size, the colour and a clearing paint are prepared once in the
 * constructor and reused on every frame.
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

public class SwipeArchiveCallback extends ItemTouchHelper.SimpleCallback {

    public final Drawable icon;
    public final int iconWidth;
    public final int iconHeight;
    public final ColorDrawable background;
    public final int backgroundColor;
    public final Paint clearPaint;

    public final RecyclerView recyclerView;

    public SwipeArchiveCallback(Context context, RecyclerView recyclerView) {
        this(context, recyclerView, R.drawable.va_ic_archive_black_32dp);
    }

    public SwipeArchiveCallback(Context context, RecyclerView recyclerView, @DrawableRes int resId) {
        // END is the only swipe flag and dragging is off; in a left-to-right layout the row moves
        // right and dX is positive.
        super(0, ItemTouchHelper.END);
        this.recyclerView = recyclerView;

        FileIconHelper iconHelper = new FileIconHelper();
        // The icon is tinted white once; its intrinsic size is read here and used for the icon
        // bounds on every frame.
        icon = iconHelper.getTintedDrawable(context, resId, R.color.colorWhite);
        iconWidth = icon.getIntrinsicWidth();
        iconHeight = icon.getIntrinsicHeight();

        background = new ColorDrawable();
        // Resolved against the context's theme once and applied to the background drawable on each
        // frame.
        backgroundColor = context.getResources().getColor(R.color.colorGreen, context.getTheme());
        clearPaint = new Paint();
        // CLEAR mode erases the covered pixels to transparent instead of painting a colour.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Other adapter types keep the default END direction without these checks.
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
        // No drag flags are set, so a move is never accepted.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof BaseSelectableAdapter) {
            BaseSelectableAdapter selectableAdapter = (BaseSelectableAdapter) adapter;

            // 1 is the direction passed for this archive gesture; the delete callback passes -1.
            if (selectableAdapter.canSwipe(viewHolder.getAbsoluteAdapterPosition(), 1)) {
                selectableAdapter.performSwipe(viewHolder.getAbsoluteAdapterPosition(), 1);
            } else {
                // Rebinding the row brings it back into place instead of leaving it swiped away.
                adapter.notifyItemChanged(viewHolder.getAbsoluteAdapterPosition());
            }
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();

        // The strip and icon are painted while the row is offset or still under the finger;
        // otherwise the clearing paint is used.
        if (dX != 0 || isCurrentlyActive) {
            background.setColor(backgroundColor);
            // The strip runs from the row's left edge to the swipe offset, e.g. left 0 and dX 240
            // give 0..240 over the full row height.
            background.setBounds(itemView.getLeft(),
                    itemView.getTop(),
                    itemView.getLeft() + (int) dX,
                    itemView.getBottom());
            background.draw(c);

            // The icon is centred vertically with the same gap from the left edge: a 120 px row
            // and a 48 px icon give margin 36, so the icon spans x 36..84 and y top+36..top+84.
            int iconTop = itemView.getTop() + (itemHeight - iconHeight) / 2;
            int iconMargin = (itemHeight - iconHeight) / 2;
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + iconWidth;
            int iconBottom = iconTop + iconHeight;

            // The icon is drawn only once the strip edge passes iconLeft, and its right bound is
            // the smaller of the strip edge and iconRight: dX 60 gives 36..60, while dX 200 gives
            // 36..84.
            if (itemView.getLeft() + dX > iconLeft) {
                icon.setBounds(iconLeft, iconTop, (int) Math.min(itemView.getLeft() + dX, iconRight), iconBottom);
                icon.draw(c);
            }
        } else {
            drawClearRect(c, itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom());
        }

        // super applies the dX translation to the row after the strip is painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void drawClearRect(Canvas c, float left, float top, float right, float bottom) {
        c.drawRect(left, top, right, bottom, clearPaint);
    }
}
