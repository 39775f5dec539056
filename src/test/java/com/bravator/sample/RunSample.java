/*
 * Drives SampleActivity end to end in Robolectric and prints what each step asked for instead of
 * asserting. It grants permissions, builds the activity and reads the page the main web view
 * requested. It then reports host-lookup errors through that view's client twice, to move from the
 * default client page to the backup and past it. Finally it opens WQBrowser on an offer URL.
 */
package com.bravator.sample;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravator.sdk.WQBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the sample app under Robolectric, playing the user and the web engine. */
@RunWith(RobolectricTestRunner.class)
public class RunSample {
	@Test
	public void run() {
		// the user grants the four permissions
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE,
				WRITE_EXTERNAL_STORAGE);
		SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
		// Child index 2 is read as the main web view; the cast fails if that child is not a
		// WebView.
		WebView main = (WebView) activity.adView.getChildAt(2);
		String clientPage = shadowOf(main).getLastLoadedUrl();
		System.out.println("main web view asked for: " + clientPage);

		// the web engine: the default client page fails, then the backup one
		WebViewClient engine = shadowOf(main).getWebViewClient();
		// A lookup error for the page just requested makes the client move on, so the last loaded
		// URL now names the backup page.
		engine.onReceivedError(main, WebViewClient.ERROR_HOST_LOOKUP, "host not found", clientPage);
		String backupPage = shadowOf(main).getLastLoadedUrl();
		System.out.println("main web view asked for: " + backupPage);
		engine.onReceivedError(main, WebViewClient.ERROR_HOST_LOOKUP, "host not found", backupPage);
		// Draining the main looper delivers what the second failure posted, such as the listener's
		// failed event, which SampleActivity prints.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = new Intent(activity, WQBrowser.class).putExtra("url", "http://www.example.com/offer");
		WQBrowser browser = Robolectric.buildActivity(WQBrowser.class, intent).setup().get();
		// The browser's own root layout is the first child of the content frame, and its child 0
		// is read as the web view.
		ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("WQBrowser loaded: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
	}
}
