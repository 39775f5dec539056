package com.bravator.sdk;

/**
 * Receives the ad view's events; apps implement it and hand it to
 * {@link WQAdView#setAdEventListener(WQAdEventListener)}.
 */
public interface WQAdEventListener {
	/**
	 * Calls reach the listener only after the main looper runs, in the order they were raised.
	 */
	void onWQAdReceived(WQAdView adView);

	void onWQAdFailed(WQAdView adView);

	void onWQAdClicked(WQAdView adView);

	void onWQAdDismiss(WQAdView adView);

	void onWQAdCached(WQAdView adView);
}
