/*
 * Replaces the WebView's default JavaScript alert, confirm and prompt with native dialogs built on
 * the view's context. It also doubles the application-cache quota whenever a page exceeds it. Each
 * dialog handler returns true, telling the WebView this code owns the dialog, so every JsResult
 * has to be confirmed or cancelled here.
 */
package com.bravator.sdk.cache.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;

public class AdChromeClient extends WebChromeClient {
	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
		// Shifting left by one doubles the request: a required size of 5 MB becomes a 10 MB quota.
		quotaUpdater.updateQuota(requiredStorage << 1);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
		b.setTitle("SampleAds").setMessage(message).setPositiveButton("Ok", null);
		b.setCancelable(false);
		b.create().show();
		// The result is confirmed right away, before Ok is pressed, so page script resumes while
		// the dialog is still showing.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
		b.setTitle("SampleAds").setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
		// Dismissing the dialog by back button also cancels the result, so the page is never left
		// waiting.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		b.create().show();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
		b.setTitle("SampleAds").setMessage(message);
		final EditText input = new EditText(view.getContext());
		input.setSingleLine();
		input.setText(defaultValue);
		b.setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The edited text, possibly empty, is returned to the page's prompt call. Cancel
				// and dismissal return a cancelled result instead.
				String value = input.getText().toString();
				result.confirm(value);
			}
		}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		b.create().show();
		return true;
	}
}
