/*
 * Builds a new LinkSpan on each call from configuration.d(), the link that n7.b_2.e takes from
 * props, and configuration.a().
 */
package app.markdown.spans;

import androidx.annotation.NonNull;

import io.noties.markwon.core.spans.LinkSpan;

import m7.p_2;
import m7.r_2;

public class LinkSpanFactory implements r_2 {

	@NonNull
	@Override
	public Object a(@NonNull m7.f_2 configuration, @NonNull p_2 props) {
		return new LinkSpan(
				configuration.d(),
				n7.b_2.e.c(props),
				configuration.a()
		);
	}
}
