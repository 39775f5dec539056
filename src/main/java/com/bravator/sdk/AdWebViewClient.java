/*
 * Drives page loading and link taps for an ad web view. A load error on the primary client page
 * retries with a backup address, and a failure of the backup is reported to the enclosing ad view.
 * Other load errors and finished loads are reported to a pending JavaScript callback, whose name
 * is then cleared. Link taps go to an override handler, the dialer, mail, SMS, a file download or
 * a generic view intent, with a generic view as the fallback on any exception.
 */
package com.bravator.sdk;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravator.sdk.cache.SdCardController;

import java.net.URLDecoder;

final class AdWebViewClient extends WebViewClient {
    private AdWebView webView = null;

    AdWebViewClient(AdWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        if(failingUrl.equals("https://sdk.ads.example:9000/android/client.html")) {//如果主地址载入失败，
            view.loadUrl("https://sdk2.ads.example:9000/android/client.html");//载入备用地址
        }else if(failingUrl.equals("https://sdk2.ads.example:9000/android/client.html")) {//备用地址也载入失败，
            // The failure is reported only when the direct parent is a WQAdView; otherwise it is
            // dropped.
            if (webView.getParent() instanceof WQAdView) {
                WQAdView adView = (WQAdView) webView.getParent();
                adView.notifyAdFailed();//返回载入失败
            }
        }else if (URLUtil.isValidUrl(failingUrl)) {
            // For any other valid URL, the web view is hidden and a pending callback is called as
            // name(false,{errorCode,url,description}); with name cb and error -2 this gives
            // cb(false,{errorCode:"-2",...}).
            webView.setVisibility(View.GONE);
            if (webView.jsCallback != null && webView.callbackName != null
                    && !webView.callbackName.equals("")) {
                String result = "{errorCode:\"" + errorCode + "\",url:\""
                        + escapeJsString(failingUrl) + "\",description:\""
                        + escapeJsString(description) + "\"}";
                String retval = new StringBuilder(webView.callbackName).append("(").append("false,").append(result).append(")").toString();
                webView.jsCallback.invoke(retval);
                // Clearing the name makes a pending callback fire at most once, on whichever of
                // error or finish comes first.
                webView.callbackName = null;
            }
        }

    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (URLUtil.isValidUrl(url)) {
            // Scripts are injected and the controller is initialised with page info and settings
            // before the page is marked ready. The callback then receives name(true,{url:"..."}).
            webView.injectPageScripts(webView, url);

            webView.controller.init(webView.pageInfo,
                    webView.settings);
            webView.setPageReady(true);
            if (webView.jsCallback != null && webView.callbackName != null
                    && !webView.callbackName.equals("")) {
                String result = "{url:\"" + escapeJsString(url) + "\"}";
                String retval = new StringBuilder(webView.callbackName).append("(").append("true,").append(result).append(")").toString();
                webView.jsCallback.invoke(retval);
                webView.callbackName = null;
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean success = true;
        Uri uri = Uri.parse(url);
        try {
            // When an override handler is set and handleUrl returns true, the URL counts as
            // handled and nothing else is done.
            if (webView.getOverrideHandler() != null && webView.handleUrl(uri)) {
                //这里不作处理

            } else if (url.startsWith("tel:")) {
                // Launch intent for tel: URLs
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.getContext().startActivity(intent);

            } else if (url.startsWith("mailto:")) {
                // Launch intent for mailto: URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.getContext().startActivity(intent);

            } else if (url.startsWith("smsto:") && url.contains("?body=")) {
                // Launch intent for sms: URLs
                String phone = url.substring(0, url.indexOf("?body="));
                String msg = URLDecoder.decode(
                        url.substring(url.indexOf("?body=") + 6), "UTF-8");
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse(phone));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("sms_body", msg);
                webView.getContext().startActivity(intent);
            } else if (".apk.zip.rar.pdf.jpg.png.gif.3gp.mp4.mp3.".contains(url
                    .substring(url.lastIndexOf(".")) + ".")) {
                // The saved file name is the text after the last slash.
                String filename = url.substring(url.lastIndexOf("/") + 1);
                new SdCardController(webView.getContext()).download(url,
                        filename);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.getContext().startActivity(intent);
            }

        } catch (Exception e) {
            // Any exception above, such as a failed decode or activity launch, falls back to a
            // plain view intent. If that also fails, false is returned, so the web view loads the
            // URL itself.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.getContext().startActivity(intent);
            } catch (Exception e1) {
                success = false;

            }
        }
        return success;
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
