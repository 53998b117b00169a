package app.modules;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** Shake-Detector. Listens to the sensor readings and invokes a registered listener. */
public class ShakeDetector implements SensorEventListener {
  /** Shake listener to receive the shake events. */
  public interface ShakeListener {
    void onShake(int count);
  }

  /** Time-span in milliseconds to recognize a shake event. */
  private static final float SHAKE_TIME_SPAN = 3000.0f;
  /** Threshold for the acceleration to recognize a shake event. */
  private static final float SHAKE_THRESHOLD = 2.5f;
  /** Interval to check a shaking event. */
  private static final float SHAKE_CHECK_INTERVAL = 500.0f;
  /** Earth-Leveration-Factor for the g-tuples. */
  private static final float EARTH_LEVERATION = 9.80665f;

  /** Time of the last shake motion. */
  public long lastShakeTime = 0;
  /** Number of recorded shake motions. */
  public int shakeCount = 0;
  /** Listener called upon recognized shake motion. */
  public ShakeListener listener = null;

  /**
   * Sets (replaces) a new shake listener.
   *
   * @param listener New shake listener. May be <code>null</code>.
   */
  public void setListener(ShakeListener listener) {
    this.listener = listener;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Not used.
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (this.listener == null) return;

    // Readings are in m/s²; dividing by standard gravity turns them into g, so a device at rest
    // reads about 1.0.
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];

    x /= EARTH_LEVERATION;
    y /= EARTH_LEVERATION;
    z /= EARTH_LEVERATION;

    // Calc acceleration.
    float acceleration = (float) Math.sqrt(x * x + y * y + z * z);

    // Detect shake motion.
    if (acceleration > SHAKE_THRESHOLD) {
      long now = System.currentTimeMillis();

      // Readings within 500 ms of the last counted shake are ignored, so one motion counts once.
      if (lastShakeTime + (long) SHAKE_CHECK_INTERVAL > now) return; // At least one moment between 2 shakes!

      // A gap over 3000 ms starts a new series, so the count passed to the listener restarts at 1.
      if (lastShakeTime + (long) SHAKE_TIME_SPAN < now) shakeCount = 0;

      lastShakeTime = now;
      shakeCount++;

      this.listener.onShake(shakeCount);
    }
  }
}
