/*
 * Editable crop outline drawn over a photo. It holds eight points in order: corners at even
 * indices and edge midpoints at odd ones. It draws them as dots joined in a closed loop and lets
 * the user drag them. rotatePoints fills the corners from a page's stored contour, scaled and
 * rotated into view pixels, and getNewOutlinesForPhoto maps the corners back to page pixels. The
 * delegate is told only about corner moves.
 */
package com.melrolix.xworks.docscanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolix.xworks.docscanner.R;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XwCropView extends View implements View.OnTouchListener {

  private static final String TAG = "XwCropView";

  /**
   * -1 means nothing is selected. selectPoint sets this together with selectedPoint, and deselect
   * resets both.
   */
  private int selectedPointIndex = -1;
  private Point selectedPoint;
  /**
   * Starts empty, so nothing is drawn or selectable until rotatePoints supplies the eight-slot
   * list.
   */
  private List<Point> contourPoints;
  private Delegate delegate;
  private final Paint paint = new Paint();

  public XwCropView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(getResources().getColor(R.color.scannerColorOutlines, context.getTheme()));
    paint.setStrokeWidth(8);
    paint.setAntiAlias(true);
    contourPoints = new ArrayList<>();
    setOnTouchListener(this);
  }

  private void deselect() {
    selectedPoint = null;
    selectedPointIndex = -1;
  }

  private double distancePoints(Point p1, Point p2) {
    return Math.hypot((p1.x - p2.x), (p1.y - p2.y));
  }

  private int movePoint(Point point) {
    if (selectedPointIndex >= 0) {
      // An odd index is an edge midpoint: move both adjacent corners
      if (selectedPointIndex % 2 != 0) {
        Point movePoint = contourPoints.get(selectedPointIndex);
        Point leftPoint = contourPoints.get((selectedPointIndex - 1) % 8);
        Point rightPoint = contourPoints.get((selectedPointIndex + 1) % 8);

        int diffX = movePoint.x - point.x;
        int diffY = movePoint.y - point.y;

        // Adjust corner points
        leftPoint.x = leftPoint.x - diffX;
        leftPoint.y = leftPoint.y - diffY;
        rightPoint.x = rightPoint.x - diffX;
        rightPoint.y = rightPoint.y - diffY;

        contourPoints.set((selectedPointIndex - 1) % 8, leftPoint);
        contourPoints.set((selectedPointIndex + 1) % 8, rightPoint);
        return 0; // Edge midpoint
      } else {
          // The touch Point object itself takes the corner's slot, so selectedPoint still refers
          // to the earlier object.
          contourPoints.set(selectedPointIndex, point);
        return 1; // Corner point
      }
    }
    return -1; // No point
  }

  private void rotatePointsOnCanvas(
    @NonNull final XwDocumentPage page,
    final int originalWidth,   // Original document width
    final int originalHeight,  // Original document height
    final int canvasWidth,
    final int canvasHeight,
    final int desiredAngle,
    final int rotationOffset) {

    int originalRotation = page.getRotation();

    // Angle of the rotation
    int angle = (desiredAngle - originalRotation + 360) % 360;

    // The contour is read as x, y pairs and needs at least eight ints for the four corners. clone
    // leaves the page's own array untouched while the copy is converted to floats.
    int[] outlines = page.getContourPoints().clone();

    // Copy the original values
    float[] values = new float[outlines.length];
    for (int i = 0; i < outlines.length; i++) {
      values[i] = outlines[i];
    }

    // Get the new bitmap size
    float resizedWidth = canvasWidth;
    float resizedHeight = canvasHeight;

    // Scale to canvas size while maintaining the aspect ratio
    float scale = resizedHeight / originalHeight;
    // Vertical margin left when a 4:3 area of canvasWidth * 0.75 is centred. Example: a 1080x1440
    // canvas gives (1440 - 810) / 2 = 315.
    int yOffset = (int) (canvasHeight - (resizedWidth * 0.75f)) / 2;

    // Transform matrix
    Matrix matrix = new Matrix();

    // First scale
    matrix.postScale(scale, scale, 0f, 0f);

    // Then rotate
    matrix.postRotate(angle, 0f, 0f);

    // Correct the offset depending on the original rotation
    switch (originalRotation) {
      // Post operations apply in call order, after the scale and the rotation about the origin.
      // That rotation can push points into negative coordinates, and the translations here shift
      // them back onto the canvas. Any other stored rotation gets no correction.
      case 0:
      case 180:
        if (angle == 90) {
          matrix.postTranslate(resizedHeight, 0);
          matrix.postScale(0.75f, 0.75f, 0f, 0f);
          matrix.postTranslate(0, yOffset);
        }
        else if (angle == 180) {
          matrix.postTranslate(resizedWidth, resizedHeight);
        }
        else if (angle == 270) {
          matrix.postTranslate(0, resizedWidth);
          matrix.postScale(0.75f, 0.75f, 0f, 0f);
          matrix.postTranslate(0, yOffset);
        }
        break;
      case 90:
      case 270:
        // Pages stored at 90 or 270 get the 0.75 shrink and the top margin first. The 90 and 270
        // branches then undo the shrink with 1.3333334, which is 1 / 0.75.
        matrix.postScale(0.75f, 0.75f, 0f, 0f);
        matrix.postTranslate(0, yOffset);
        if (angle == 90) {
          matrix.postTranslate((float)canvasHeight - (yOffset * 2), -yOffset);
          matrix.postScale(1.3333334f, 1.3333334f, 0f, 0f);
        }
        else if (angle == 180) {
          matrix.postTranslate(resizedWidth, (float)canvasHeight - (yOffset * 2));
        }
        else if (angle == 270) {
          matrix.postTranslate(0, (float)canvasWidth - yOffset);
          matrix.postScale(1.3333334f, 1.3333334f, 0f, 0f);
        }
        break;
    }
    matrix.mapPoints(values);

    // Apply the old values to the desired rotation
    Point[] scaledPoints = new Point[8];
    // Despite the swapped names, each Point is built from values[2i] then values[2i+1], so x still
    // comes before y; negative values are clamped to 0. Odd slots stay null until onDraw fills
    // them, which works because Arrays.asList returns a list that supports set.
    for (int i = 0; i < 4; i++) {
      int y = (int) values[i * 2];
      int x = (int) values[i * 2 + 1];
      x = Math.max(x, 0);
      y = Math.max(y, 0);
      scaledPoints[i * 2] = new Point(y, x);
    }
    updateContourPoints(Arrays.asList(scaledPoints));
    invalidate();
  }

  /**
   * Scans all eight slots, midpoints included, and keeps the first nearest one. It selects that
   * point only if it is closer than 100 px; otherwise the current selection is left unchanged.
   */
  private boolean selectPoint(Point nearestPoint) {
    double minDistance = Double.POSITIVE_INFINITY;
    Point auxPoint = null;
    int auxIndex = -1;

    for (int i = 0; i < contourPoints.size(); i++) {
      Point point = contourPoints.get(i);
      double distance = distancePoints(point, nearestPoint);
      if (distance < minDistance) {
        minDistance = distance;
        auxPoint = point;
        auxIndex = i;
      }
    }

    if (minDistance < 100) {
      selectedPoint = auxPoint;
      selectedPointIndex = auxIndex;
      return true; // Point selected
    }
    return false; // No point selected
  }

  private void updateContourPoints(@NonNull final List<Point> outlines) {
    this.contourPoints = outlines;
  }

  /**
   * Maps the corners from view pixels back to page pixels. For landscape bitmaps the top margin of
   * a centred 4:3 area is removed first. Both orientations are then scaled by a page side over the
   * view width; for example, a portrait page 3000 px wide in a 1080 px view scales by about 2.78.
   * Only even slots are read.
   */
  public int[] getNewOutlinesForPhoto(
      @NonNull final XwDocumentPage page,
      @NonNull final Bitmap bitmap,
      @NonNull final ImageView photoView) {
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();
    boolean isLandscape = bitmapWidth > bitmapHeight;

    // Get the rectangle of the provided view
    int targetWidth = photoView.getWidth();
    int targetHeight = photoView.getHeight();
    float scale = (float) (isLandscape ? page.getOriginalHeight() : page.getOriginalWidth()) / targetWidth;
    int scaleOffset = isLandscape ? page.getOriginalWidth() : page.getOriginalHeight();
    int yOffset = (int) (targetHeight - (targetWidth * 0.75f)) / 2;

    // Collect the corner points
    float[] values = new float[8];
    for (int i = 0; i < 4; i++) {
      values[i * 2] = contourPoints.get(i * 2).x;
      values[i * 2 + 1] = contourPoints.get(i * 2).y;
    }

    // Transform matrix
    Matrix matrix = new Matrix();
    if (isLandscape) { matrix.postTranslate(0, -yOffset); }
    matrix.postScale(scale, scale, 0f, 0f);
    matrix.mapPoints(values);

    // Convert to integer values
    int[] scaledValues = new int[8];
    for (int i = 0; i < 8; i++) {
      float value = (i % 2 == 0) ? values[i] : values[i];
      scaledValues[i] = (int) value;
    }
    return scaledValues;
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    // Expects all eight slots, as set up by rotatePoints, because the loop below writes into slots
    // 1, 3, 5 and 7.
    if ((this.contourPoints != null) && !this.contourPoints.isEmpty()) {

      // Rectangle
      paint.setColor(getResources().getColor(R.color.scannerColorOutlines, getContext().getTheme()));

      // Midpoints
      for (int i = 0; i < 4; i++) {
        Point point = contourPoints.get(i * 2);
        Point nextPoint = contourPoints.get((i * 2 + 2) % 8);
        Point centerPoint = new Point(
          (point.x + nextPoint.x) / 2,
          (point.y + nextPoint.y) / 2
        );
        contourPoints.set(i * 2 + 1, centerPoint);
      }

      // Draw points
      for (int i = 0; i < this.contourPoints.size(); i++) {
        Point point = this.contourPoints.get(i);
        canvas.drawCircle(point.x, point.y, 16, this.paint);
      }

      // Draw lines between contour points
      for (int i = 0; i < this.contourPoints.size(); i++) {
        Point point1 = this.contourPoints.get(i);
        Point point2 = this.contourPoints.get((i + 1) % contourPoints.size());

        canvas.drawLine(point1.x, point1.y, point2.x, point2.y, this.paint);
      }
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int x = (int) event.getX();
    int y = (int) event.getY();
    Point point = new Point(x, y);

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // If a point is selected
        if (selectPoint(point)) {
          if (delegate != null) {
            if (this.selectedPointIndex % 2 == 0) { // Corner
              delegate.cropViewWillMovePoint(point, this.selectedPoint, this.selectedPointIndex);
            }
          }
        }
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        Rect rect = new Rect();
        this.getDrawingRect(rect);
        // Moves that leave the view's drawing rectangle are ignored, so points cannot be dragged
        // past its edges.
        if (rect.contains(x, y)) {
          // Move point
          if (movePoint(point) >= 0) { // movePoint(point) == 0 for edge midpoints and == 1 for corner points
            if (delegate != null) {
              if (selectedPoint != null) {
                if (selectedPointIndex % 2 == 0) { // Corner
                  delegate.cropViewIsMovingPoint(point, this.selectedPoint, this.selectedPointIndex);
                }
              }
            }
            invalidate();
          }
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        Rect rect = new Rect();
        this.getDrawingRect(rect);
        if (rect.contains(x, y)) {
          if (movePoint(point) >= 0) { // movePoint(point) == 0 for edge midpoints and == 1 for corner points
            if (delegate != null) {
              if (selectedPoint != null) {
                if (selectedPointIndex % 2 == 0) { // Corner
                  delegate.cropViewDidMovePoint(point, this.selectedPoint, this.selectedPointIndex);
                }
              }
            }
            invalidate();
          }
        }
        // The selection is cleared on every release, even one outside the view, so the next press
        // has to select again.
        deselect();
      }
    }
    return true; // Consumes the event
  }

  /**
   * Giving the new rotation angle, rotate the current crop points to their new position.
   */
  public void rotatePoints(
      @NonNull final XwDocumentPage page,
      int desiredRotation,
      int initialRotation,
      float canvasWidth,
      float canvasHeight) {
    int maxSide = Math.max(page.getOriginalWidth(), page.getOriginalHeight());
    rotatePointsOnCanvas(page,
      maxSide,
      maxSide,
      (int) canvasWidth, (int) canvasHeight,
      desiredRotation, initialRotation);
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Called only for corner points, with the raw touch position, the selected point object and its
   * even index.
   */
  public interface Delegate {
    void cropViewWillMovePoint(Point absolutePoint, Point relativePoint, int index);

    void cropViewIsMovingPoint(Point absolutePoint, Point relativePoint, int index);

    void cropViewDidMovePoint(Point absolutePoint, Point relativePoint, int index);
  }

}
