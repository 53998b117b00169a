/*
 * Subclasses CollapsingToolbarLayout only to supply the two-argument constructor that layout
 * inflation uses, adding no behavior of its own.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public class XwParallaxScrollLayout extends CollapsingToolbarLayout {

    public XwParallaxScrollLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

    }
}
