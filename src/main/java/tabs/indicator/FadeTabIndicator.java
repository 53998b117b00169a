/*
 * Fades the tab indicator out and back in, instead of sliding it. Up to position 0.5 the indicator
 * covers the start tab and fades out. From 0.5 on it jumps to the end tab and fades back in, so
 * the jump happens while it is invisible.
 */
package tabs.indicator;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.a_2;

import animation.LerpUtils;

public class FadeTabIndicator extends a_2 {

	@Override
	public void d(TabLayout tabLayout, View startTitle,
			View endTitle, float position, Drawable indicator) {
		// The switch happens at exactly 0.5: position 0.5 already uses the end tab.
		View title = position < 0.5f ? startTitle : endTitle;
		RectF indicatorRect = a_2.a(tabLayout, title);

		// Should be: 1 -> 0 -> 1
		float alpha = position < 0.5f ? LerpUtils.lerp(1, 0, 0, 0.5f, position) :
				LerpUtils.lerp(0, 1, 0.5f, 1, position);

		int left = (int) indicatorRect.left;
		int top = indicator.getBounds().top;
		int right = (int) indicatorRect.right;
		int bottom = indicator.getBounds().bottom;
		indicator.setBounds(left, top, right, bottom);

		// The cast truncates. For example, an alpha of 0.5 becomes 127, not 128.
		indicator.setAlpha((int) (255 * alpha));
	}
}
