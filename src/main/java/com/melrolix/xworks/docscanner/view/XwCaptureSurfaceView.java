/*
 * TextureView that, once setAspectRatio is given a ratio, measures itself to the largest box of
 * that ratio fitting the offered size. Until then it takes the offered size unchanged.
 */
package com.melrolix.xworks.docscanner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class XwCaptureSurfaceView extends TextureView {

  private int mRatioWidth = 0;
  private int mRatioHeight = 0;

  public XwCaptureSurfaceView(final Context context) {
    this(context, null);
  }

  public XwCaptureSurfaceView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public XwCaptureSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int width = View.MeasureSpec.getSize(widthMeasureSpec);
    final int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // Zero in either field means no ratio has been set.
    if (mRatioWidth == 0 || mRatioHeight == 0) {
      setMeasuredDimension(width, height);
    } else {
      // Example: with 4:3 in 1080x1920, 1080 < 1920*4/3 = 2560, so the result is 1080x810.
      if (width < height * mRatioWidth / mRatioHeight) {
        setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
      } else {
        setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
      }
    }
  }

  public void setAspectRatio(final int width, final int height) {
    // Zero is accepted and turns the ratio back off; requestLayout makes onMeasure run again with
    // the new values.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    mRatioWidth = width;
    mRatioHeight = height;
    requestLayout();
  }
}
