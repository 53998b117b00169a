/*
 * Draws one dot per page of an attached ViewPager, centered as a row, and a larger dot over the
 * current page. attachViewPager must be called first: it registers the view as page-change
 * listener and sizes dotPositions to the page count. Until then onDraw draws nothing. Each page
 * selection invalidates the view, and onDraw reads the pager's current item to place the
 * highlight.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.melrolix.directbox.R;

public class MKViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	public Paint fillPaint;
	public Paint currentPaint;
	/**
	 * The x and y of each page's dot center, refilled on every draw.
	 */
	public float[][] dotPositions;
	public ViewPager viewPager;

	public MKViewPagerIndicator(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MKViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	/**
	 * Index 1 of the styleable array sets the dot color and index 0 the current-page color, with
	 * light gray and black as defaults.
	 */
	public final void initAttributes(Context context, AttributeSet attrs) {

		//Get attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.MKViewPagerIndicator,
				0,
				0
		);

		int fillColor = Color.LTGRAY;
		int currentColor = Color.BLACK;

		try {

			//Get fill color
			fillColor = a.getColor(1, fillColor);

			//Get current color
			currentColor = a.getColor(0, currentColor);
		} finally {

			//Recycle typed array
			a.recycle();

			//Setup paints
			//Fill paint
			fillPaint = new Paint();
			fillPaint.setColor(fillColor);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAntiAlias(true);

			//Current page paint
			currentPaint = new Paint();
			currentPaint.setColor(currentColor);
			currentPaint.setStyle(Paint.Style.FILL);
			currentPaint.setAntiAlias(true);
		}
	}

	public void attachViewPager(ViewPager viewPager, int pageCount) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);

		//Create dot positions array
		dotPositions = new float[pageCount][2];

		//Invalidate view
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//Dot center points
		float radius = 8f;
		float padding = 28f;
		if (viewPager == null) return;

		//Get positions
		float xStart = getWidth() / 2f - dotPositions.length * (2f * radius + padding) / 2f + (radius + padding / 2f);
		float startX = xStart;
		float y = getHeight() / 2f;

		//Draw circles
		for (int i = 0; i < dotPositions.length; ++i) {
			//Save x and y
			dotPositions[i][0] = startX;
			dotPositions[i][1] = y;

			//Draw
			canvas.drawCircle(startX, y, radius, fillPaint);
			startX += (radius * 2f + padding);
		}

		//Paint current color
		int currentItem = viewPager.getCurrentItem();
		float[] currentDotPositions = dotPositions[currentItem];

		//Draw circle
		canvas.drawCircle(currentDotPositions[0], currentDotPositions[1], 12f, currentPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		if (viewPager == null) throw new IllegalArgumentException("You forgot to attach a view pager");
		// Redraws so the highlight moves to the newly selected page.
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
