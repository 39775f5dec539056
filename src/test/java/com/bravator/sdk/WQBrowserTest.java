/*
 * Checks WQBrowser, an activity opened with url and closeable extras, under Robolectric. The first
 * test loads a URL, confirms the overlay stays visible while progress is reported and disappears
 * when the page finishes, and checks that an unparseable URL loads a default portal page instead.
 * The second covers the overlay's close frame, the page's close button, and the back key, which
 * steps back through history while it can and otherwise finishes.
 */
package com.bravator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WQBrowserTest {
	/**
	 * Runs the activity through its full setup lifecycle, so its web view has already been asked
	 * to load the page when this returns.
	 */
	static WQBrowser open(String url, boolean closeable) {
		Intent intent = new Intent().putExtra("url", url).putExtra("closeable", closeable);
		return Robolectric.buildActivity(WQBrowser.class, intent).setup().get();
	}

	/**
	 * The activity's root layout is the first child of the content frame; tests index into it,
	 * with child 0 as the web view and child 1 as the page close frame.
	 */
	static ViewGroup root(WQBrowser browser) {
		return (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void pageLoadsUnderAnOverlayThatFollowsTheLoad() {
		WQBrowser browser = open("http://ad.example/landing", true);
		WebView web = (WebView) root(browser).getChildAt(0);
		assertEquals("http://ad.example/landing", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, browser.overlayLayout.getVisibility());
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://ad.example/landing", null);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, browser.progressBar.getProgress());
		assertEquals(View.VISIBLE, browser.overlayLayout.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://ad.example/landing");
		assertEquals(View.GONE, browser.overlayLayout.getVisibility());

		web = (WebView) root(open("not a url", true)).getChildAt(0);
		assertEquals("http://www.adportal.example", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void closeButtonsFinishAndBackWalksHistoryFirst() {
		WQBrowser browser = open("http://ad.example/landing", false);
		// the overlay's close frame: a click on it clicks its button
		((ViewGroup) browser.overlayLayout).getChildAt(1).performClick();
		assertTrue(browser.isFinishing());

		browser = open("http://ad.example/landing", true);
		ViewGroup pageClose = (ViewGroup) root(browser).getChildAt(1);
		pageClose.getChildAt(1).performClick();
		assertTrue(browser.isFinishing());

		browser = open("http://ad.example/landing", true);
		WebView web = (WebView) root(browser).getChildAt(0);
		shadowOf(web).setCanGoBack(true);
		// onKeyDown returns true when it consumes back by going back in history, so the activity
		// must not finish.
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(browser.isFinishing());
		shadowOf(web).setCanGoBack(false);
		// Sent as a down then up pair, as a real key press arrives; with no history the browser
		// finishes and goBack is not called again.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(browser.isFinishing());
	}
}
