/*
 * Builds and drives an ad container's three web views. createWebViews must run first. It makes one
 * 1x1 invisible view that hosts every script bridge, and two full-height views that start hidden
 * and share some of those bridges. loadAdPage then starts the resend thread and picks the client
 * page from cached values. The visibility checks depend on the animation controller made in
 * createWebViews, and isFullyOnScreen also needs an Activity context.
 */
package com.bravator.sdk.cache.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bravator.sdk.AdWebView;
import com.bravator.sdk.AnimationController;
import com.bravator.sdk.WQAdView;
import com.bravator.sdk.cache.AdCache;
import com.bravator.sdk.cache.DeviceInfo;
import com.bravator.sdk.cache.HttpController;
import com.bravator.sdk.cache.ResendInfoController;
import com.bravator.sdk.cache.SdCardController;

public class AdViewManager {
	private WQAdView adView;
	private Context context;
	/**
	 * Index 2 is the hidden controller view; views 0 and 1 are display views created with it as
	 * their second argument.
	 */
	private AdWebView[] webViews = null;
	private DeviceInfo requestInfoController;
	ResendInfoController resendController;
	private AdCache keyValueController;
	private AnimationController animationController;
	private SdCardController sdCardController;
	private HttpController httpController;

	/**
	 * Leaves every field null; the instance methods need the one-argument constructor.
	 */
	public AdViewManager() {

	}

	public AdViewManager(WQAdView adView) {
		context = adView.getContext();
		this.adView = adView;
	}

	/**
	 * 构造webviews
	 * 
	 * @return
	 */
	public AdWebView[] createWebViews() {
		// Earlier views are removed first, so calling this again replaces the whole set and every
		// bridge object.
		adView.removeAllViews();
		webViews = new AdWebView[3];
		webViews[2] = new AdWebView(context);
		webViews[0] = new AdWebView(context, webViews[2]);
		webViews[1] = new AdWebView(context, webViews[2]);
		LayoutParams mainParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A 1x1 size with INVISIBLE rather than GONE keeps the controller view in layout while
		// showing nothing.
		LayoutParams hiddenParams = new LayoutParams(1, 1);
		adView.addView(webViews[0], mainParams);
		adView.addView(webViews[1], mainParams);
		adView.addView(webViews[2], hiddenParams);
		webViews[0].setVisibility(View.GONE);
		webViews[1].setVisibility(View.GONE);
		webViews[2].setVisibility(View.INVISIBLE);

		// Every bridge is built against the controller view and registered below under a fixed
		// name that page script uses to reach it.
		requestInfoController = new DeviceInfo(context, webViews[2]);
		requestInfoController.setAdSlotAcountKey(adView.getAdSlot(),
				adView.getAcountKey());
		resendController = new ResendInfoController(context);
		keyValueController = new AdCache(webViews[2], context);
		animationController = new AnimationController(webViews, adView);
		sdCardController = new SdCardController(webViews[2], context);
		httpController = new HttpController(context, webViews[2]);

		webViews[2].addJavascriptInterface(requestInfoController,
				"WQRequestInfoControllerBridge");
		webViews[2].addJavascriptInterface(resendController,
				"WQResendInfoControllerBridge");
		webViews[2].addJavascriptInterface(keyValueController,
				"WQKeyValueControllerBridge");
		webViews[2].addJavascriptInterface(animationController,
				"WQAnimationControllerBridge");
		webViews[2].addJavascriptInterface(sdCardController,
				"WQSDCardControllerBridge");
		webViews[2].addJavascriptInterface(httpController,
				"WQHttpControllerBridge");

		// The display views get only three bridges; the resend, key-value and HTTP bridges exist
		// only in the controller view.
		webViews[0].addJavascriptInterface(animationController,
				"WQAnimationControllerBridge");
		webViews[1].addJavascriptInterface(animationController,
				"WQAnimationControllerBridge");
		webViews[0].addJavascriptInterface(sdCardController,
				"WQSDCardControllerBridge");
		webViews[1].addJavascriptInterface(sdCardController,
				"WQSDCardControllerBridge");
		webViews[0].addJavascriptInterface(requestInfoController,
				"WQRequestInfoControllerBridge");
		webViews[1].addJavascriptInterface(requestInfoController,
				"WQRequestInfoControllerBridge");
		return webViews;
	}

	public void recycle() {
		webViews[0].clearView();
		webViews[1].clearView();
		// Only the display views are cleared and the container hidden; the controller view and its
		// bridges stay in place.
		System.gc();
		adView.setVisibility(View.GONE);
	}

	/**
	 * 启动补发线程并加载客户端页面
	 */
	public void loadAdPage() {
		// The resend thread reads resendController, so this must follow createWebViews.
		new ResendThread(this).start();
		String clientHtmlUrl = keyValueController.getNextClientHtmlUrl();
		String clientHtmlExpireTime = keyValueController
				.getNextClientHtmlExpireTime();
		// With no stored next-client URL or expiry, the first default page is loaded.
		if ((clientHtmlUrl.equals("")) || (clientHtmlExpireTime.equals(""))) {
			webViews[2].loadUrl("https://sdk.ads.example:9000/android/client.html");
		} else {
			// difference is expiry minus now in milliseconds. An expiry 5 seconds ahead gives
			// 5000, so the stored URL loads; a past expiry is negative, so the second default page
			// loads. An unparsable time yields 0, which also uses the stored URL.
			long difference = Utils.getTimeDifference(Utils.getNowTimestamp(),
					clientHtmlExpireTime);
			if (difference >= 0) {
				webViews[2].loadUrl(clientHtmlUrl);
			} else {
				webViews[2].loadUrl("https://sdk2.ads.example:9000/android/client.html");
			}
		}
	}

	/**
	 * 创建抽出按钮
	 * 
	 * @param context
	 * @param canCloseAd
	 * @param vg
	 * @return
	 */
	public static Button createCloseButton(Context context, boolean canCloseAd,
			ViewGroup vg) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// 左上角的关闭图标
		Button closeButton = new Button(context);
		String logoImage = "bitmaps/logo.png";
		// canCloseAd only chooses the image; the same 37x37 button is returned either way.
		if (canCloseAd) {
			logoImage = "bitmaps/e_close_1.png";
		}
		closeButton.setBackgroundDrawable(new BitmapDrawable(Utils
				.loadBitmap(logoImage)));
		closeButton.setLayoutParams(new ViewGroup.LayoutParams(37, 37));
		// 右推按钮
		RelativeLayout rl = new RelativeLayout(context);
		LayoutParams paramsRl = new LayoutParams(LayoutParams.WRAP_CONTENT, 37);
		rl.setLayoutParams(paramsRl);
		rl.setVerticalGravity(Gravity.CENTER);
		Button buttonDrag = new Button(context);
		buttonDrag.setBackgroundDrawable(new BitmapDrawable(Utils
				.loadBitmap("bitmaps/e_close_2.png")));
		buttonDrag.setLayoutParams(new ViewGroup.LayoutParams(91, 27));
		rl.addView(buttonDrag);
		// The strip is added before the close button and so draws beneath it; the 32 px left
		// padding shifts it right so most of it shows beside the button.
		rl.setPadding(32, 0, 0, 0);
		layout.addView(rl);
		layout.addView(closeButton);
		layout.setPadding(8, 8, 8, 8);
		vg.addView(layout);

		// Clicks anywhere on the wrapper are forwarded to the returned button, so whatever
		// listener the caller sets on it handles them.
		layout.setOnClickListener(new ButtonClickListener(closeButton));

		// After a 1 s delay, the strip slides left by its own full width over 2.5 s and holds
		// there. AnimationEndListener receives the strip's container when the animation ends.
		TranslateAnimation dismissAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		dismissAnimation.setAnimationListener(new AnimationEndListener(rl));
		dismissAnimation.setStartOffset(1000);
		dismissAnimation.setDuration(2500);
		dismissAnimation.setFillAfter(true);
		buttonDrag.startAnimation(dismissAnimation);
		return closeButton;
	}

	/**
	 * 是否在可视范围内
	 * 
	 * @param view
	 * @return
	 */
	public boolean isFullyOnScreen(View view) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int viewWidth = view.getMeasuredWidth();
		int viewHeight = view.getMeasuredHeight();
		View contentView = ((Activity) context)
				.findViewById(Window.ID_ANDROID_CONTENT);
		int contentTop = contentView.getTop();
		int[] firstPosition = new int[2];
		view.getLocationInWindow(firstPosition);
		int positionX = firstPosition[0];
		int positionY = firstPosition[1];
		int coverAreaLimit = animationController.getCoverAreaLimit();
		// coverAreaLimit loosens each bound. With a limit of 10 on a 720-wide screen, a 700-wide
		// view at x = 25 ends at 725, within 730, and passes. The top is compared with the content
		// view's top, not 0, so space above the content counts as off screen.
		return view.getVisibility() == View.VISIBLE
				&& positionX >= -coverAreaLimit
				&& positionX + viewWidth <= screenWidth + coverAreaLimit
				&& positionY >= contentTop - coverAreaLimit
				&& positionY + viewHeight <= screenHeight + coverAreaLimit;
	}

	/**
	 * 是否被其他覆盖
	 * 
	 * @param view
	 * @return
	 */
	public boolean isCoveredByOtherViews(View view) {
		int versionSDK = Integer.valueOf(Build.VERSION.SDK)
				.intValue();
		// Starts as covered and is cleared only if the view itself passes and no ancestor or later
		// sibling hides it.
		boolean result = true;
		int coverAreaLimit = animationController.getCoverAreaLimit();
		boolean isSelfHidden;
		if (versionSDK >= Build.VERSION_CODES.HONEYCOMB) {
			// Alpha below 1 counts as hidden; before API 11 there is no alpha, so it is ignored.
			isSelfHidden = view.getAlpha() < 1f;
		} else {
			isSelfHidden = false;
		}
		Rect viewRect = new Rect();
		boolean isSelfVisible = view.getGlobalVisibleRect(viewRect);
		// The visible rectangle may fall short by up to coverAreaLimit pixels per axis. With a
		// limit of 10, a 100-high view passes when 90 px are visible.
		boolean isGlobalHeightOK = (viewRect.bottom - viewRect.top)
				+ coverAreaLimit >= view.getMeasuredHeight();
		boolean isGlobalWidthOK = (viewRect.right - viewRect.left)
				+ coverAreaLimit >= view.getMeasuredWidth();
		boolean isSelfOKWithLimit = !(isSelfHidden || !isSelfVisible
				|| !isGlobalHeightOK || !isGlobalWidthOK);
		if (isSelfOKWithLimit) {
			View currView = view;
			// Walks up every ViewGroup ancestor; an invisible or translucent ancestor makes the
			// view count as covered.
			while (currView.getParent() instanceof ViewGroup) {
				ViewGroup currGroup = (ViewGroup) currView.getParent();
				boolean isHidden;
				if (versionSDK >= Build.VERSION_CODES.HONEYCOMB) {
					isHidden = currGroup.getAlpha() < 1f;
				} else {
					isHidden = false;
				}
				if ((currGroup.getVisibility() != View.VISIBLE) || isHidden) {
					return result;
				}
				// 检查排在后面的兄弟视图是否与自身重叠
				for (int i = indexOfChild(currView, currGroup) + 1; i < currGroup
						.getChildCount(); i++) {
					// Only siblings after currView in child order are tested. Any visible one
					// whose visible rectangle intersects the view's counts as covering, and no
					// coverAreaLimit applies here.
					Rect viewRect2 = new Rect();
					view.getGlobalVisibleRect(viewRect2);
					View viewCandidate = currGroup.getChildAt(i);
					Rect viewRect3 = new Rect();
					viewCandidate.getGlobalVisibleRect(viewRect3);
					if (viewCandidate.getVisibility() == View.VISIBLE
							&& Rect.intersects(viewRect2, viewRect3)) {
						return result;
					}
				}
				currView = currGroup;
			}
			result = false;
		}
		return result;
	}

	/**
	 * 获取索引
	 * 
	 * @param child
	 * @param parent
	 * @return
	 */
	private static int indexOfChild(View child, ViewGroup parent) {
		int i = 0;
		// Returns getChildCount() when child is absent, which makes the sibling loop run zero
		// times.
		while (i < parent.getChildCount() && parent.getChildAt(i) != child) {
			i++;
		}
		return i;
	}
}
