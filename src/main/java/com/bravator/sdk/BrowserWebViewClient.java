/*
 * Keeps the browser's loading overlay in step with the page: the web engine's start callback shows
 * it, and the finish callback hides it and removes it from layout.
 */
package com.bravator.sdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BrowserWebViewClient extends WebViewClient {
	private WQBrowser	browser;

	BrowserWebViewClient(WQBrowser browser) {
		this.browser = browser;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		browser.overlayLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		browser.overlayLayout.setVisibility(View.GONE);
	}
}
