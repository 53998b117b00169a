/*
 * A FrameLayout overlay that pairs a main floating action button with a stack of labelled
 * secondary buttons, shown when expanded and hidden when collapsed. Callers add buttons with
 * addButton, then call initialize with the main button. The stack of rows is built on the first
 * global layout, because it is placed using the main button's measured position. expand and
 * collapse flip the shared expanded flag, animate the overlay background and show or hide each
 * row. The background animator's listener reads that same flag to decide what becomes visible.
 */
package de.almelor.project.android.xworks.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrolix.directbox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public final class XwStackedActionButtonWidget extends FrameLayout {

    /**
     * DOWN gravitates the stack to the top; any other value, including UP, gravitates it to the
     * bottom.
     */
    public enum Direction {
        UP, DOWN
    }

    public final Context context;
    public Direction direction;
    /**
     * Both collections stay null until the first addButton, and several methods return early while
     * buttons is null; list order is the top-to-bottom order of the rows.
     */
    public java.util.List<FloatingActionButton> buttons;
    /**
     * Keyed by button id; adding a second button with the same id overwrites its label, and both
     * buttons appear with that one text.
     */
    public java.util.Map<Integer, String> labels;
    public View.OnClickListener clickListener;
    public FloatingActionButton mainButton;

    /**
     * Both ids come from readAttributes and are 0 when the attribute is absent.
     */
    public int fabLayoutId;
    public int labelLayoutId;

    public boolean expanded;

    /**
     * Builds the stack once, after the first layout pass, when the main button and this widget
     * have real sizes.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first so the listener runs only once; a second run would add another stack
            // and try to re-add buttons that already have a parent, which addView rejects.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            final LinearLayout stack = new LinearLayout(context);
            stack.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            stack.setOrientation(LinearLayout.VERTICAL);
            stack.setGravity(direction == Direction.DOWN ? Gravity.TOP : Gravity.BOTTOM);

            final DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getMetrics(dm);
            final int densityDpi = dm.densityDpi;
            // Example: a 56px main button with a 24px icon dimension gives (56 - 24) * 0.4 = 12.8,
            // truncated to 12.
            final int baseMargin = (int) ((mainButton.getWidth()
                    - (int) (context.getResources().getDimension(R.dimen.iconSizeDefault))) * 0.4f);
            final int outerMargin = getWidth() - mainButton.getRight();
            // Example: with height 1000, main button top 900 and baseMargin 12, the bottom padding
            // is 112, so the lowest row sits just above the main button.
            stack.setPadding(outerMargin, 0, outerMargin,
                    getHeight() - mainButton.getTop() + baseMargin);
            addView(stack);

            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final LayoutInflater inflater = LayoutInflater.from(context);

            for (FloatingActionButton btn : buttons) {
                final RelativeLayout row = new RelativeLayout(context);
                row.setLayoutParams(rowParams);
                row.setGravity(Gravity.END);
                // Integer division comes first: 480 dpi gives 3 * 4 = 12px, 240 dpi gives 1 * 4 =
                // 4px, and anything under 160 dpi gives 0.
                final int rowMargin = (densityDpi / 160 * 4);
                row.setPadding(0, rowMargin, 0, rowMargin);
                row.setClipToPadding(false);
                row.setClipChildren(false);
                stack.addView(row);

                final RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fabParams.setMargins(baseMargin, 0, baseMargin, 0);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, btn.getId());
                btn.setOnClickListener(clickListener);
                row.addView(btn, fabParams);

                // Inflated with no parent, so any layout params on the label layout's root are
                // dropped and labelParams are used instead.
                final TextView tv = (TextView) inflater.inflate(labelLayoutId, null);
                // An id with no entry in labels gives a null text.
                tv.setText(getLabels(XwStackedActionButtonWidget.this).get(btn.getId()));
                final RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The label is placed left of the button by its id, which addButton has already
                // set.
                labelParams.addRule(RelativeLayout.LEFT_OF, btn.getId());
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                row.addView(tv, labelParams);

                // The row carries the button id as its tag and shares the button's click listener,
                // so a tap anywhere on the row reaches that listener.
                row.setTag(btn.getId());
                row.setOnClickListener(clickListener);
                // Rows start hidden; expandWithAnimation makes them visible.
                row.setVisibility(GONE);
            }
            stack.setClipToPadding(false);
            stack.setClipChildren(false);
        }
    };

    public static void applyAnimatedColor(View v, ValueAnimator a) {
        // ArgbEvaluator yields boxed Integer colours, so this cast unboxes the current colour.
        v.setBackgroundColor((int) a.getAnimatedValue());
    }

    /**
     * Must be called before initialize, since initialize returns early while no buttons exist;
     * returns this so calls can be chained.
     */
    public XwStackedActionButtonWidget addButton(int id, @DrawableRes int icon, String text) {
        if (buttons == null) buttons = new ArrayList<>();
        if (labels == null) labels = new HashMap<>();
        final FloatingActionButton btn = (FloatingActionButton) LayoutInflater.from(context)
                .inflate(fabLayoutId, null);
        btn.setImageResource(icon);
        btn.setId(id);
        buttons.add(btn);
        labels.put(id, text);
        return this;
    }

    /**
     * The listener reads isExpanded when the animation starts and ends, so a state change
     * mid-animation decides the outcome: the widget is shown at start only if expanded, and v is
     * hidden at end or cancel only if collapsed.
     */
    public final void animateBackground(View v, @ColorInt int from, @ColorInt int to, long duration) {
        if (v == null) return;
        final ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        colorAnimator.setDuration(duration);
        colorAnimator.addUpdateListener((animator) -> applyAnimatedColor(v, animator));
        colorAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                if (isExpanded()) XwStackedActionButtonWidget.this.setVisibility(VISIBLE);
            }
            @Override public void onAnimationEnd(Animator animation) {
                if (!isExpanded()) v.setVisibility(View.GONE);
            }
            @Override public void onAnimationCancel(Animator animation) {
                if (!isExpanded()) v.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        colorAnimator.start();
    }

    public void initialize(FloatingActionButton mainActionButton, Direction dir,
                           View.OnClickListener clickListener) {
        // With no buttons added nothing is stored, so mainButton stays null; expand and collapse
        // guard against that.
        if (buttons == null) return;
        this.direction = dir;
        this.clickListener = clickListener;
        this.mainButton = mainActionButton;
        mainButton.setOnClickListener(clickListener);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void collapse() {
        collapseWithAnimation(false);
    }

    /**
     * The flag is cleared before animating so the animator's end listener hides the overlay;
     * removing the click listener stops taps on the overlay reaching clickListener.
     */
    public void collapseWithAnimation(boolean anim) {
        expanded = false;
        setOnClickListener(null);
        setEnabled(expanded);
        setActivated(expanded);
        if (buttons == null) return;
        animateBackground(this, context.getResources()
                .getColor(R.color.colorOverlayAlpha90, context.getTheme()), context.getResources()
                .getColor(R.color.colorOverlayAlpha90, context.getTheme()), 150);
        if (anim && mainButton != null) {
            mainButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fab_rotate_backward));
        } else {
            if (mainButton != null) mainButton.setImageResource(R.drawable.va_ic_add_black_32dp);
        }
        for (int i = 0; i < buttons.size(); i++) {
            // Each button's parent is the row built by layoutListener; it is null until the first
            // layout has run, and such buttons are skipped.
            final ViewGroup stack = (ViewGroup) buttons.get(i).getParent();
            if (stack == null) continue;
            buttons.get(i).hide();
            // The label is the row's last child because it was added after the button.
            final View label = stack.getChildAt(stack.getChildCount() - 1);
            if (null != label && label instanceof TextView) {
                label.setVisibility(View.GONE);
                // The row is hidden only when its last child is a TextView label.
                stack.setVisibility(GONE);
            }
        }
    }

    public void expand() {
        expandWithAnimation(false);
    }

    /**
     * Setting expanded first lets the animator's start listener make the overlay visible; overlay
     * taps now go to the shared click listener.
     */
    public void expandWithAnimation(boolean anim) {
        expanded = true;
        setOnClickListener(clickListener);
        setEnabled(expanded);
        setActivated(expanded);
        if (buttons == null) return;
        // Fades the overlay from the Alpha10 colour to the Alpha90 colour over 150 ms.
        animateBackground(this, context.getResources()
                .getColor(R.color.colorOverlayAlpha10, context.getTheme()), context.getResources()
                .getColor(R.color.colorOverlayAlpha90, context.getTheme()), 150);
        if (anim && mainButton != null) {
            mainButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fab_rotate_forward));
        } else {
            if (mainButton != null) mainButton.setImageResource(R.drawable.va_ic_close_black_32dp);
        }
        for (int i = 0; i < buttons.size(); i++) {
            final ViewGroup stack = (ViewGroup) buttons.get(i).getParent();
            if (stack == null) continue;
            stack.setVisibility(View.VISIBLE);
            buttons.get(i).show();
            final View label = stack.getChildAt(stack.getChildCount() - 1);
            if (null != label && label instanceof TextView) {
                // Each label fades in from 0 to 1 over 250 ms; setListener(null) clears any
                // listener left on the view's property animator.
                label.setAlpha(0f);
                label.setVisibility(View.VISIBLE);
                label.animate().alpha(1f).setDuration(250).setListener(null);
            }
        }
    }

    /**
     * Reads the two layout resource ids; recycle runs in finally so the TypedArray is released
     * even if reading fails.
     */
    public final void readAttributes(AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.XwStackedActionButtonWidget, 0, 0);
        try {
            // index 0: layout of a stacked button, index 1: layout of its label
            fabLayoutId = a.getResourceId(0, 0);
            labelLayoutId = a.getResourceId(1, 0);
        } finally {
            a.recycle();
        }
    }

    // GETTER
    public boolean isExpanded() { return expanded; }
    /**
     * Static accessors that read the same fields as the instance getter.
     */
    public static boolean isWidgetExpanded(XwStackedActionButtonWidget widget) { return widget.expanded; }
    public static Map<Integer, String> getLabels(XwStackedActionButtonWidget widget) { return widget.labels; }

    public XwStackedActionButtonWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XwStackedActionButtonWidget(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Attributes are read during construction so the layout ids exist before addButton
        // inflates any button.
        readAttributes(attrs);
    }

}
