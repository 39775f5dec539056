/*
 * A view made without mainView is its own controller, while one made with it gets a jsCallback
 * that hands scripts to mainView.runScript. Scripts run at once only after setPageReady(true);
 * until then they wait in pageScripts, and injectPageScripts flushes them in arrival order.
 */
package com.bravator.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import com.bravator.sdk.cache.view.AdChromeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view of the ad: the main view runs the client page, a display view shows an ad and
 * reports to the main view's page through jsCallback.
 */
public class AdWebView extends WebView {
	public interface WebViewCallback {
		void invoke(String script);
	}

	WebViewCallback	jsCallback		= null;
	// 需要本视图载入结果的页面函数名
	String			callbackName	= null;
	AdWebView		controller;
	String			pageInfo		= "{}";
	String			settings		= "{}";
	private Handler	overrideHandler	= null;
	private boolean	pageReady		= false;
	// 页面就绪前保留的脚本
	private final List<String>	pageScripts	= new ArrayList<String>();

	public AdWebView(Context context) {
		this(context, null);
	}

	public AdWebView(Context context, final AdWebView mainView) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new AdWebViewClient(this));
		setWebChromeClient(new AdChromeClient());
		if (mainView == null) {
			controller = this;
		} else {
			controller = mainView;
			jsCallback = new WebViewCallback() {
				@Override
				public void invoke(String script) {
					mainView.runScript(script);
				}
			};
		}
	}

	/**
	 * 页面就绪时立即执行脚本，否则保留到页面载入完成
	 */
	void runScript(String script) {
		if (pageReady) {
			loadUrl("javascript:" + script);
		} else {
			pageScripts.add(script);
		}
	}

	void setPageReady(boolean ready) {
		pageReady = ready;
	}

	/**
	 * Flushes the queue of the view passed in, not this one's, then empties it so each kept script
	 * is sent only once.
	 */
	void injectPageScripts(AdWebView view, String url) {
		for (String script : view.pageScripts) {
			view.loadUrl("javascript:" + script);
		}
		view.pageScripts.clear();
	}

	void notifyVisibility(boolean visible) {
		// Going through runScript means a visibility change made before the page is ready is kept
		// and delivered on the next flush.
		runScript("notifyVisibility(" + visible + ")");
	}

	void init(String pageInfo, String settings) {
		// Both arguments are spliced in raw, so each must already be a JavaScript expression such
		// as the default "{}". Unlike runScript, this sends at once, ready or not.
		loadUrl("javascript:init(" + pageInfo + "," + settings + ")");
	}

	public Handler getOverrideHandler() {
		return overrideHandler;
	}

	boolean handleUrl(Uri uri) {
		return overrideHandler.sendMessage(overrideHandler.obtainMessage(0, uri));
	}
}
