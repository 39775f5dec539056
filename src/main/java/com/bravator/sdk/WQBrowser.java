/*
 * Full-screen in-app browser activity. onCreate reads the url and closeable extras from the
 * launching intent, builds a white root layout holding an AdWebView with a black overlay above it
 * that carries a horizontal progress bar, and loads the URL. progressBar and overlayLayout are
 * left package-visible, so the chrome and web view clients, which are given this activity, can
 * reach them. Cookie syncing starts in onResume and stops in onPause, and Back steps through web
 * history before falling back to the default behaviour.
 */
package com.bravator.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bravator.sdk.cache.view.AdViewManager;

public class WQBrowser extends Activity {
	/**
	 * Its progress runs from 0 to 100, set in onCreate.
	 */
	ProgressBar progressBar;
	RelativeLayout overlayLayout;
	private AdWebView	webView;
	private RelativeLayout rootLayout;
	private WebChromeClient chromeClient = new AdChromeClient(this);
	private WebViewClient viewClient = new BrowserWebViewClient(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must run before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// onResume and onPause sync cookies through this instance
		CookieSyncManager.createInstance(this);
		
		Intent intent = getIntent();
	    String urlString = intent.getStringExtra("url");
	    // If the extra is absent, the value defaults to true. It affects only the overlay's close
	    // button; the root layout always gets a closeable one.
	    boolean closeable = intent.getBooleanExtra("closeable", true);
	    
	    rootLayout = new RelativeLayout(this);
	    rootLayout.setBackgroundColor(Color.WHITE);
	    rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    
	    overlayLayout = new RelativeLayout(this);
	    overlayLayout.setBackgroundColor(Color.BLACK);
	    overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		webView = new AdWebView(this);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(viewClient);
		webView.setScrollContainer(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setHorizontalScrollbarOverlay(true);
		webView.setVerticalScrollbarOverlay(true);
		
	    // 300 by 14 raw pixels, not density-independent units.
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, 14);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
	    progressBar.setLayoutParams(params);
	    progressBar.setIndeterminate(false);
	    progressBar.setMax(100);
	    
	    // Eight radii of 5 px give four rounded corners. The ClipDrawable reveals this shape from
	    // the left in proportion to its level, which the ProgressBar sets from its progress.
	    ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
	    pgDrawable.getPaint().setColor(Color.parseColor("#FF881A"));
	    ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
	    progressBar.setProgressDrawable(progress);
	    progressBar.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
	    overlayLayout.addView(progressBar);
	    
	    addCloseButton(closeable, overlayLayout);
	    
	    rootLayout.addView(webView);
	    addCloseButton(true, rootLayout);
	    // The overlay is added last, so it draws above the web view and the root close button.
	    rootLayout.addView(overlayLayout);
	    
	    setContentView(rootLayout);

		// A null, empty or malformed URL is replaced by a fixed default page, so the web view
		// always has something to load.
		if(!URLUtil.isValidUrl(urlString))
	    {
			urlString = "http://www.adportal.example";
	    }
		webView.loadUrl(urlString);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// getInstance works here because onCreate already called createInstance.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Results from activities started from here are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is used only while the web view has history; on the first page it falls through to
	    // the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The listener finishes the whole activity, whichever layout the button belongs to.
	 */
	private void addCloseButton(boolean closeable,RelativeLayout layout)
	{
		View closeButton = AdViewManager.createCloseButton(this, closeable,layout);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
