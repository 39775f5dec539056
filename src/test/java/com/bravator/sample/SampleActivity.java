/*
 * Shows how an app embeds the ad view: create it, make it the whole content view, attach a
 * listener that prints each of the five events, then call init with a slot and an account key.
 */
package com.bravator.sample;

import android.app.Activity;
import android.os.Bundle;

import com.bravator.sdk.WQAdEventListener;
import com.bravator.sdk.WQAdView;

/** An app's activity: puts a WQAdView on screen, prints each ad event and starts the ad view. */
public class SampleActivity extends Activity {
	WQAdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adView = new WQAdView(this);
		setContentView(adView);
		adView.setAdEventListener(new WQAdEventListener() {
			public void onWQAdReceived(WQAdView view) { System.out.println("listener: onWQAdReceived"); }
			public void onWQAdFailed(WQAdView view) { System.out.println("listener: onWQAdFailed"); }
			public void onWQAdClicked(WQAdView view) { System.out.println("listener: onWQAdClicked"); }
			public void onWQAdDismiss(WQAdView view) { System.out.println("listener: onWQAdDismiss"); }
			public void onWQAdCached(WQAdView view) { System.out.println("listener: onWQAdCached"); }
		});
		// init runs last, once the view is attached to the window's content and the listener is in
		// place.
		adView.init("sample-slot", "sample-key");
	}
}
