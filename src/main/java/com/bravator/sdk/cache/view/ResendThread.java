/*
 * Runs the manager's resendFailInfos off the calling thread and swallows any exception, so the
 * thread simply ends.
 */
package com.bravator.sdk.cache.view;

final class ResendThread extends Thread {

	private AdViewManager	manager;

	ResendThread(AdViewManager adViewManager) {
		manager = adViewManager;
	}

	@Override
	public final void run() {
		try {
			manager.resendController.resendFailInfos();
		} catch (Exception e) {
		}
	}
}
