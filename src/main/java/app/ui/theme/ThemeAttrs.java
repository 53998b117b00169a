/*
 * Resolves theme resource ids from a view's attributes and wraps a Context in a
 * ContextThemeWrapper using the material theme overlay. The view's own theme is re-applied on top
 * of the overlay.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.res.ThemeAttributes;

public abstract class ThemeAttrs {
    /**
     * resolveThemeId reads by index, so android:theme must stay at position 0 and the app theme at
     * position 1.
     */
    public static final int[] themeAttrs = new int[]{android.R.attr.theme, ThemeAttributes.theme};
    public static final int[] overlayAttrs = new int[]{ThemeAttributes.materialThemeOverlay};

    public static int resolveThemeId(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, themeAttrs);
        int rawThemeId = typedArray.getResourceId(0, 0);
        int appThemeId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // android:theme takes precedence over the app theme attribute; the result is 0 when
        // neither is set.
        return rawThemeId != 0 ? rawThemeId : appThemeId;
    }

    public static int resolveOverlayId(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }

    public static Context wrapWithOverlay(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayResId = resolveOverlayId(context, attrs, defStyleAttr, defStyleRes);
        boolean hasOverlayResId = overlayResId != 0;
        // Wrapping is skipped without an overlay, or when the context already wraps this overlay,
        // which avoids stacking wrappers on repeated calls.
        boolean isOverlayAlreadyApplied =
                (context instanceof ContextThemeWrapper)
                        && ((ContextThemeWrapper) context).getThemeResId() == overlayResId;
        if (!hasOverlayResId || isOverlayAlreadyApplied) {
            return context;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, overlayResId);
        int appearanceId = resolveThemeId(context, attrs);
        if (appearanceId != 0) {
            // Applied with force true, so the view's theme values override the overlay's.
            themedContext.getTheme().applyStyle(appearanceId, true);
        }
        return themedContext;
    }
}
