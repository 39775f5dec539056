/*
 * Exercises the JavaScript bridges of a real WQAdView against a local HTTP server that records
 * each request path and answers 500 for paths starting with /fail, 200 otherwise. setUp mounts
 * simulated external storage and grants the permissions the ad view and location lookup need. Each
 * test builds a fresh ad view through bridge and pulls one interface off its main web view.
 * Because fetches and resends finish off the test thread, waitFor polls for their effect, and the
 * request list is shared under a lock.
 */
package com.bravator.sdk.cache;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.bravator.sdk.WQAdView;
import com.bravator.sdk.cache.view.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
	final List<String> requests = new ArrayList<String>();
	HttpServer server;
	String base;
	Activity activity;
	WebView main;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back into base, so runs do not collide
		// over a fixed one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The handler runs on the server's thread while tests read the list, so both sides
			// lock on it.
			synchronized (requests) {
				requests.add(path);
			}
			byte[] body = ("body of " + path).getBytes("UTF-8");
			exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without a mounted state the storage bridge refuses its work, as the refusal test shows
		// by removing the storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE,
				WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Builds and initialises a new ad view on every call, so each call yields a bridge of a
	 * different view, and main ends up pointing at the latest one.
	 */
	Object bridge(String name) {
		WQAdView adView = new WQAdView(activity);
		activity.setContentView(adView);
		adView.init("slot", "key");
		main = (WebView) adView.getChildAt(2);
		return shadowOf(main).getJavascriptInterface(name);
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a condition
	 * that never holds fails the test.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	@Test
	public void sdCardBridgeCachesReadsAndRemovesFiles() throws Exception {
		SdCardController sd = (SdCardController) bridge("WQSDCardControllerBridge");
		String url = base + "/img/a.png";
		assertFalse(sd.isFileCache(url));
		assertTrue(sd.writeCache(url));
		waitFor(() -> sd.isFileCache(url));
		// The cached file sits in the cache folder under the MD5 of its URL, and readCache returns
		// it as a file URL.
		String path = sd.getCachePath() + Utils.md5(url);
		assertEquals("file://" + path, sd.readCache(url));
		assertEquals("body of /img/a.png", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		assertTrue(sd.writeCache(url));
		// The server still counts one request after a second writeCache of a URL that is already
		// cached.
		assertEquals(1, requests.size());
		String missing = base + "/fail/b.png";
		sd.writeCache(missing);
		waitFor(() -> {
			synchronized (requests) {
				return requests.size() == 2;
			}
		});
		// The failing fetch has been requested but may still be finishing, so the pause lets it
		// settle before the check that the 500 reply cached nothing.
		Thread.sleep(200);
		assertFalse(sd.isFileCache(missing));

		assertTrue(sd.removeCache(url));
		assertFalse(sd.isFileCache(url));
		// Removing a file that is already gone still reports true.
		assertTrue(sd.removeCache(url));

		assertTrue(sd.removeAllCache());
		// removeAllCache deletes the cache folder itself, not only its files.
		assertFalse(new File(sd.getCachePath()).exists());
	}

	@Test
	public void sdCardBridgePrunesTheOldestHalfPastFortyFiles() throws Exception {
		SdCardController sd = (SdCardController) bridge("WQSDCardControllerBridge");
		File dir = new File(sd.getCachePath());
		sd.removeAllCache();
		dir.mkdirs();
		// Forty-one files with modification times one second apart, f0 the oldest, fill the folder
		// before a new fetch is written.
		File[] old = new File[41];
		for (int i = 0; i < old.length; i++) {
			old[i] = new File(dir, "f" + i);
			old[i].createNewFile();
			old[i].setLastModified(1000000000000L + i * 1000L);
		}
		String url = base + "/img/b.png";
		sd.writeCache(url);
		waitFor(() -> sd.isFileCache(url));
		for (int i = 0; i < old.length; i++) {
			// After that write, f0 to f19, the twenty oldest, must be gone, while f20 to f40 stay.
			assertEquals("f" + i, i >= 20, old[i].exists());
		}
	}

	@Test
	public void sdCardBridgeRefusesWhatItCannotDo() throws Exception {
		SdCardController sd = (SdCardController) bridge("WQSDCardControllerBridge");
		String cachePath = sd.getCachePath();
		// A path containing .. is refused and the current path is returned unchanged; a relative
		// one is placed under the external storage root.
		assertEquals(cachePath, sd.setCachePath("../outside/"));
		assertEquals(Environment.getExternalStorageDirectory() + "/ads/", sd.setCachePath("ads/"));

		// An unparseable URL still shows the toast naming the file, but no request reaches the
		// download manager.
		sd.download("not a url", "game.apk");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("game.apk"));
		assertEquals(0, shadowOf((android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

		// With storage removed, every call reports failure or the empty string, and the pause
		// shows that no fetch was started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String url = base + "/img/c.png";
		assertFalse(sd.isSDCardEnable());
		assertFalse(sd.writeCache(url));
		assertFalse(sd.isFileCache(url));
		assertEquals("", sd.readCache(url));
		assertFalse(sd.removeCache(url));
		Thread.sleep(100);
		assertTrue(requests.isEmpty());
	}

	@Test
	public void locationUpdateIsKeptAndTheNextOneAskedFor() {
		DeviceInfo info = (DeviceInfo) bridge("WQRequestInfoControllerBridge");
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(31.2);
		location.setLongitude(121.5);
		// The simulated fix is delivered once the main looper runs; one listener still registered
		// afterwards shows a new request was made after the first was used.
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(31.2, info.lastLocation.getLatitude(), 0);
		assertEquals(1, shadowOf(manager).getRequestLocationUpdateListeners().size());
	}

	@Test
	public void failedReportsAreResentAndDroppedOnceThrough() throws Exception {
		SharedPreferences prefs = activity.getSharedPreferences(ResendInfoController.PREFS_NAME, Context.MODE_PRIVATE);
		// Keys are the report URLs and values go unused; one answers 200, the other 500.
		prefs.edit().putString(base + "/report?id=1", "").putString(base + "/fail?id=2", "").commit();
		// Only creating the bridge is needed here; both stored URLs are then fetched without any
		// further call from the test.
		bridge("WQResendInfoControllerBridge");
		waitFor(() -> {
			synchronized (requests) {
				return requests.size() == 2;
			}
		});
		waitFor(() -> !prefs.contains(base + "/report?id=1"));
		// The 500 reply leaves its URL stored for a later try.
		assertTrue(prefs.contains(base + "/fail?id=2"));
	}
}
