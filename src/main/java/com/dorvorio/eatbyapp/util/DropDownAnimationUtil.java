/*
 * Animates a LinearLayout open and shut by changing its layout height on each frame. expand makes
 * the view visible, measures its natural height and grows it from 0 to that height. collapse
 * shrinks it from its current height to 0 and, through the end listener it registers, hides it
 * with GONE when done.
 */
package com.dorvorio.eatbyapp.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DropDownAnimationUtil implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

	private ValueAnimator animator;
	private LinearLayout layout;

	public DropDownAnimationUtil(LinearLayout layout) {
		this.layout = layout;
	}

	public void expand() {
		layout.setVisibility(View.VISIBLE);
		// Unspecified specs let the layout report the full height of its content.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		layout.measure(widthSpec, heightSpec);
		animator = ValueAnimator.ofInt(0, layout.getMeasuredHeight());
		animator.addUpdateListener(this);
		animator.start();
	}

	public void collapse() {
		int finalHeight = layout.getHeight();
		animator = ValueAnimator.ofInt(finalHeight, 0);
		animator.addUpdateListener(this);
		// Only collapse adds the end listener, so after expand the view stays visible at its
		// measured height.
		animator.addListener(this);
		animator.start();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		int value = (Integer) animation.getAnimatedValue();
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		// Written back through setLayoutParams so that each frame triggers a new layout pass.
		layoutParams.height = value;
		layout.setLayoutParams(layoutParams);
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// Do nothing
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		layout.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// Do nothing
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// Do nothing
	}

}
