package com.bravator.sdk.cache;

import android.content.Context;

import com.bravator.sdk.AdWebView;

/**
 * HTTP bridge of the main web view.
 */
public class HttpController {
	private Context		context;
	private AdWebView	adWebView;

	/**
	 * This only stores the context and the web view it serves.
	 */
	public HttpController(Context context, AdWebView adWebView) {
		this.context = context;
		this.adWebView = adWebView;
	}
}
