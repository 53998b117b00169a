/*
 * Chooses between two objects: when n7.b_2.a yields BULLET from props it builds p7.b_2 with the
 * n7.b_2.b value, and otherwise p7.h with a numbered label.
 */
package app.markdown.spans;

import androidx.annotation.NonNull;

import m7.p_2;
import m7.r_2;

public class ListItemSpanFactory implements r_2 {

	@Override
	public Object a(@NonNull m7.f_2 configuration, @NonNull p_2 props) {
		final Object span;
		if (n7.b_2.a_2.BULLET == n7.b_2.a.c(props)) {
			span = new p7.b_2(configuration.d(), n7.b_2.b.c(props));
		} else {
			// ordered items show their number followed by a non-breaking space
			final String orderingString = n7.b_2.c.c(props) + ".\u00a0";
			// For an item number of 3, the label passed here is "3." followed by U+00A0.
			span = new p7.h(configuration.d(), orderingString);
		}
		return span;
	}
}
