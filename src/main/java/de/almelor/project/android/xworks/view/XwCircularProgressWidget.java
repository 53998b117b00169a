/*
 * Combines a centered MKCircularProgressView with image buttons arranged on arcs: primary buttons
 * to the left of the ring, secondary buttons to the right. Callers add buttons with addButton,
 * then call layoutButtons. It waits for the next global layout so the ring's width is known before
 * computing each button's margins. onMeasure keeps the ring square and as large as the smaller
 * side allows. updateProgress tints the buttons tagged 1 to 3 by media type, forwards text and
 * progress to the ring and sets the icon of the button tagged 0. Clicks and layout completion
 * reach the ProgressDelegate.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrolix.directbox.R;

import app.backup.BackupItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XwCircularProgressWidget extends RelativeLayout implements View.OnClickListener {
	/**
	 * Buttons for the left arc, in the order added; addButton fills both lists and layoutButtons
	 * places them.
	 */
	public List primaryButtons;
	public List secondaryButtons;
	public MKCircularProgressView progressView;
	/**
	 * Receives layout completion and button clicks; may stay null.
	 */
	public ProgressDelegate delegate;


	public XwCircularProgressWidget(final Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public XwCircularProgressWidget(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		this.initViews(context);
	}

	/**
	 * An n of 1 puts the button on the right arc, and any other value on the left. The button is
	 * only stored here; layoutButtons adds it to the layout. Returns this so calls can be chained.
	 */
	public XwCircularProgressWidget addButton(int n, int tag, int imageResource) {
		ImageButton button = new ImageButton(this.getContext());
		button.setId(View.generateViewId());
		// Stored boxed as an Integer; findButtonByTag and onClick unbox it, so every button needs
		// its tag set this way.
		button.setTag(tag);
		button.setImageResource(imageResource);
		button.setBackground(null);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setOnClickListener(this);
		if (n == 1) {
			this.secondaryButtons.add(button);
		} else {
			this.primaryButtons.add(button);
		}

		return this;
	}

	/**
	 * The ring starts with 0 by 0 layout params, which sizeProgressView replaces on each measure
	 * pass. The button lists are created here, so addButton works right after construction.
	 */
	public final void initViews(Context context) {
		//MK circular progress view
		this.progressView = new MKCircularProgressView(context);
		this.progressView.setTextSize(R.dimen.textSizeXLarge);
		this.progressView.setProgressTint(R.color.colorBranding);
		this.progressView.setProgressTrackColor(R.color.colorBranding);
		this.progressView.setId(View.generateViewId());

		LayoutParams broadCastParams = new LayoutParams(0, 0);
		broadCastParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(this.progressView, broadCastParams);

		this.primaryButtons = new ArrayList();
		this.secondaryButtons = new ArrayList();
	}

	/**
	 * Primary buttons are searched before secondary ones, so with a duplicate tag the primary
	 * button wins; returns null when no tag matches.
	 */
	public ImageButton findButtonByTag(int tag) {
		Iterator iterator = this.primaryButtons.iterator();

		ImageButton button;
		while (iterator.hasNext()) {
			button = (ImageButton) iterator.next();
			if ((Integer) button.getTag() == tag) {
				return button;
			}
		}

		iterator = this.secondaryButtons.iterator();

		while (iterator.hasNext()) {
			button = (ImageButton) iterator.next();
			if ((Integer) button.getTag() == tag) {
				return button;
			}
		}

		return null;
	}

	/**
	 * Same search order as findButtonByTag, but matches the ids generated in addButton.
	 */
	public ImageButton findButtonById(int id) {
		Iterator iterator = this.primaryButtons.iterator();

		ImageButton button;
		while (iterator.hasNext()) {
			button = (ImageButton) iterator.next();
			if (button.getId() == id) {
				return button;
			}
		}

		iterator = this.secondaryButtons.iterator();

		while (iterator.hasNext()) {
			button = (ImageButton) iterator.next();
			if (button.getId() == id) {
				return button;
			}
		}

		return null;
	}

	public final void sizeProgressView(int width, int height) {
		LayoutParams progressLayoutParams = (LayoutParams) this.progressView.getLayoutParams();
		// Example: for 400 by 300 with a defaultBorder of 16 px, both width and height become 284.
		progressLayoutParams.width = progressLayoutParams.height = Math.min(width, height) - (int) this.getContext().getResources().getDimension(R.dimen.defaultBorder);
		this.progressView.setLayoutParams(progressLayoutParams);
	}

	/**
	 * Each call registers a one-shot listener, so placement runs after the next layout, when the
	 * ring has a real width rather than 0.
	 */
	public void layoutButtons() {
		ViewTreeObserver observer = this.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the layout triggered by the addView calls below does not run
				// this again. A second run would add the same buttons twice, which throws because
				// they already have a parent.
				XwCircularProgressWidget.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int progressViewId = XwCircularProgressWidget.this.progressView.getId();
				// Margins are measured from the ring's top edge and its side edge, so the ring's
				// center lies radius away along both axes.
				float radius = (float) XwCircularProgressWidget.this.progressView.getWidth() / 2.0F;
				double pi = 3.141592653589793D;
				// k is the middle index. For an odd count the button at k sits at 180 degrees; for
				// an even count the buttons at k - 1 and k sit at 165 and 195 degrees, straddling
				// it.
				int k = XwCircularProgressWidget.this.primaryButtons.size() / 2;
				boolean isEven = 0 == XwCircularProgressWidget.this.primaryButtons.size() % 2;
				int i = 0;
				// buttonMargin is half of buttonSize, so subtracting it from topMargin centers the
				// button vertically on its arc point.
				int buttonSize = 72;
				int buttonMargin = 36;
				Iterator iterator = XwCircularProgressWidget.this.primaryButtons.iterator();

				//Primary buttons are placed on an arc left of the progress view, in 30 degree steps around 180 degrees
				while (iterator.hasNext()) {
					ImageButton button = (ImageButton) iterator.next();
					LayoutParams primaryButtonParams = new LayoutParams(buttonSize, buttonSize);
					primaryButtonParams.addRule(RelativeLayout.ALIGN_TOP, progressViewId);
					primaryButtonParams.addRule(RelativeLayout.LEFT_OF, progressViewId);
					int rightMargin;
					int topMargin;
					int offset;
					double angle;
					if (i == k && !isEven) {
						angle = pi * 1.0D;
						// With radius 100, 180 degrees gives offset 100, so rightMargin is 36 and
						// topMargin 64, centering the button beside the ring's middle.
						offset = Math.abs((int) (-radius * Math.cos(angle)));
						topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
						rightMargin = offset - (int) radius + buttonMargin;
						primaryButtonParams.rightMargin = rightMargin;
						primaryButtonParams.topMargin = topMargin;
					} else if (isEven && (i == k || i == k - 1)) {
						if (i != k) {
							//165 degrees
							angle = 2.8797932657906435D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							rightMargin = offset - (int) radius + buttonMargin;
							primaryButtonParams.rightMargin = rightMargin;
							primaryButtonParams.topMargin = topMargin;
						} else {
							//195 degrees
							angle = 3.4033920413889422D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius + Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							rightMargin = offset - (int) radius + buttonMargin;
							primaryButtonParams.rightMargin = rightMargin;
							primaryButtonParams.topMargin = topMargin;
						}
					} else if (!isEven) {
						if (i < k) {
							// Buttons before k step upward in 30 degree steps. With three buttons
							// k is 1, and index 0 lands at 150 degrees; at radius 100 that gives
							// offset 86, rightMargin 22 and topMargin 14, so the button moves up
							// and toward the ring.
							angle = (180.0D - (double) Math.abs(k - i) * 30.0D) * pi / 180.0D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							rightMargin = offset - (int) radius + buttonMargin;
							primaryButtonParams.rightMargin = rightMargin;
							primaryButtonParams.topMargin = topMargin;
						} else {
							// Buttons after k mirror this below center by adding the sine term:
							// index 2 of three lands at 210 degrees, with topMargin 114 at radius
							// 100.
							angle = ((double) Math.abs(k - i) * 30.0D + 180.0D) * pi / 180.0D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius + Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							rightMargin = offset - (int) radius + buttonMargin;
							primaryButtonParams.rightMargin = rightMargin;
							primaryButtonParams.topMargin = topMargin;
						}
					} else if (i < k) {
						// Even count above the middle pair: with four buttons k is 2, so index 0
						// gets 165 - 1 * 30 = 135 degrees.
						angle = (165.0D - (double) Math.abs(k - 1 - i) * 30.0D) * pi / 180.0D;
						offset = Math.abs((int) (-radius * Math.cos(angle)));
						topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
						rightMargin = offset - (int) radius + buttonMargin;
						primaryButtonParams.rightMargin = rightMargin;
						primaryButtonParams.topMargin = topMargin;
					} else {
						// Even count below the pair: index 3 of four gets 195 + 1 * 30 = 225
						// degrees.
						angle = (195.0D + (double) Math.abs(k - i) * 30.0D) * pi / 180.0D;
						offset = Math.abs((int) (-radius * Math.cos(angle)));
						topMargin = (int) radius + Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
						rightMargin = offset - (int) radius + buttonMargin;
						primaryButtonParams.rightMargin = rightMargin;
						primaryButtonParams.topMargin = topMargin;
					}

					XwCircularProgressWidget.this.addView(button, primaryButtonParams);
					++i;
				}

				// The right arc repeats the same scheme around 360 degrees, with leftMargin
				// measured from the ring's right edge.
				int l = XwCircularProgressWidget.this.secondaryButtons.size() / 2;
				isEven = 0 == XwCircularProgressWidget.this.secondaryButtons.size() % 2;
				int j = 0;
				iterator = XwCircularProgressWidget.this.secondaryButtons.iterator();

				//Secondary buttons are placed on an arc right of the progress view, in 30 degree steps around 360 degrees
				while (iterator.hasNext()) {
					ImageButton button = (ImageButton) iterator.next();
					LayoutParams secondaryButtonParams = new LayoutParams(buttonSize, buttonSize);
					secondaryButtonParams.addRule(RelativeLayout.ALIGN_TOP, progressViewId);
					secondaryButtonParams.addRule(RelativeLayout.RIGHT_OF, progressViewId);
					int leftMargin;
					int topMargin;
					int offset;
					double angle;
					if (j == l && !isEven) {
						// At 360 degrees the cosine is 1, so offset equals radius and leftMargin
						// is 36, the mirror of the 180 degree case.
						angle = pi * 2.0D;
						offset = Math.abs((int) (-radius * Math.cos(angle)));
						topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
						leftMargin = offset - (int) radius + buttonMargin;
						secondaryButtonParams.leftMargin = leftMargin;
						secondaryButtonParams.topMargin = topMargin;
					} else if (isEven && (j == l || j == l - 1)) {
						if (j != l) {
							//345 degrees
							angle = 6.021385919380437D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							leftMargin = offset - (int) radius + buttonMargin;
							secondaryButtonParams.leftMargin = leftMargin;
							secondaryButtonParams.topMargin = topMargin;
						} else {
							//375 degrees
							angle = 6.544984694978735D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius + Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							leftMargin = offset - (int) radius + buttonMargin;
							secondaryButtonParams.leftMargin = leftMargin;
							secondaryButtonParams.topMargin = topMargin;
						}
					} else if (!isEven) {
						if (j < l) {
							// With three buttons, index 0 lands at 330 degrees. Math.abs makes its
							// negative sine positive before it is subtracted, which places the
							// button above center.
							angle = (360.0D - (double) Math.abs(l - j) * 30.0D) * pi / 180.0D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							leftMargin = offset - (int) radius + buttonMargin;
							secondaryButtonParams.leftMargin = leftMargin;
							secondaryButtonParams.topMargin = topMargin;
						} else {
							// Angles past 360, such as 390 degrees, behave like 30 degrees for
							// sine and cosine, which places the button below center.
							angle = ((double) Math.abs(l - j) * 30.0D + 360.0D) * pi / 180.0D;
							offset = Math.abs((int) (-radius * Math.cos(angle)));
							topMargin = (int) radius + Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
							leftMargin = offset - (int) radius + buttonMargin;
							secondaryButtonParams.leftMargin = leftMargin;
							secondaryButtonParams.topMargin = topMargin;
						}
					} else if (j < l) {
						// With an even count of four, the buttons land at 315, 345, 375 and 405
						// degrees.
						angle = (345.0D - (double) Math.abs(l - 1 - j) * 30.0D) * pi / 180.0D;
						offset = Math.abs((int) (-radius * Math.cos(angle)));
						topMargin = (int) radius - Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
						leftMargin = offset - (int) radius + buttonMargin;
						secondaryButtonParams.leftMargin = leftMargin;
						secondaryButtonParams.topMargin = topMargin;
					} else {
						angle = (375.0D + (double) Math.abs(l - j) * 30.0D) * pi / 180.0D;
						offset = Math.abs((int) (-radius * Math.cos(angle)));
						topMargin = (int) radius + Math.abs((int) (radius * Math.sin(angle))) - buttonMargin;
						leftMargin = offset - (int) radius + buttonMargin;
						secondaryButtonParams.leftMargin = leftMargin;
						secondaryButtonParams.topMargin = topMargin;
					}

					XwCircularProgressWidget.this.addView(button, secondaryButtonParams);
					++j;
				}

				if (XwCircularProgressWidget.this.delegate != null) {
					// Handler() binds to the looper of the thread running this callback; the
					// delegate is told 100 ms after the buttons were added.
					new Handler().postDelayed(() -> notifyLayoutComplete(), 100L);
				}

			}

			public final void notifyLayoutComplete() {
				XwCircularProgressWidget.this.delegate.onLayoutComplete();
			}
		});
	}

	/**
	 * A fraction below 0 shows the va_ic_spam icon and stops any spin. Exactly 0 or 1 shows the
	 * check icon. Any other value, including one above 1, shows the sync icon spinning.
	 */
	public final void updateButtonState(float fraction, ImageButton button) {
		if (button != null) {
			if (fraction < 0.0F) {
				button.clearAnimation();
				button.setImageResource(R.drawable.va_ic_spam_black_32dp);
			} else if (fraction != 1.0F && fraction != 0.0F) {
				// The spin starts only when none is attached, so repeated progress updates keep
				// one continuous rotation instead of restarting it.
				if (button.getAnimation() == null) {
					button.setImageResource(R.drawable.va_ic_sync_black_32dp);
					// Rotating from 359 to 0 degrees about the center turns counterclockwise, one
					// turn per second; a repeat count of -1 repeats it without end.
					Animation buttonAnimation = new RotateAnimation(359.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
					buttonAnimation.setDuration(1000L);
					buttonAnimation.setRepeatCount(-1);
					buttonAnimation.setRepeatMode(Animation.RESTART);
					buttonAnimation.setInterpolator(new LinearInterpolator());
					button.startAnimation(buttonAnimation);
				}
			} else {
				button.clearAnimation();
				button.setImageResource(R.drawable.va_ic_check_circle_black_32dp);
			}
		}

	}

	/**
	 * Buttons tagged 0 to 3 must have been added beforehand, because each lookup result is
	 * dereferenced. Zero or several types highlight the tag 1 button. Exactly one type highlights
	 * tag 2 for IMAGE or tag 3 for VIDEO, and any other single type leaves those two tints
	 * unchanged.
	 */
	public boolean updateProgress(String title, String subTitle, float progress, BackupItem.MediaType... types) {
		ImageButton buttonBroadCall = this.findButtonByTag(1);
		ImageButton buttonImages = this.findButtonByTag(2);
		ImageButton buttonVideos = this.findButtonByTag(3);
		int lighter = this.getContext().getResources().getColor(R.color.colorTextLight, this.getContext().getTheme());
		int highlight = this.getContext().getResources().getColor(R.color.colorTextPrimary, this.getContext().getTheme());
		if (types.length != 1) {
			buttonBroadCall.setImageTintList(ColorStateList.valueOf(highlight));
			buttonImages.setImageTintList(ColorStateList.valueOf(lighter));
			buttonVideos.setImageTintList(ColorStateList.valueOf(lighter));
		} else if (types.length == 1) {
			buttonBroadCall.setImageTintList(ColorStateList.valueOf(lighter));
			if (types[0] == BackupItem.MediaType.IMAGE) {
				buttonVideos.setImageTintList(ColorStateList.valueOf(lighter));
				buttonImages.setImageTintList(ColorStateList.valueOf(highlight));
			} else if (types[0] == BackupItem.MediaType.VIDEO) {
				buttonVideos.setImageTintList(ColorStateList.valueOf(highlight));
				buttonImages.setImageTintList(ColorStateList.valueOf(lighter));
			}
		}

		this.progressView.setTitle(title);
		this.progressView.setSubtitle(subTitle);
		// The ring gets progress clamped at 0, while updateButtonState below receives the raw
		// value, so a negative progress can still show its icon.
		this.progressView.setMainProgressAnimated(Math.max(progress, 0.0F));
		ImageButton buttonBroadCast = this.findButtonByTag(0);
		buttonBroadCast.setImageTintList(ColorStateList.valueOf(highlight));
		// Until layout has measured the tag 0 button, the method returns false without changing
		// its icon, so the caller can retry later; true means the icon was updated.
		if (buttonBroadCast.getMeasuredHeight() == 0) {
			return false;
		} else {
			this.updateButtonState(progress, buttonBroadCast);
			return true;
		}
	}

	@Override
	public void onClick(View view) {
		// The id lookup checks that the clicked view is one of this widget's buttons before its
		// tag is passed on.
		ImageButton button = this.findButtonById(view.getId());
		if (button != null && this.delegate != null) {
			this.delegate.onButtonClick((Integer) button.getTag());
		}

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The widget takes the full size of both specs whatever their mode, then resizes the ring
		// from those sizes. super.onMeasure has already measured the children with the previous
		// ring params.
		this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		this.sizeProgressView(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	public void setDelegate(ProgressDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * onLayoutComplete follows each button placement by layoutButtons after a 100 ms delay;
	 * onButtonClick receives the tag given to addButton.
	 */
	public interface ProgressDelegate {
		void onLayoutComplete();

		void onButtonClick(int tag);
	}
}
