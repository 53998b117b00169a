/*
 * Draws a circular progress ring: a faint full-circle track, an accent arc sweeping clockwise from
 * twelve o'clock, and an optional centered title with a smaller subtitle. initAttributes reads
 * colors, text size and stroke ratio from XML attributes and builds the three paints once.
 * setMainProgressAnimated turns a 0 to 1 fraction into degrees and runs a ValueAnimator. Each
 * animator update stores currentAngle and invalidates, so onDraw only renders the latest angle.
 * The setters change a paint or the text and invalidate in the same way.
 */
package de.almelor.project.android.xworks.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;


public class MKCircularProgressView extends View implements ValueAnimator.AnimatorUpdateListener {
	public Paint trackPaint;
	public Paint progressPaint;
	public Paint textPaint;
	public RectF arcBounds;
	public Rect textBounds;
	public String title;
	public String subtitle;
	/**
	 * Text size in pixels; 0 means onDraw falls back to a quarter of the view height.
	 */
	public float textSize;
	public ValueAnimator animator;
	/**
	 * Angle in degrees that the running animation heads to; currentAngle is the swept angle drawn
	 * now.
	 */
	public float targetAngle;
	public float currentAngle;
	public float strokeRatio;


	public MKCircularProgressView(Context context) {
		this(context, null, 0, 0);
	}

	public MKCircularProgressView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public MKCircularProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	/**
	 * Resource colors serve as defaults that the styled attributes may override; the numeric
	 * indices are positions within the MKCircularProgressView styleable array.
	 */
	public final void initAttributes(Context context, AttributeSet attrs) {

		//Get attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.MKCircularProgressView,
				0,
				0
		);

		Typeface appFont = ResourcesCompat.getFont(context, R.font.app_font);
		int trackColor = context.getResources().getColor(R.color.colorGrayLight, context.getTheme());
		int progressColor = context.getResources().getColor(R.color.colorAccent, context.getTheme());
		int textColor = context.getResources().getColor(R.color.colorTextPrimary, context.getTheme());
		textSize = 0;

		try {
			//Get colors
			trackColor = a.getColor(3, trackColor);
			progressColor = a.getColor(2, progressColor);
			textColor = a.getColor(0, textColor);

			//Get text size
			textSize = a.getDimension(1, textSize);

			//Stroke width as a fraction of the total width
			strokeRatio = a.getFloat(4, 0.1f);

		} finally {

			//Recycle typed array
			a.recycle();


			//Setup paints
			//Track paint
			trackPaint = new Paint();
			// The paints are built in finally so they exist even when reading an attribute throws;
			// the 16 px stroke set here is replaced by the ratio-based width in onDraw.
			trackPaint.setColor(trackColor);
			trackPaint.setAntiAlias(true);
			trackPaint.setStrokeWidth(16f);
			// Alpha 16 of 255 keeps the track faint behind the arc.
			trackPaint.setAlpha(16);
			trackPaint.setStyle(Paint.Style.STROKE);

			//Progress paint
			progressPaint = new Paint();
			progressPaint.setColor(progressColor);
			progressPaint.setAntiAlias(true);
			progressPaint.setStrokeWidth(16f);
			progressPaint.setStrokeCap(Paint.Cap.ROUND);
			progressPaint.setStyle(Paint.Style.STROKE);

			//Text paint
			textPaint = new Paint();
			textPaint.setColor(textColor);
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(appFont);
			textPaint.setStyle(Paint.Style.FILL);
		}

		textBounds = new Rect();

		//Zero out the angles
		targetAngle = 0f;
		currentAngle = 0f;
	}

	/**
	 * Expects a fraction, not a percentage: 0.25 becomes 0.25 * 100 * 3.6 = 90 degrees, and 1
	 * becomes a full circle of 360.
	 */
	public final float percentToDegrees(float percent){
		return percent * 100f * 3.6f;
	}

	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();
	}

	@Override
	public void onAnimationStart() {
		super.onAnimationStart();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// The animator is built with ofFloat, so the cast holds; invalidate schedules onDraw with
		// the new angle.
		currentAngle = (float) animation.getAnimatedValue();
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float width = getWidth();
		float height = getHeight();
		float centerX = width * 0.5f;
		float centerY = height * 0.5f;
		float ringStrokeWidth = strokeRatio * width;
		// Example: a 200 by 300 view with ratio 0.1 gives a 20 px stroke, radius 100 and ring
		// radius 90, so the stroke's outer edge touches the shorter side.
		float radius = Math.min(centerX, centerY);
		// Half the stroke is subtracted because a stroke is centered on its path; without it the
		// outer half would be clipped.
		float pad = 0.5f * ringStrokeWidth;

		//Draw track
		trackPaint.setStrokeWidth(ringStrokeWidth);
		canvas.drawCircle(centerX, centerY, radius - pad, trackPaint);

		//Set up arcBounds rect
		float ringRadius = radius - pad;
		// Allocated on the first draw and reused afterwards, since onDraw runs on every frame of
		// the animation.
		if(arcBounds == null) arcBounds = new RectF(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
		else arcBounds.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);

		//Draw arc/progress
		progressPaint.setStrokeWidth(ringStrokeWidth);
		// Start angle -90 is twelve o'clock, and a positive sweep goes clockwise.
		canvas.drawArc(arcBounds, -90, currentAngle,false, progressPaint);

		// Without a title no text is drawn, even if a subtitle is set.
		if(title == null) return;

		//Configured text size, or a quarter of the height if none is set
		float textHeight = textSize;
		if (textHeight == 0f) textHeight = height * 0.25f;
		float subHeight = 0.67f * textHeight;

		//Draw main text
		textPaint.setTextSize(textHeight);
		// textBounds is shared scratch space; its width and height are used to center the text on
		// the ring.
		textPaint.getTextBounds(title, 0, title.length(), textBounds);
		int width1 = textBounds.width();
		int height1 = textBounds.height();

		if (subtitle == null) {
			// The baseline sits 0.4 text heights below center, which roughly centers the glyphs
			// vertically.
			canvas.drawText(title, centerX - width1 * 0.5f, centerY + height1 * 0.4f, textPaint);
		} else {
			// With a subtitle, the title baseline moves just above center and the subtitle
			// baseline sits one title height below center.
			canvas.drawText(title, centerX - width1 * 0.5f, centerY - height1 * 0.1f, textPaint);

			//Draw sub text
			textPaint.setTextSize(subHeight);
			textPaint.getTextBounds(subtitle, 0, subtitle.length(), textBounds);
			int width2 = textBounds.width();
			canvas.drawText(subtitle, centerX - width2 * 0.5f, centerY + height1, textPaint);
		}
	}

	/**
	 * Animates from the current angle, so an interrupted animation continues from where it
	 * stopped. The animator created in the first branch only gives the cancel check an object; it
	 * is replaced below.
	 */
	public void setMainProgressAnimated(float progress){
		if (animator == null) animator = new ValueAnimator();
		if (animator.isRunning()) animator.cancel();
		targetAngle = percentToDegrees(progress);

		//Remaining angle of the full circle, used to scale the duration
		int fraction = 360 - (int) Math.abs(currentAngle - targetAngle);

		//Create new ValueAnimator
		animator = ValueAnimator.ofFloat(currentAngle, targetAngle);
		try {

			//5 ms per degree of the remaining angle
			animator.setDuration(((long) fraction * 5));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The listener must be registered on every call, because each call builds a fresh
			// animator.
			animator.addUpdateListener(this);
			animator.start();
		}
	}

	public void setProgressTint(@ColorRes int color){
		progressPaint.setColor(getContext().getResources().getColor(color, getContext().getTheme()));
		invalidate();
	}

	public void setProgressTrackColor(@ColorRes int color){
		trackPaint.setColor(getContext().getResources().getColor(color, getContext().getTheme()));
		// setColor also replaces the alpha with the color's own, so the faint 16 is reapplied.
		trackPaint.setAlpha(16);
		invalidate();
	}

	public void setSecondaryProgressAnimated(float progress){
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		invalidate();
	}

	public void setTextSize(@DimenRes int textSizeRef) {
		// Takes a dimension resource id, not a pixel value; getDimension converts it to pixels.
		textSize = getContext().getResources().getDimension(textSizeRef);
		invalidate();
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}
}
