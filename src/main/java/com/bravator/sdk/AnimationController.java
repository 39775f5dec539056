package com.bravator.sdk;

/**
 * Animation bridge of the ad's web views.
 */
public class AnimationController {
	// 可见性判断允许偏差的像素
	private int	coverAreaLimit	= 0;

	public AnimationController(AdWebView[] webViews, WQAdView adView) {
	}

	/**
	 * Always 0, since nothing in this class assigns coverAreaLimit.
	 */
	public int getCoverAreaLimit() {
		return coverAreaLimit;
	}
}
