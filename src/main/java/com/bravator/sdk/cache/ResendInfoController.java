/*
 * Retries stored reports: each key of the WQResendInfo preferences is one URL, which
 * resendFailInfos fetches with a GET and removes only on a 2xx reply.
 */
package com.bravator.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Resend bridge: the reports that failed to send are URLs kept in SharedPreferences.
 */
public class ResendInfoController {
	static final String			PREFS_NAME	= "WQResendInfo";
	private SharedPreferences	prefs;

	public ResendInfoController(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 补发失败的信息，发送成功的从列表中删除
	 */
	public void resendFailInfos() {
		for (String url : prefs.getAll().keySet()) {
			try {
				// Requests run one by one on the calling thread and block it. A network error, a
				// malformed URL or a non-2xx status leaves the key for a later pass.
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
				int status = response.getStatusLine().getStatusCode();
				if (status >= 200 && status < 300) {
					prefs.edit().remove(url).commit();
				}
			} catch (Exception e) {
			}
		}
	}
}
