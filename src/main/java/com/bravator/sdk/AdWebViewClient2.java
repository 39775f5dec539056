package com.bravator.sdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AdWebViewClient2 extends WebViewClient {
	private WQBrowser	browser;

	AdWebViewClient2(WQBrowser browser) {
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
