/*
 * Copies each load-progress value the web engine reports, 0 to 100, onto the progress bar of the
 * WQBrowser given at construction.
 */
package com.bravator.sdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class AdChromeClient extends WebChromeClient {
	private WQBrowser	browser;

	AdChromeClient(WQBrowser browser) {
		this.browser = browser;
	}

	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		browser.progressBar.setProgress(newProgress);
	}
}
