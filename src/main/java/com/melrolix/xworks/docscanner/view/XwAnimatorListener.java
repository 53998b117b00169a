/*
 * Hides the view passed to the constructor when an animation ends or is cancelled, so the view
 * ends up invisible either way; start and repeat events do nothing.
 */
package com.melrolix.xworks.docscanner.view;

import android.animation.Animator;
import android.view.View;

import androidx.annotation.NonNull;

public class XwAnimatorListener implements Animator.AnimatorListener {

  private final View view;

  public XwAnimatorListener(@NonNull final View view) {
    this.view = view;
  }

  @Override public void onAnimationStart(final Animator animation) { }
  @Override public void onAnimationRepeat(final Animator animation) { }

  @Override public void onAnimationEnd(final Animator animation) {
    view.setVisibility(View.INVISIBLE);
  }

  @Override public void onAnimationCancel(final Animator animation) {
    view.setVisibility(View.INVISIBLE);
  }
}
