/*
 * Turns raw touch events into scroll, fling and pinch-scale callbacks on a GestureListener.
 * onTouchEvent passes each event to a ScaleGestureDetector first and then to handleTouch.
 * handleTouch follows one active pointer, waits until movement passes the touch slop before
 * scrolling, and reports a fling on release when the tracked velocity is high enough.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class TouchGestureHandler
{
    public final ScaleGestureDetector scaleDetector;

    public GestureListener listener;

    public VelocityTracker velocityTracker;
    public float lastX;
    public float lastY;
    public boolean isDragging;
    /**
     * Id of the pointer whose movement is followed. It is INVALID_POINTER_ID after an up or
     * cancel.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Index of the active pointer within the current event, recomputed at the end of every
     * handleTouch call.
     */
    public int activePointerIndex = 0;
    public final float minFlingVelocity;
    public final float touchSlop;

    public TouchGestureHandler(Context context,
                               GestureListener listener)
    {
        ViewConfiguration config = ViewConfiguration.get(context);

        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        touchSlop = config.getScaledTouchSlop();

        this.listener = listener;

        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float scaleFactor = detector.getScaleFactor();

                // Only finite factors reach the listener. Returning false lets the detector keep
                // accumulating movement until a usable factor arrives.
                if (!Float.isNaN(scaleFactor) && !Float.isInfinite(scaleFactor))
                {
                    TouchGestureHandler.this.listener.onScale(scaleFactor,
                                                              detector.getFocusX(),
                                                              detector.getFocusY());

                    return true;
                }

                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
            }
        };

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    /**
     * Reads the active pointer's x. If the stored index does not fit this event and getX throws,
     * the first pointer's x is used instead.
     */
    public final float getActiveX(MotionEvent event)
    {
        try
        {
            return event.getX(activePointerIndex);
        }
        catch (Exception e)
        {
            return event.getX();
        }
    }

    public final float getActiveY(MotionEvent event)
    {
        try
        {
            return event.getY(activePointerIndex);
        }
        catch (Exception e)
        {
            return event.getY();
        }
    }

    public boolean isDragging()
    {
        return isDragging;
    }

    public boolean isScaling()
    {
        return scaleDetector.isInProgress();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            scaleDetector.onTouchEvent(event);

            return handleTouch(event);
        }
        catch (IllegalArgumentException exception)
        {
            // An IllegalArgumentException from the detector or from handleTouch is swallowed, and
            // the event still counts as consumed.
            return true;
        }
    }

    public final boolean handleTouch(MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                activePointerId = event.getPointerId(0);

                // A fresh tracker is obtained for each gesture; up and cancel recycle it.
                velocityTracker = VelocityTracker.obtain();

                if (velocityTracker != null)
                {
                    velocityTracker.addMovement(event);
                }

                lastX = getActiveX(event);
                lastY = getActiveY(event);
                isDragging = false;

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                final float x = getActiveX(event);
                final float y = getActiveY(event);
                final float dx = x - lastX;
                final float dy = y - lastY;

                if (!isDragging)
                {
                    // lastX and lastY move only while dragging, so until then deltas are measured
                    // from the down point. With a slop of 8, a move of 3 and 4 gives 5 and is
                    // ignored. A move of 6 and 8 gives 10, starts the drag and scrolls by 6 and 8.
                    isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                if (isDragging)
                {
                    listener.onScroll(dx,
                                      dy);

                    lastX = x;
                    lastY = y;

                    if (velocityTracker != null)
                    {
                        velocityTracker.addMovement(event);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == activePointerId)
                {
                    // When the active pointer lifts, another pointer takes over: index 1 if index
                    // 0 lifted, otherwise index 0. lastX and lastY move to it so the next move
                    // produces no jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

                    activePointerId = event.getPointerId(newPointerIndex);
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            {
                activePointerId = MotionEvent.INVALID_POINTER_ID;

                if (isDragging && velocityTracker != null)
                {
                    lastX = getActiveX(event);
                    lastY = getActiveY(event);

                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000); // velocity in pixels per second

                    final float vX = velocityTracker.getXVelocity();
                    final float vY = velocityTracker.getYVelocity();

                    if (Math.max(Math.abs(vX),
                                 Math.abs(vY)) >= minFlingVelocity)
                    {
                        // Velocities are passed negated. With vX of -300, vY of 1200 and a minimum
                        // of 150, the larger magnitude 1200 passes, and the listener receives 300
                        // and -1200.
                        listener.onFling(lastX, lastY, -vX, -vY);
                    }
                }
            }

            // ACTION_UP has no break, so it falls through to this case and the tracker is also
            // recycled when a gesture ends with an up.
            case MotionEvent.ACTION_CANCEL:
            {
                activePointerId = MotionEvent.INVALID_POINTER_ID;

                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
            }
        }

        // With no active pointer, the index of pointer id 0 is used. A result of -1 is handled by
        // the fallbacks in getActiveX and getActiveY.
        activePointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);

        return true;
    }
}
