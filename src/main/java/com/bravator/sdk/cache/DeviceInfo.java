/*
 * Keeps the slot and account key given through setAdSlotAcountKey, and a location in lastLocation,
 * which a LocationUpdateListener built on this object receives. Construction asks once for a
 * network-provider fix.
 */
package com.bravator.sdk.cache;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bravator.sdk.AdWebView;

/**
 * Request-info bridge: the slot, the account key and the last known location for ad requests.
 */
public class DeviceInfo {
	Location			lastLocation	= null;
	private Context		context;
	private AdWebView	adWebView;
	private String		adSlot;
	private String		acountKey;

	public DeviceInfo(Context context, AdWebView adWebView) {
		this.context = context;
		this.adWebView = adWebView;
		registerLocationUpdates();
	}

	public void setAdSlotAcountKey(String adSlot, String acountKey) {
		this.adSlot = adSlot;
		this.acountKey = acountKey;
	}

	/**
	 * 请求一次网络定位，结果由LocationUpdateListener接收
	 */
	void registerLocationUpdates() {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// With a null Looper the fix arrives on the calling thread's looper. A missing
			// permission, provider or looper throws and is swallowed, so no location arrives.
			manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationUpdateListener(this), null);
		} catch (Exception e) {
		}
	}
}
