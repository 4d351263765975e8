/*
 * Checks app start-up through splash, stand-by and the main tabs: loaded categories, saved
 * preferences, the no-internet retry, the banner countdown, the one-time update dialog, a single
 * start of the tabs, and back on key-driven devices. Some tests point the app at a closed port or
 * at a server process they start. The server field holds that process so tearDown can stop it and
 * restore the default port.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.business.Category;
import com.selsadex.stclassifieds.gui.HomeCategoryActivity;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.NoInternetActivity;
import com.selsadex.stclassifieds.gui.SplashScreen;
import com.selsadex.stclassifieds.gui.StandByActivity;
import com.selsadex.stclassifieds.gui.UpdateDialog;


import androidx.test.platform.app.InstrumentationRegistry;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Only set by tests that start their own server; null otherwise.
	 */
	private Process server;

	@After
	public void tearDown() {
		useServer(PORT);
		if (server != null) {
			server.destroy();
		}
	}

	@Test
	public void startLoadsCategoriesAndReachesTheTabs() {
		MainTabActivity main = launch();

		// Start-up ends on the five main tabs, with the Home tab on its category list.
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		Activity home = screen(main, "TAB_HOME");
		assertTrue(home instanceof HomeCategoryActivity);
		ListView list = (ListView) home.findViewById(R.id.home_category_list);
		waitUntil("categories", () -> list.getAdapter().getCount() == 3);
		assertEquals("Electronics", ((Category) list.getItemAtPosition(0)).getName());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Home & Living", ((TextView) row.findViewById(R.id.txtCategoryItem)).getText().toString());

		Application app = RuntimeEnvironment.getApplication();
		// The fetched categories are cached as a preference string that includes subcategory names
		// such as "Mobile Phones".
		assertTrue(Utils.getPrefString(app, "vn.com.smartservice.postad", "PREF_GSON_CATEGORY").contains("Mobile Phones"));
		assertTrue(Utils.getPrefBoolean(app, "vn.com.smartservice.postad", "PREF_IS_SEND_INFO"));
		assertFalse(Session.isLogin());
		// With the default server no update dialog appears.
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
	}

	@Test
	public void unreachableServerOpensNoInternetAndRetryStartsOnceItAnswers() throws Exception {
		useServer(closedPort());
		// With the server unreachable the splash screen starts NoInternetActivity; the splash is
		// paused as if covered by it.
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		NoInternetActivity noInternet = start(NoInternetActivity.class, waitForStart(NoInternetActivity.class));
		splash.pause();

		useServer(PORT);
		// Tapping the image retries: with the server back it finishes the screen, and the resumed
		// splash goes on to StandByActivity.
		noInternet.findViewById(R.id.imgNoInternet).performClick();
		assertTrue(noInternet.isFinishing());
		splash.resume();
		waitForStart(StandByActivity.class);
	}

	@Test
	public void bannerPageLoadsAndSkipCountdownLeadsToTabs() throws Exception {
		int port = closedPort();
		// A server started with "banner=1" serves a banner, so StandByActivity loads the banner
		// page.
		server = startServer(port, "banner=1");
		useServer(port);
		Robolectric.setupActivity(SplashScreen.class);
		StandByActivity standBy = start(StandByActivity.class, waitForStart(StandByActivity.class));

		String page = "http://www.ads.example/nativeapp-ad.php?v=stclassifieds&id=1335&display=1";
		WebView web = (WebView) standBy.findViewById(R.id.wvStandyBy);
		waitUntil("banner page", () -> page.equals(shadowOf(web).getLastLoadedUrl()));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Reported finished twice; the stand-by layout must still be shown afterwards.
		client.onPageFinished(web, page);
		client.onPageFinished(web, page);
		assertEquals(View.VISIBLE, standBy.findViewById(R.id.ln_standby).getVisibility());
		// After 2 seconds the skip label shows its "Skip (" countdown and the screen has not
		// finished.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(((TextView) standBy.findViewById(R.id.txtSkip)).getText().toString().startsWith("Skip ("));
		assertFalse(standBy.isFinishing());

		// Four more seconds (6 in all) end the countdown, finish stand-by and start the tabs.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(standBy.isFinishing());
		waitForStart(MainTabActivity.class);
	}

	@Test
	public void newerVersionOnServerShowsUpdateDialogOnce() throws Exception {
		int port = closedPort();
		// A server reporting version 9.9 makes launch show the update dialog; Later must close it.
		server = startServer(port, "latest=9.9");
		useServer(port);
		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdateDialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnLater).performClick();
		assertFalse(dialog.isShowing());

		// Clears the recorded dialogs so a second start of the tabs can be checked for no dialog
		// at all.
		ShadowDialog.reset();
		start(MainTabActivity.class, new Intent());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** How many starts of the main tabs the app has asked for since the last call. */
	private static int mainTabStarts() {
		// Drains the queue of started intents, so each call counts only starts since the last one;
		// e.g. StandBy, MainTab, MainTab in the queue gives 2.
		int starts = 0;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(MainTabActivity.class.getName())) {
				starts++;
			}
		}
		return starts;
	}

	@Test
	public void skipOrPauseWhileTheBannerCheckRunsStartsTheTabsOnce() throws Exception {
		Robolectric.setupActivity(SplashScreen.class);
		Intent standBy = waitForStart(StandByActivity.class);
		ExecutorService bannerChecks = Executors.newSingleThreadExecutor();
		// Banner checks run on a real background thread, so skip and pause happen while a check is
		// still in flight.
		ShadowPausedAsyncTask.overrideExecutor(bannerChecks);
		// The silent server keeps the banner check from finishing until it is closed.
		ServerSocket silent = silentServer();
		StandByActivity skipped = start(StandByActivity.class, standBy);
		ActivityController<StandByActivity> paused = Robolectric.buildActivity(StandByActivity.class, standBy).setup();

		skipped.findViewById(R.id.txtSkip).performClick();
		paused.pause().resume();
		// One skipped and one paused-then-resumed stand-by screen each start the tabs once, for 2
		// in all.
		assertEquals(2, mainTabStarts());
		silent.close();
		bannerChecks.shutdown();
		// Closing the socket lets the pending checks end; idling the main looper then delivers
		// their results, which must start no further tabs.
		assertTrue(bannerChecks.awaitTermination(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mainTabStarts());
	}

	@Test
	public void aDeviceWithoutADeviceIdStillSendsItsInfoAtStart() {
		actAsPhone();
		Application app = RuntimeEnvironment.getApplication();
		// Even with a null device id, start-up must still record that the device info was sent.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		Robolectric.setupActivity(SplashScreen.class);
		waitForStart(StandByActivity.class);
		assertTrue(Utils.getPrefBoolean(app, "vn.com.smartservice.postad", "PREF_IS_SEND_INFO"));
	}

	@Test
	public void backWithTheTabBarFocusedOnAKeyDrivenDeviceKeepsTheTabs() {
		actAsPhone();
		// Outside touch mode, back lands while the tab bar has focus.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		Robolectric.setupActivity(SplashScreen.class);
		start(StandByActivity.class, waitForStart(StandByActivity.class));
		MainTabActivity main = start(MainTabActivity.class, waitForStart(MainTabActivity.class));
		main.findViewById(R.id.flTabMore).performClick();
		pressBack(main);
		// Back on the More tab must neither finish the tabs nor switch away from More.
		assertFalse(main.isFinishing());
		assertEquals(MainTabActivity.MORE_TAB, main.getTabHost().getCurrentTab());
	}
}
