/*
 * Receives scale, fling and scroll events from TouchGestureHandler, with focus points, negated
 * release velocities and movement deltas.
 */
package app.gesture;

public interface GestureListener
{
    void onScale(float scaleFactor,
                 float focusX,
                 float focusY);

    void onFling(float lastX,
                 float lastY,
                 float velocityX,
                 float velocityY);

    void onScroll(float diffX,
                  float diffY);
}
