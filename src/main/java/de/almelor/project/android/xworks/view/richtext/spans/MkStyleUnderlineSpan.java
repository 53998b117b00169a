/*
 * A final UnderlineSpan that adds nothing and keeps the implicit public constructor.
 */
package de.almelor.project.android.xworks.view.richtext.spans;

import android.text.style.UnderlineSpan;

public final class MkStyleUnderlineSpan extends UnderlineSpan {




}
