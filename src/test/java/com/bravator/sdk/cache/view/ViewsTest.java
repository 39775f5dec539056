/*
 * Robolectric tests for the ad SDK's views and helpers. They check that the chrome client on
 * AdWebView turns page alert, confirm and prompt calls into native dialogs and hands each answer
 * back through its JsPromptResult. They check that close buttons draw different art depending on a
 * flag and add a strip that hides when its animation ends. They check that Utils hashes strings,
 * reads a file's first line and subtracts time stamps.
 */
package com.bravator.sdk.cache.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bravator.sdk.AdWebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * Built with setup, so the activity is created, started and resumed before any view uses it as
	 * context.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void pageDialogsHandBackTheirAnswers() {
		WebView view = new AdWebView(activity);
		// The client comes from the view's shadow, so the test exercises whatever client AdWebView
		// installs itself.
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		JsPromptResult alert = new JsPromptResult(r -> { });
		chrome.onJsAlert(view, "http://ad.example", "hello", alert);
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No button is clicked, so the alert handler must confirm the result while showing the
		// dialog.
		assertTrue(alert.getResult());

		JsPromptResult confirm = new JsPromptResult(r -> { });
		chrome.onJsConfirm(view, "http://ad.example", "sure?", confirm);
		// On a confirm dialog, the neutral button is expected to cancel the result, not confirm
		// it.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

		JsPromptResult prompt = new JsPromptResult(r -> { });
		chrome.onJsPrompt(view, "http://ad.example", "name?", "guest", prompt);
		// The prompt dialog's custom view is the edit field, pre-filled with the default text
		// passed to onJsPrompt.
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("guest", input.getText().toString());
		input.setText("Ann");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ann", prompt.getStringResult());

		JsPromptResult back = new JsPromptResult(r -> { });
		chrome.onJsPrompt(view, "http://ad.example", "name?", "guest", back);
		// Dismissing the dialog without pressing a button must also cancel the pending result.
		ShadowAlertDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ShadowJsResult) Shadow.extract(back)).wasCancelled());
	}

	/**
	 * Presses a button on the newest dialog, then drains the main looper so queued dialog
	 * callbacks run before the caller asserts.
	 */
	static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void closeButtonShowsItsArtAndHidesItsStrip() {
		FrameLayout frame = new FrameLayout(activity);
		Button close = AdViewManager.createCloseButton(activity, true, frame);
		Bitmap art = ((BitmapDrawable) close.getBackground()).getBitmap();
		assertEquals(37, art.getWidth());
		assertTrue(Color.red(art.getPixel(18, 3)) > Color.blue(art.getPixel(18, 3)));
		Button logo = AdViewManager.createCloseButton(activity, false, frame);
		art = ((BitmapDrawable) logo.getBackground()).getBitmap();
		assertTrue(Color.blue(art.getPixel(18, 3)) > Color.red(art.getPixel(18, 3)));

		// createCloseButton also adds views to the frame it is given; the strip is the first child
		// of the frame's first child.
		ViewGroup strip = (ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
		assertEquals(91, ((BitmapDrawable) strip.getChildAt(0).getBackground()).getBitmap().getWidth());
		Transformation t = new Transformation();
		// The sample at time 0 starts the animation; the later sample at 4000 ms must finish it,
		// which should leave the strip GONE.
		strip.getChildAt(0).getAnimation().getTransformation(0, t);
		assertEquals(View.VISIBLE, strip.getVisibility());
		strip.getChildAt(0).getAnimation().getTransformation(4000, t);
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void utilsDigestsFilesAndTimes() throws Exception {
		// Digests come back as upper-case hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.md5("abc"));
		assertEquals("null", Utils.md5(""));
		// sha1 leaves out the digest's first byte
		assertEquals("993E364706816ABA3E25717850C26C9CD0D89D", Utils.sha1("abc"));

		File file = File.createTempFile("first", ".txt");
		// A missing file and an empty file both read back as "0"; once written, the first line is
		// returned trimmed.
		assertEquals("0", Utils.readFirstLine(file.getPath() + ".missing"));
		assertEquals("0", Utils.readFirstLine(file.getPath()));
		Files.write(file.toPath(), " 42 \nnext\n".getBytes("UTF-8"));
		assertEquals("42", Utils.readFirstLine(file.getPath()));

		// The result is the second time minus the first, in milliseconds: five seconds apart gives
		// 5000, and an unparseable input gives 0.
		assertEquals(5000L, Utils.getTimeDifference("2020-01-01 00:00:00", "2020-01-01 00:00:05"));
		assertEquals(0L, Utils.getTimeDifference("soon", "2020-01-01 00:00:00"));
	}
}
