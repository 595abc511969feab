/*
 * Drives BayesSplash end to end under Robolectric against a local AdServer, with the ad chosen by
 * the adspot id given to load. Each test loads an ad and pumps the main looper until the listener
 * reports ready or failed. It then shows, taps or closes the ad and checks the views laid over the
 * Activity, the recorded callbacks, the server's tracking hits and Robolectric's shadows of
 * started activities, downloads and preferences. setUp gives every test a fresh Activity, an empty
 * hit list and the server's address.
 */
package com.obvaro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BayesSplashTest {

	private static AdServer server;
	private Activity activity;
	// the listener's callbacks, in order
	private final List<String> events = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AdServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// postUrl is static and defaults to port 8765, so it must point at this run's port before
		// any ad loads.
		BayesSdkConfig.postUrl = server.base() + "/ad";
		// The server outlives each test, so older tracking hits are dropped here.
		server.hits.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private BayesSplash load(String adspotId) {
		// Cleared on each load, so after a second load the list holds only that ad's callbacks.
		events.clear();
		BayesSplash splash = new BayesSplash(activity, adspotId, "media-1", "key-1");
		splash.setListener(new BayesSplashListener() {
			public void onAdReady() { events.add("ready"); }
			public void onAdFailed() { events.add("failed"); }
			public void onAdClick() { events.add("click"); }
			public void onAdReportOk(int type) { events.add("ok " + type); }
			public void onAdReportFailed(int type) { events.add("failed " + type); }
			public void onAdClose() { events.add("close"); }
			public void onAdShow() { events.add("show"); }
		});
		splash.loadAd();
		await(() -> events.contains("ready") || events.contains("failed"));
		return splash;
	}

	// runs the main looper until the condition holds, at most 10 s
	private void await(BooleanSupplier condition) {
		// 500 rounds of idle plus a 20 ms sleep come to roughly 10 s; the sleep gives work off the
		// main thread time to finish between idles.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked once more after the loop, so a timeout fails with the events and hits seen so
		// far.
		assertTrue("waited 10 s; events " + events + ", hits " + server.hits, condition.getAsBoolean());
	}

	private void await(String event) {
		await(() -> events.contains(event));
	}

	// the ad's layout, the last view laid over the Activity's content
	private ViewGroup adLayout() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the ad layout being the content view's last child: child 0 is the image or
		// video, 1 the close label and 2 the ad tag, as the show tests check.
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void loadsAnImageAd() {
		BayesSplash splash = load("image");
		assertEquals(List.of("ready"), events);
		assertTrue(splash.isAdReady());
	}

	@Test
	public void loadFailuresEndInOnAdFailed() {
		// Every one of these adspots must give exactly one failed callback and leave isAdReady
		// false; the id is the assertion message, so a failure names its case.
		for (String adspotId : new String[] {"unknown", "failing", "malformed", "lostimage", "textonly"}) {
			BayesSplash splash = load(adspotId);
			assertEquals(adspotId, List.of("failed"), events);
			assertFalse(adspotId, splash.isAdReady());
		}
	}

	@Test
	public void showsImageAndClosesAfterCountdown() {
		BayesSplash splash = load("image");
		splash.showAd();
		ViewGroup layout = adLayout();
		assertTrue(layout.getChildAt(0) instanceof ImageView);
		TextView closeText = (TextView) layout.getChildAt(1);
		assertEquals("关闭:5", closeText.getText().toString());
		assertEquals("广告", ((TextView) layout.getChildAt(2)).getText().toString());
		await("ok 1");
		assertTrue(server.hits.contains("/track/imp"));
		// Waiting for the label to read 3 proves it counts down while shown; it is left at 1 when
		// the ad closes by itself.
		await(() -> closeText.getText().toString().equals("关闭:3"));
		await("close");
		assertEquals("关闭:1", closeText.getText().toString());
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(List.of("ready", "show", "ok 1", "close"), events);
	}

	@Test
	public void closeLabelClosesEarly() throws Exception {
		BayesSplash splash = load("image");
		splash.showAd();
		TextView closeText = (TextView) adLayout().getChildAt(1);
		// The tap closes the ad at once, with no looper pumping needed before the checks.
		closeText.performClick();
		assertEquals(View.GONE, adLayout().getVisibility());
		assertTrue(events.contains("close"));
		// After 1.5 s more and another idle, the label is still at 5 and only one close was
		// recorded, so the countdown stopped with the early close.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("关闭:5", closeText.getText().toString());
		assertEquals(1, events.stream().filter("close"::equals).count());
	}

	@Test
	public void tapOnImageDownloadsLinkThenPromptsInstall() {
		// as on a device, an intent that nothing resolves fails: the empty deep link falls back on the action
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		BayesSplash splash = load("image");
		splash.showAd();
		adLayout().getChildAt(0).performClick();
		assertEquals(View.GONE, adLayout().getVisibility());
		await("ok 2");
		assertTrue(events.contains("click"));
		assertTrue(server.hits.contains("/track/click"));

		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadowDm = shadowOf(dm);
		assertEquals(1, shadowDm.getRequestCount());
		Cursor cursor = dm.query(new DownloadManager.Query());
		cursor.moveToFirst();
		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowDm.getRequest(id);
		assertEquals(Uri.parse(server.base() + "/files/app.apk"), shadowOf(request).getUri());
		// Marked successful so the download reads as finished when the completion broadcast is
		// handled.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Activity checks are lifted so the install prompt can start although nothing is
		// registered for it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// The broadcast carries the request's id; handling it must report /track/download and
		// start the install prompt checked below.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		await(() -> server.hits.contains("/track/download"));
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, prompt.getAction());
		assertEquals("application/vnd.android.package-archive", prompt.getType());
		// a file URI would fail on Android 7 and later: the installer is given read access to the download's content URI
		assertEquals("content", prompt.getData().getScheme());
		assertTrue((prompt.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void tapOnVideoOpensLinkInBrowser() {
		// With activity checks on, the link opens only because the browser activity below is
		// registered for http VIEW intents.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addDataScheme("http");
		ComponentName browserActivity = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browserActivity);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browserActivity, browser);
		BayesSplash splash = load("video");
		splash.showAd();
		adLayout().performClick();
		await("ok 2");
		assertTrue(events.contains("click"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse(server.base() + "/files/splash.png"), intent.getData());
		assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void playsVideoWithReportsThenEvictsOldestCachedVideo() throws Exception {
		SharedPreferences sp = activity.getSharedPreferences("video_adinfo", 0);
		File oldest = File.createTempFile("oldest", ".mp4");
		SharedPreferences.Editor editor = sp.edit();
		// Seeds ten cached videos, each a vurl_md5 key holding a path plus a number key holding an
		// md5 name, 20 entries in all; only the pair at 1000 has a real file.
		for (int i = 0; i < 10; i++) {
			editor.putString("vurl_md5" + i, i == 0 ? oldest.getPath() : "/none" + i).putString("" + (1000 + i), "md5" + i);
		}
		editor.commit();

		BayesSplash splash = load("video");
		splash.showAd();
		VideoView videoView = (VideoView) adLayout().getChildAt(0);
		assertEquals(server.base() + "/files/splash.mp4", shadowOf(videoView).getVideoPath());
		assertEquals("关闭:4", ((TextView) adLayout().getChildAt(1)).getText().toString());
		await("close");
		// The end report, type 5, can arrive after close, so it is awaited on its own.
		await(() -> events.contains("ok 5"));
		assertTrue(events.containsAll(List.of("ok 1", "ok 3", "ok 4")));
		assertTrue(server.hits.containsAll(List.of("/track/start", "/track/mid", "/track/end")));

		// Caching the new video drops the pair seeded at 1000 and deletes its file; one pair out
		// and one in keeps the count at 20.
		assertFalse(oldest.exists());
		assertFalse(sp.contains("1000"));
		assertFalse(sp.contains("vurl_md50"));
		assertTrue(sp.contains("1001"));
		assertEquals(20, sp.getAll().size());
	}

	@Test
	public void preloadShowsImageFirstThenPlaysCachedVideo() {
		BayesSplash first = load("preload");
		// No video is cached yet, so the first preload is an image ad while the video is fetched.
		assertFalse(first.getIsVideo());
		SharedPreferences sp = activity.getSharedPreferences("preload_adinfo", 0);
		// Two entries mean the preload cache has stored its vurl_ key, holding the video's path,
		// and one more entry.
		await(() -> sp.getAll().size() == 2);
		String vurlKey = sp.getAll().keySet().stream().filter(key -> key.startsWith("vurl_")).findFirst().get();
		String cached = sp.getString(vurlKey, null);
		assertTrue(new File(cached).isFile());

		BayesSplash next = load("preload");
		assertTrue(next.getIsVideo());
		next.showAd();
		assertEquals(cached, shadowOf((VideoView) adLayout().getChildAt(0)).getVideoPath());
		next.closeAd();

		// the system cleared the cache: the image shows again and the video is fetched anew
		new File(cached).delete();
		BayesSplash again = load("preload");
		// With the file gone the cached entry no longer counts; the await shows the same key
		// filled again with a newly fetched file.
		assertFalse(again.getIsVideo());
		await(() -> new File(sp.getString(vurlKey, "")).isFile());
	}

	@Test
	public void failedImpressionReportEndsInOnAdReportFailed() {
		// The badtrack ad's impression report does not succeed, so the listener hears a failed
		// report of type 1.
		BayesSplash splash = load("badtrack");
		splash.showAd();
		await("failed 1");
		splash.closeAd();
	}

	@Test
	public void reportsInstallAndOpen() {
		BayesSplash splash = load("image");
		// The service is given the splash, and its ready callback reaches the same listener, hence
		// two readys in total.
		BayesAdService service = new BayesAdService(activity, splash);
		service.loadAd();
		await(() -> events.stream().filter("ready"::equals).count() == 2);
		service.reportInstallComplete();
		service.reportOpen();
		await(() -> server.hits.containsAll(List.of("/track/install", "/track/open")));
	}

	@Test
	public void googlePlayLinks() {
		BayesAdService service = new BayesAdService(activity, new BayesSplash(activity, "image", "media-1", "key-1"));
		// market: links and the store's web addresses count as store links; other URLs and the
		// empty string do not.
		assertTrue(service.isGooglePlayLink("market://details?id=com.example"));
		assertTrue(service.isGooglePlayLink("https://play.google.com/store/apps/details?id=com.example"));
		assertTrue(service.isGooglePlayLink("https://market.android.com/details?id=com.example"));
		assertFalse(service.isGooglePlayLink("https://example.com/app.apk"));
		assertFalse(service.isGooglePlayLink(""));

		String url = "market://details?id=com.example";
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
		// Registers a store app for this exact VIEW intent, so launchGooglePlay can resolve it and
		// name that component in the intent it starts.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), store);
		service.launchGooglePlay(url);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse(url), intent.getData());
		assertEquals(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), intent.getComponent());
	}
}
