package shadow;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/** An interface for providers of custom shadow functionality to components. */
public interface ShadowViewDelegate {
  /**
   * Lets a component hand its shadow background and padding to the host.
   */
  boolean isCompatPaddingEnabled();
  void setBackgroundDrawable(@Nullable Drawable background);
  void setShadowPadding(int left, int top, int right, int bottom);
}
