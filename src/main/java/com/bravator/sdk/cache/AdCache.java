/*
 * Answers the client page's lookups from the app-private WQKeyValue preferences, opened once per
 * instance; the second constructor only delegates to the first.
 */
package com.bravator.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravator.sdk.AdWebView;

/**
 * Key-value bridge: what the client page keeps, stored in the app's SharedPreferences.
 */
public class AdCache {
	static final String			PREFS_NAME	= "WQKeyValue";
	private SharedPreferences	prefs;

	public AdCache(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public AdCache(AdWebView adWebView, Context context) {
		this(context);
	}

	/**
	 * 下一个客户端页面地址，没有时为空串
	 */
	public String getNextClientHtmlUrl() {
		return prefs.getString("nextClientHtmlUrl", "");
	}

	/**
	 * 下一个客户端页面的过期时间（yyyy-MM-dd HH:mm:ss），没有时为空串
	 */
	public String getNextClientHtmlExpireTime() {
		return prefs.getString("nextClientHtmlExpireTime", "");
	}

	public boolean isAdCached(String adSlot) {
		// Any non-empty value stored under the slot's key counts as cached; a missing key and an
		// empty value both give false.
		return !prefs.getString(adSlot, "").equals("");
	}
}
