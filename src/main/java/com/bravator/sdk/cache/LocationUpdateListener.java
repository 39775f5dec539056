/*
 * Receives location callbacks for a DeviceInfo. Each new fix is stored in its lastLocation field,
 * and then registerLocationUpdates is called on it again. Provider and status changes are ignored.
 */
package com.bravator.sdk.cache;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener {

	private DeviceInfo	deviceInfo;

	LocationUpdateListener(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public final void onLocationChanged(Location loc) {
		deviceInfo.lastLocation = loc;
		deviceInfo.registerLocationUpdates();
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
