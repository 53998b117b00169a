/*
 * Returns a new p7.e_2 on each call, using neither the configuration nor the props.
 */
package app.markdown.spans;

import androidx.annotation.NonNull;

import m7.p_2;
import m7.r_2;

public class StrongSpanFactory implements r_2 {
	@Override
	public Object a(@NonNull m7.f_2 configuration, @NonNull p_2 props) {
		return new p7.e_2();
	}
}
