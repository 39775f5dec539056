package com.bravator.sdk;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WQAdViewTest.LoadLog.class)
public class WQAdViewTest {
	static final String CLIENT = "https://sdk.ads.example:9000/android/client.html";
	static final String BACKUP = "https://sdk2.ads.example:9000/android/client.html";
	static final String[] PERMISSIONS = { READ_PHONE_STATE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, WRITE_EXTERNAL_STORAGE };

	/** Keeps every URL a web view is asked to load, scripts included. */
	@Implements(WebView.class)
	public static class LoadLog extends ShadowWebView {
		final List<String> urls = new ArrayList<String>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}
	}

	static List<String> loads(WebView view) {
		return ((LoadLog) Shadow.extract(view)).urls;
	}

	static String last(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	final List<String> events = new ArrayList<String>();
	Activity activity;
	WQAdView adView;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new WQAdView(activity);
		adView.setAdEventListener(new WQAdEventListener() {
			public void onWQAdReceived(WQAdView v) { events.add("received"); }
			public void onWQAdFailed(WQAdView v) { events.add("failed"); }
			public void onWQAdClicked(WQAdView v) { events.add("clicked"); }
			public void onWQAdDismiss(WQAdView v) { events.add("dismiss"); }
			public void onWQAdCached(WQAdView v) { events.add("cached"); }
		});
		activity.setContentView(adView);
	}

	void start() {
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		adView.init("slot", "key");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initMakesViewsAndBridgesAndLoadsClientPage() {
		start();
		assertEquals(3, adView.getChildCount());
		assertEquals(View.GONE, adView.webViews[0].getVisibility());
		assertEquals(View.GONE, adView.webViews[1].getVisibility());
		assertEquals(View.INVISIBLE, adView.webViews[2].getVisibility());
		assertEquals(1, adView.webViews[2].getLayoutParams().width);
		for (String bridge : new String[] { "WQRequestInfoControllerBridge", "WQResendInfoControllerBridge", "WQKeyValueControllerBridge",
				"WQAnimationControllerBridge", "WQSDCardControllerBridge", "WQHttpControllerBridge" }) {
			assertNotNull(bridge, shadowOf(adView.webViews[2]).getJavascriptInterface(bridge));
		}
		for (int i = 0; i < 2; i++) {
			for (String bridge : new String[] { "WQAnimationControllerBridge", "WQSDCardControllerBridge", "WQRequestInfoControllerBridge" }) {
				assertNotNull(bridge, shadowOf(adView.webViews[i]).getJavascriptInterface(bridge));
			}
		}
		assertEquals(CLIENT, last(adView.webViews[2]));
	}

	@Test
	public void initWithoutPermissionMakesNothingAndWithoutSlotLoadsNothing() {
		shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE);
		adView.init("slot", "key");
		assertNull(adView.webViews);
		assertEquals(0, adView.getChildCount());
		assertEquals("AdSdk", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).tag);

		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		adView.init(null, "key");
		assertEquals(3, adView.getChildCount());
		assertNull(last(adView.webViews[2]));
	}

	@Test
	public void storedNextClientPageIsLoadedUntilItExpires() {
		activity.getSharedPreferences("WQKeyValue", Context.MODE_PRIVATE).edit()
				.putString("nextClientHtmlUrl", "http://next.ads.example/client.html")
				.putString("nextClientHtmlExpireTime", "2999-01-01 00:00:00").commit();
		start();
		assertEquals("http://next.ads.example/client.html", last(adView.webViews[2]));

		activity.getSharedPreferences("WQKeyValue", Context.MODE_PRIVATE).edit()
				.putString("nextClientHtmlExpireTime", "2000-01-01 00:00:00").commit();
		adView.init("slot", "key");
		assertEquals(BACKUP, last(adView.webViews[2]));
	}

	@Test
	public void failingClientPageFallsBackThenFails() {
		start();
		AdWebView main = adView.webViews[2];
		client(main).onReceivedError(main, -2, "lookup", CLIENT);
		assertEquals(BACKUP, last(main));
		idle();
		assertTrue(events.isEmpty());
		client(main).onReceivedError(main, -2, "lookup", BACKUP);
		idle();
		assertEquals(Arrays.asList("failed"), events);
	}

	@Test
	public void displayPageReportsItsLoadToTheMainPage() {
		start();
		AdWebView main = adView.webViews[2];
		AdWebView display = adView.webViews[0];
		display.callbackName = "loaded";
		// the main page is not ready yet: the result waits for it
		client(display).onPageFinished(display, "http://ad.example/a.html");
		assertEquals(Arrays.asList(CLIENT, "javascript:init({},{})"), loads(main));
		main.pageInfo = "{slot:1}";
		client(main).onPageFinished(main, CLIENT);
		assertEquals(Arrays.asList(CLIENT, "javascript:init({},{})", "javascript:loaded(true,{url:\"http://ad.example/a.html\"})",
				"javascript:init({slot:1},{})"), loads(main));
		assertNull(display.callbackName);

		AdWebView other = adView.webViews[1];
		other.setVisibility(View.VISIBLE);
		other.callbackName = "shown";
		client(other).onReceivedError(other, -6, "refused \"x\"", "http://ad.example/b.html");
		assertEquals(View.GONE, other.getVisibility());
		assertEquals("javascript:shown(false,{errorCode:\"-6\",url:\"http://ad.example/b.html\",description:\"refused \\u0022x\\u0022\"})",
				last(main));
	}

	@Test
	public void showAndCloseTellTheMainPage() {
		start();
		AdWebView main = adView.webViews[2];
		adView.setVisibility(View.GONE);
		adView.showAdView();
		idle();
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals(CLIENT, last(main));
		client(main).onPageFinished(main, CLIENT);
		assertEquals(Arrays.asList(CLIENT, "javascript:notifyVisibility(true)", "javascript:init({},{})"), loads(main));
		// a kept script runs once
		client(main).onPageFinished(main, CLIENT);
		assertEquals(4, loads(main).size());

		adView.closeAdView();
		idle();
		assertEquals(View.GONE, adView.getVisibility());
		assertTrue(shadowOf(adView.webViews[0]).wasClearViewCalled());
		assertTrue(shadowOf(adView.webViews[1]).wasClearViewCalled());
		assertEquals("javascript:notifyVisibility(false)", last(main));
		assertEquals(Arrays.asList("dismiss"), events);
	}

	@Test
	public void eventsReachTheListenerInOrderOnTheLooper() {
		start();
		adView.notifyAdLoaded();
		adView.notifyAdFailed();
		adView.notifyAdClicked();
		adView.notifyAdCached();
		adView.notifyAdExpanded();
		assertTrue(events.isEmpty());
		idle();
		assertEquals(Arrays.asList("received", "failed", "clicked", "cached"), events);
	}

	@Test
	public void linksInAdPagesOpenTheirApps() {
		start();
		AdWebView view = adView.webViews[0];
		assertTrue(client(view).shouldOverrideUrlLoading(view, "tel:123"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:123", intent.getDataString());

		client(view).shouldOverrideUrlLoading(view, "mailto:a@ad.example");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		client(view).shouldOverrideUrlLoading(view, "smsto:123?body=hi%20there");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:123", intent.getDataString());
		assertEquals("hi there", intent.getStringExtra("sms_body"));

		client(view).shouldOverrideUrlLoading(view, "http://ad.example/game.apk");
		assertNull(shadowOf(activity).getNextStartedActivity());
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("game.apk"));

		client(view).shouldOverrideUrlLoading(view, "http://ad.example/page");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://ad.example/page", intent.getDataString());
	}

	@Test
	public void adIsReadyOnlyWithACachedAdForItsSlot() {
		assertFalse(adView.isAdReady());
		activity.getSharedPreferences("WQKeyValue", Context.MODE_PRIVATE).edit().putString("slot", "<ad/>").commit();
		assertFalse(adView.isAdReady());
		start();
		assertTrue(adView.isAdReady());
		adView.init("other", "key");
		assertFalse(adView.isAdReady());
	}

	@Test
	public void visibilityFollowsScreenWindowAndCover() {
		start();
		// the host's window manager shows the window and gives it focus
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		idle();
		assertTrue(adView.isWindowVisible());
		assertTrue(adView.isAdVisible());

		FrameLayout content = activity.findViewById(android.R.id.content);
		content.addView(new View(activity));
		idle();
		assertTrue(adView.isWindowVisible());
		assertFalse(adView.isAdVisible());

		adView.setVisibility(View.GONE);
		assertFalse(adView.isWindowVisible());
	}
}
