/*
 * Frame layout that measures itself to the largest box with a fixed width-to-height ratio that
 * fits inside the size its parent offers. The ratio comes from XML attributes, with 4:3 as the
 * default.
 */
package com.melrolix.xworks.docscanner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melrolix.xworks.docscanner.R;

public class XwAspectRatioView extends FrameLayout {

  private int mAspectRatioWidth;
  private int mAspectRatioHeight;

  public XwAspectRatioView(Context context) {
    this(context, null, 0);
  }

  public XwAspectRatioView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public XwAspectRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    // Attributes missing from the XML fall back to 4 wide by 3 high, and the TypedArray is
    // recycled once both are read.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.XwAspectRatioView);
    mAspectRatioWidth = typedArray.getInt(R.styleable.XwAspectRatioView_aspectRatioWidth, 4);
    mAspectRatioHeight = typedArray.getInt(R.styleable.XwAspectRatioView_aspectRatioHeight, 3);
    typedArray.recycle();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;

    int finalWidth, finalHeight;

    // The box is fitted to the height when the width-based height would overflow. With 4:3 in
    // 800x500, 600 > 500, so the width becomes 500*4/3 = 666 (integer division) and the height
    // 500. In 800x700 the result is 800x600.
    if (calculatedHeight > originalHeight) {
      finalWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
      finalHeight = originalHeight;
    } else {
      finalWidth = originalWidth;
      finalHeight = calculatedHeight;
    }
    super.onMeasure(
      View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY)
    );
  }
}
