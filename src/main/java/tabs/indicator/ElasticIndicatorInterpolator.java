/*
 * Animates a tab indicator between two tabs so that it stretches and then shrinks. The edge on the
 * side of travel follows a sine ease-out and moves ahead, while the trailing edge follows a cosine
 * ease-in and lags. Both edges start at the first tab at position 0 and reach the second tab at 1.
 * Only the left and right bounds change; the top and bottom stay the same.
 */
package tabs.indicator;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.a_2;

import animation.LerpUtils;

public class ElasticIndicatorInterpolator extends a_2 {

	/**
	 * Goes from 0 to 1 slowly at first. At 0.5 it gives 1 - cos(pi/4), about 0.29.
	 */
	public static float easeIn(float t) {
		return (float) (1 - Math.cos(t * Math.PI / 2));
	}

	/**
	 * Goes from 0 to 1 quickly at first. At 0.5 it gives sin(pi/4), about 0.71.
	 */
	public static float easeOut(float t) {
		return (float) Math.sin(t * Math.PI / 2);
	}

	@Override
	public void d(TabLayout tabLayout, View startTitle,
			View endTitle, float position, Drawable indicator) {
		RectF startIndicator =
				a_2.a(tabLayout, startTitle);
		RectF endIndicator =
				a_2.a(tabLayout, endTitle);
		float start;
		float end;

		// When moving right, the right edge gets the fast ease-out and leads. When moving left,
		// the left edge gets it instead, so the indicator always stretches toward the target tab.
		if (startIndicator.left < endIndicator.left) {
			start = easeIn(position);
			end = easeOut(position);
		}
		else {
			start = easeOut(position);
			end = easeIn(position);
		}

		int left = LerpUtils.lerp(
				(int) startIndicator.left, (int) endIndicator.left, start);
		int top = indicator.getBounds().top;
		int right = LerpUtils.lerp(
				(int) startIndicator.right, (int) endIndicator.right, end);
		int bottom = indicator.getBounds().bottom;
		indicator.setBounds(left, top, right, bottom);
	}
}
