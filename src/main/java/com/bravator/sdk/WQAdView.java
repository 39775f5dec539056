/*
 * Shows an ad inside a RelativeLayout. init checks four runtime permissions, stores the slot and
 * account key, and asks its AdViewManager to create the web views once and then load the ad page.
 * The close, show and notify methods do not act directly: each one only posts an empty message
 * with a fixed code to the AdMessageHandler bound to this view, so the work happens after the call
 * returns. isAdVisible and isWindowVisible report screen state by combining window focus or
 * visibility with the manager's on-screen and covered checks.
 */
package com.bravator.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravator.sdk.cache.AdCache;
import com.bravator.sdk.cache.view.AdViewManager;

public class WQAdView extends RelativeLayout {
	//预创建的webview副本列表
	AdWebView[] webViews = null;
	WQAdEventListener listener = null;
	private AdWebView.WebViewCallback webViewCallback = null;
	private String adSlot = null;
	private String acountKey = null;
	/**
	 * Every message code used by the methods below goes to this one handler, which is built with a
	 * reference to this view.
	 */
	private Handler handler = new AdMessageHandler(this);
	private View expandedView = null;
	
	AdViewManager adManager = new AdViewManager(this);

	public WQAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WQAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WQAdView(Context context) {
		super(context);
	}

	public void setAdEventListener(WQAdEventListener listener) {
		this.listener = listener;
	}
	
	public String getAdSlot() {
		return adSlot;
	}

	public String getAcountKey() {
		return acountKey;
	}

	public View getExpandedView() {
		return expandedView;
	}

	/**
	 * The permission chain stops at the first missing permission. If any is missing, the method
	 * logs and returns before storing the slot and key, so values from an earlier call are kept
	 * and nothing loads.
	 */
	public void init(String adSlot, String acountKey) {
		Context context=getContext();
		boolean isPermitted = true;
		if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
			isPermitted = false;
		}else if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
			isPermitted = false;
		}else if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
			isPermitted = false;
		}
		else if(PackageManager.PERMISSION_GRANTED !=context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			isPermitted = false;
		}
		
		if(!isPermitted){
			Log.e("AdSdk", "Please set the permissions READ_PHONE_STATE,ACCESS_WIFI_STATE,ACCESS_NETWORK_STATE,WRITE_EXTERNAL_STORAGE, or you are not able to get ads!!");
			return;
		}
		this.adSlot = adSlot;
		this.acountKey = acountKey;
		// Web views are created only once, so later init calls reuse the same array instead of
		// building new views.
		if (webViews == null) {
			webViews = adManager.createWebViews();
		}
		// With a null slot or key the web views still exist, but no page is requested.
		if (this.acountKey != null && this.adSlot != null) {
			adManager.loadAdPage();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// methods for communication between activity and handler
	// ///////////////////////////////////////////////////////////////////////////
	public boolean isAdReady() {
		// A fresh AdCache is built on each call and looked up by slot; before a successful init
		// the slot is still null.
		return new AdCache(getContext()).isAdCached(adSlot);
	}

	public void closeAdView() {
		// Asynchronous, like showAdView: the view is not closed when this returns.
		handler.sendEmptyMessage(1005);
	}

	public void showAdView() {
		handler.sendEmptyMessage(1006);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// States and Conditions of interests to AdMessageHandler
	// ///////////////////////////////////////////////////////////////////////////
	protected final boolean isAdVisible() {
		// All three must hold, so a view that is fully on screen but partly covered by another
		// view counts as not visible.
		return hasWindowFocus() && adManager.isFullyOnScreen(this) && !adManager.isCoveredByOtherViews(this);
	}

	protected final boolean isWindowVisible() {
		return getWindowVisibility() == VISIBLE && adManager.isFullyOnScreen(this);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// callback functions, posted to the handler
	// ///////////////////////////////////////////////////////////////////////////
	protected final void notifyAdLoaded() {
		handler.sendEmptyMessage(1002);
	}

	protected final void notifyAdFailed() {
		handler.sendEmptyMessage(1003);
	}

	protected final void notifyAdClicked() {
		handler.sendEmptyMessage(1004);
	}

	protected final void notifyAdCached() {
		handler.sendEmptyMessage(1007);
	}
	
	protected final void notifyAdExpanded() {
		handler.sendEmptyMessage(1009);
	}
	
	protected final void notifyAdClosed() {
		handler.sendEmptyMessage(1008);
	}
	
	protected final void notifyAdRefreshed() {
		handler.sendEmptyMessage(1010);
	}
	
	protected final void notifyAdDismissed() {
		handler.sendEmptyMessage(1011);
	}
}
