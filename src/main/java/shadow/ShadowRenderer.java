/*
 * Draws soft shadows onto a Canvas, with radial-gradient arcs for corners and linear-gradient
 * rectangles for edges. setShadowColor derives three alpha levels (start, middle, end) from one
 * colour, and both draw methods turn them into gradient stops. The static colour and position
 * arrays, along with the path, are scratch storage rewritten on every draw call, and the static
 * arrays are shared by all instances. Each draw saves the canvas, applies the caller's matrix,
 * draws and restores, and both methods change the caller's RectF.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

/**
 * A {@link ShadowRenderer} draws gradient shadows for corners and edges.
 */
public class ShadowRenderer {

  // Gradient stops for the corner shadow; the two inner stops are set for each corner.
  public static final float[] radialPositions = {0f, 0f, 0.5f, 1f};
  
  /**
   * Edge gradient stops evenly spaced from the outer edge to the inner edge.
   */
  public static final float[] linearPositions = {0f, 0.5f, 1f};

  public final Path path = new Path();
  public final Paint transparentPaint = new Paint();
  public final Paint shadowPaint = new Paint();

  public final Paint cornerPaint;
  public final Paint edgePaint;

  public int shadowStartColor;
  public int shadowMiddleColor;

  public int shadowEndColor;

  /**
   * Scratch colour arrays filled by drawCorner and drawEdge just before each gradient is built.
   */
  public static final int[] radialColors = new int[4];
  public static final int[] linearColors = new int[3];

  /**
   * Creates a new ShadowRenderer with black as the shadow color.
   */
  
  public ShadowRenderer() {
    this(Color.BLACK);
  }

  public ShadowRenderer(int shadowColor) {
    // Runs before the paints are configured; it only sets colour fields and shadowPaint's colour.
    setShadowColor(shadowColor);
    transparentPaint.setColor(Color.TRANSPARENT);
    cornerPaint = new Paint(Paint.DITHER_FLAG);
    cornerPaint.setStyle(Paint.Style.FILL);
    // The edge paint copies the corner paint's dither flag and fill style.
    edgePaint = new Paint(cornerPaint);
  }

  /**
   * Returns the paint that holds the shadow start color.
   */
  @NonNull
  public Paint getShadowPaint() {
    return shadowPaint;
  }

  public void drawCorner(
      @NonNull Canvas canvas,
      @NonNull Matrix matrix,
      @NonNull RectF bounds,
      int cornerRadius,
      float startAngle,
      float sweepAngle) {
    // A negative sweep draws an inner shadow, with the colour order reversed and no clipping or
    // enlarged bounds.
    boolean drawInsideShadow = sweepAngle < 0;
    if (drawInsideShadow) {
      radialColors[0] = Color.TRANSPARENT;
      radialColors[1] = shadowEndColor;
      radialColors[2] = shadowMiddleColor;
      radialColors[3] = shadowStartColor;
    } else {
      // Builds a wedge from the centre along the arc, which is later clipped out so the shape
      // under the corner stays uncovered.
      path.rewind();
      path.moveTo(bounds.centerX(), bounds.centerY());
      path.arcTo(bounds, startAngle, sweepAngle);
      path.close();
      // Grows the bounds by cornerRadius on every side, e.g. a width of 12 with radius 4 becomes
      // 20.
      bounds.inset(-cornerRadius, -cornerRadius);
      radialColors[0] = Color.TRANSPARENT;
      radialColors[1] = shadowStartColor;
      radialColors[2] = shadowMiddleColor;
      radialColors[3] = shadowEndColor;
    }
    float radius = bounds.width() / 2f;
    // A RadialGradient rejects a radius that is not positive, so empty bounds draw nothing.
    if (radius <= 0f) {
      return;
    }
    // Inner share of the radius that stays transparent, e.g. radius 10 and cornerRadius 4 give 0.6
    // with a middle stop at 0.8.
    float shadowLimit = 1f - cornerRadius / radius;
    float shadowMiddleLimit = shadowLimit + ((1f - shadowLimit) / 2f);
    radialPositions[1] = shadowLimit;
    radialPositions[2] = shadowMiddleLimit;
    RadialGradient shader =
        new RadialGradient(
            bounds.centerX(),
            bounds.centerY(),
            radius,
            radialColors,
            radialPositions,
            Shader.TileMode.CLAMP);
    cornerPaint.setShader(shader);
    canvas.save();
    canvas.concat(matrix);
    // Scales the y axis by the bounds' height-to-width ratio.
    canvas.scale(1f, bounds.height() / bounds.width());
    if (!drawInsideShadow) {
      canvas.clipPath(path, Region.Op.DIFFERENCE);
      canvas.drawPath(path, transparentPaint);
    }
    canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
    canvas.restore();
  }

  public void drawEdge(
      @NonNull Canvas canvas, @NonNull Matrix matrix, @NonNull RectF bounds, int cornerOffset) {
    // Together with the offset, this extends the rectangle upward by cornerOffset and leaves the
    // bottom unchanged, e.g. top 10, bottom 20, offset 4 becomes top 6, bottom 20.
    bounds.bottom += cornerOffset;
    bounds.offset(0, -cornerOffset);
    linearColors[0] = shadowEndColor;
    linearColors[1] = shadowMiddleColor;
    linearColors[2] = shadowStartColor;
    // A vertical gradient from fully transparent at the top to the start colour at the bottom.
    Shader shader =
        new LinearGradient(
            bounds.left,
            bounds.top,
            bounds.left,
            bounds.bottom,
            linearColors,
            linearPositions,
            Shader.TileMode.CLAMP);
    edgePaint.setShader(shader);
    canvas.save();
    canvas.concat(matrix);
    canvas.drawRect(bounds, edgePaint);
    canvas.restore();
  }

  public void setShadowColor(int color) {
    // The alphas work out to 68 (start), 20 (middle) and 0 (end) out of 255, after truncation to
    // int.
    shadowStartColor = ColorUtils.setAlphaComponent(color, (int) (255 * 0.267));
    shadowMiddleColor = ColorUtils.setAlphaComponent(color, (int) (255 * 0.08));
    shadowEndColor = ColorUtils.setAlphaComponent(color, 255 * 0);
    shadowPaint.setColor(shadowStartColor);
  }
}
