/*
 * Round magnifier that shows an enlarged patch of an image view's bitmap around an edge point,
 * with two rings and a crosshair on top. setBitmap takes the bitmap from the image view and
 * installs it as a shader. setEdgePoint turns a position in the view into bitmap pixels, and
 * onDraw then maps a 100 px square around that pixel onto the whole view.
 */
package com.melrolix.xworks.docscanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.melrolix.xworks.docscanner.R;

public class XwCropEdgeView extends View {

  private Matrix matrix = new Matrix();
  private Paint paint = new Paint();
  private Paint linePaint = new Paint();
  private ImageView imageView;
  private Bitmap bitmap;
  private BitmapShader shader;
  private RectF src;
  private RectF dst;
  /**
   * Bitmap pixel coordinates of the point to magnify. Both start at 0, so the top-left corner is
   * shown until setEdgePoint is first called.
   */
  private int x;
  private int y;

  public XwCropEdgeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    linePaint.setColor(getResources().getColor(R.color.scannerColorOutlines));
    linePaint.setStrokeWidth(4);
    linePaint.setAntiAlias(true);
  }

  @Override public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    if (imageView != null && bitmap != null && x >= 0 && y >= 0) {
      // A 200 px wide view shows this 100 px square at twice its size. Near the bitmap's border
      // the CLAMP tile mode repeats the edge pixels.
      src = new RectF(x - 50, y - 50, x + 50, y + 50);
      dst = new RectF(0, 0, getWidth(), getHeight());

      matrix.reset();
      matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

      // Magnify the area around the edge point into the circle
      paint.getShader().setLocalMatrix(matrix);
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);

      linePaint.setStyle(Paint.Style.STROKE);
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2 - 2, linePaint);
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 4 - 2, linePaint);

      linePaint.setStyle(Paint.Style.FILL);
      canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, linePaint);
      canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), linePaint);
    }

  }

  public void setBitmap(ImageView imageView) {
    this.imageView = imageView;
    try {
      // This only works when the drawable is a BitmapDrawable. Any exception is printed, and the
      // earlier bitmap and shader stay in place.
      bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
      shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      paint.setShader(shader);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps a point given in the image view's coordinates back through the view's image matrix into
   * bitmap coordinates, which the magnifier's bitmap shader samples around.
   */
  public void setEdgePoint(int x, int y) {
    if (imageView != null && bitmap != null && x >= 0 && y >= 0) {
      float[] point = new float[]{ x, y };
      Matrix matrix = new Matrix();
      imageView.getImageMatrix().invert(matrix);
      matrix.mapPoints(point);

      // No redraw is requested here, so the caller has to invalidate this view after moving the
      // point.
      this.x = (int) point[0];
      this.y = (int) point[1];
    }
  }
}
