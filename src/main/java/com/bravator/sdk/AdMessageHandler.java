/*
 * Turns numbered messages posted to this handler into ad listener callbacks and visibility
 * changes, so they run on the handler's looper thread. The message code picks one branch, and each
 * listener call is skipped when no listener is set.
 */
package com.bravator.sdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class AdMessageHandler extends Handler {
    private WQAdView adView;

    AdMessageHandler(WQAdView adView) {
        // The no-argument Handler constructor binds to the looper of the creating thread, so this
        // object must be built on a thread that has one, such as the UI thread.
        super();
        this.adView = adView;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1002:
            if (adView.listener != null) {
                adView.listener.onWQAdReceived(adView);
            }
            break;
        case 1003:
            if (adView.listener != null) {
                adView.listener.onWQAdFailed(adView);
            }
            break;
        case 1004:
            if (adView.listener != null) {
                adView.listener.onWQAdClicked(adView);
            }
            break;
        case 1005:
            // On dismiss, the ad manager is recycled first. Then the third web view, if present,
            // is told whether the ad view and its window are both shown; a VISIBLE view in a
            // hidden window reports false.
            adView.adManager.recycle();
            boolean visible = adView.getVisibility() == View.VISIBLE
                    && adView.getWindowVisibility() == View.VISIBLE;
            if (adView.webViews != null && adView.webViews[2] != null) {
                adView.webViews[2]
                        .notifyVisibility(visible);
            }
            if (adView.listener != null) {
                adView.listener.onWQAdDismiss(adView);
            }
            break;
        case 1006:
            // Showing forces the ad view visible and reports true without checking the window's
            // visibility.
            adView.setVisibility(View.VISIBLE);
            if (adView.webViews != null && adView.webViews[2] != null) {
                adView.webViews[2]
                        .notifyVisibility(true);
            }
            break;
        case 1007:
            if (adView.listener != null) {
                adView.listener.onWQAdCached(adView);
            }
            break;
        case 1008:
            if (adView.getExpandedView() != null) {
                adView.getExpandedView();
            }
            break;
        case 1009:
            if (adView.getExpandedView() != null) {
                adView.getExpandedView();
            }
            break;
            
        case 1010:
            if (adView.getExpandedView() != null) {
                adView.getExpandedView();
            }
            break;
        case 1011:
            if (adView.getExpandedView() != null) {
                adView.getExpandedView();
            }
            break;

        
        default:
            break;
        }
        // Every message, whatever its code, is passed on to the base handler after the switch.
        super.handleMessage(msg);
    }
}
