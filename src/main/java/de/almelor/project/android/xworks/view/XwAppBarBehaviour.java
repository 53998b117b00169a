/*
 * Lets an AppBarLayout react to nested scrolling only while scrollingEnabled is true.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class XwAppBarBehaviour extends AppBarLayout.Behavior {

	/**
	 * False by default, so nested scrolls are refused until a caller sets it.
	 */
	public boolean scrollingEnabled;


	public XwAppBarBehaviour() {
	}

	public XwAppBarBehaviour(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes) {
		// Refusing the start here means the app bar receives none of the events of that nested
		// scroll sequence.
		return this.scrollingEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
	}

}
