/*
 * Transparent overlay drawn over the camera preview. It draws a guide chosen by the template mode
 * and, when given at least four points, the outline of a detected document. MASK draws a dashed
 * square in the centre and shades everything outside it, RATIO draws thin solid lines inset from
 * each edge, and NONE draws no guide. setTemplateMode restyles the shared grid paint,
 * onSizeChanged sizes the square, and setPoints or clear trigger a redraw.
 */
package com.melrolix.xworks.docscanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.melrolix.xworks.docscanner.R;

public class XwCaptureContourView extends View {

  private final Paint contourPaint = new Paint();

  /**
   * Both guide styles share this paint, and setTemplateMode switches its width and dash pattern,
   * so the mode has to be changed through that method.
   */
  private final Paint gridPaint;

  /**
   * Half-transparent fill for the area outside the MASK square.
   */
  private final Paint maskPaint;

  private TemplateMode templateMode;

  /**
   * Only onSizeChanged sets this, and only while the mode is MASK. Switching to MASK after layout
   * leaves it null, and no square is drawn until the size changes again.
   */
  private RectF maskOutlines;

  /**
   * Outline corners in view pixels; null or fewer than four points means no outline is drawn.
   */
  private Point[] points;

  public XwCaptureContourView(final Context context, @Nullable final AttributeSet attrs) {
    super(context, attrs);

    this.contourPaint.setColor(
      ResourcesCompat.getColor(
        context.getResources(), R.color.scannerColorOutlines, context.getTheme()
      )
    );
    this.contourPaint.setStrokeWidth(8);
    this.contourPaint.setStyle(Paint.Style.STROKE);
    this.contourPaint.setStrokeCap(Paint.Cap.ROUND);
    this.contourPaint.setAntiAlias(true);

    // Initialize grid paint
    this.gridPaint = new Paint();
    this.gridPaint.setColor(ResourcesCompat.getColor(
      context.getResources(), R.color.scannerColorGrid, context.getTheme()
    ));
    this.gridPaint.setStyle(Paint.Style.STROKE);
    this.gridPaint.setAntiAlias(true);

    // Initialize mask paint
    this.maskPaint = new Paint();
    this.maskPaint.setColor(ResourcesCompat.getColor(
      context.getResources(), R.color.scannerColorGrid, context.getTheme()
    ));
    this.maskPaint.setStyle(Paint.Style.FILL);
    this.maskPaint.setAlpha(128);
    this.maskPaint.setAntiAlias(true);

    this.setTemplateMode(TemplateMode.RATIO);
  }

  public void clear() {
    setPoints(null);
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    // Draw the grid
    switch (templateMode) {
      case MASK:
        if (maskOutlines != null) {
          canvas.drawRect(maskOutlines, gridPaint);

          // Draw shaded areas outside the rectangle
          canvas.save();
          // clipOutRect is only available from API 26; older versions get the same clip from the
          // DIFFERENCE region op.
          if (Build.VERSION.SDK_INT >= 26) {
            canvas.clipOutRect(maskOutlines);
          } else {
            canvas.clipRect(maskOutlines, Region.Op.DIFFERENCE);
          }

          canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint); // Draw the mask over the rest of the screen
          canvas.restore();
        }
        break;
      case RATIO:
        // Draw grid lines one ninth away from each edge
        int thirdWidth = getWidth() / 9;
        int thirdHeight = getHeight() / 9;

        canvas.drawLine(0, thirdHeight, getWidth(), thirdHeight, this.gridPaint); // Horizontal lines
        canvas.drawLine(0, getHeight() - thirdHeight, getWidth(), getHeight() - thirdHeight, this.gridPaint);
        canvas.drawLine(thirdWidth, 0, thirdWidth, getHeight(), this.gridPaint); // Vertical lines
        canvas.drawLine(getWidth() - thirdWidth, 0, getWidth() - thirdWidth, getHeight(), this.gridPaint);
        canvas.save();
        break;
      default:
        break;
    }

    if ((this.points == null) || (points.length < 4)) { return; }

    // Draw contour
    canvas.drawLine(points[0].x, points[0].y, points[3].x, points[3].y, this.contourPaint);

    for (int i = 0; i < this.points.length - 1; i++) {
      canvas.drawLine(this.points[i].x, this.points[i].y, this.points[i + 1].x, this.points[i + 1].y, this.contourPaint);
    }
  }

  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Calculate the size of the rectangle
    switch (this.templateMode) {
      case MASK:
        // The square is centred in the view, with a side of 67% of the shorter side. A 1000x600
        // view gives a 402 px side and the rectangle (299, 99, 701, 501).
        float left = (getWidth() * 0.5f);
        float top = (getHeight() * 0.5f);
        float size = (Math.min(getWidth(), getHeight()) * 0.67f); // Rectangle size as a fraction of the smaller side
        float half = (size * 0.5f);
        this.maskOutlines = new RectF(left - half, top - half, left + half, top + half);
        break;
      default:
        break;
    }
  }

  public void setPoints(final Point[] points) {
    this.points = points;

    this.invalidate();
  }

  public void setTemplateMode(final TemplateMode mode) {
    this.templateMode = mode;

    switch (this.templateMode) {
      case MASK:
        // Set up the grid style
        this.gridPaint.setStrokeWidth(4);
        // Dashes are 16 px long, separated by 24 px gaps.
        this.gridPaint.setPathEffect(new DashPathEffect(new float[] { 16, 24 }, 0));
        break;
      case RATIO:
        // Restore solid line style
        this.gridPaint.setStrokeWidth(1);
        this.gridPaint.setPathEffect(null);
        break;
      default:
        break;
    }

    this.invalidate();
  }

  public enum TemplateMode { MASK, RATIO, NONE }
}
