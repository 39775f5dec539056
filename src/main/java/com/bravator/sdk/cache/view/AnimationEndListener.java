/*
 * Sets the given view to GONE when its animation ends, so it stops taking layout space and
 * touches; start and repeat events do nothing.
 */
package com.bravator.sdk.cache.view;

import android.view.View;
import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {

	private final View	view;

	AnimationEndListener(View strip) {
		view = strip;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
