package com.selsadex.stclassifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrezo.android.libs.network.http.HttpHelper;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.gui.CustomProgressDialog;
import com.selsadex.stclassifieds.gui.HomeAdDetailActivity;
import com.selsadex.stclassifieds.gui.HomeAdListActivity;
import com.selsadex.stclassifieds.gui.HomeSubCategoryActivity;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.MyAccountMainActivity;
import com.selsadex.stclassifieds.gui.SplashScreen;
import com.selsadex.stclassifieds.gui.StandByActivity;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as a user starts it, against the stub server that the build starts (stubs/server). */
public final class AppDriver {

	public static final int PORT = Integer.getInteger("stub.port", 18731);

	private AppDriver() {
	}

	/** Lets the main looper run, while background tasks and server replies arrive, until the condition holds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Waits for the app to start an activity of the given class and returns its intent. */
	public static Intent waitForStart(Class<? extends Activity> activity) {
		Intent[] started = new Intent[1];
		waitUntil("start of " + activity.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
					started[0] = next;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Starts the launcher and follows the app through the banner screen to the main tabs. */
	public static MainTabActivity launch() {
		awaitServer(Integer.getInteger("http.proxyPort", PORT));
		actAsPhone();
		Robolectric.setupActivity(SplashScreen.class);
		start(StandByActivity.class, waitForStart(StandByActivity.class));
		return start(MainTabActivity.class, waitForStart(MainTabActivity.class));
	}

	/**
	 * Gives the host device the phone identity that a handset has (IMEI, SIM serial, Android id), and
	 * its touch screen: a tapped window is in touch mode, so a tab shown by a footer tap takes the
	 * focus (and with it the Back key) rather than the hidden tab bar.
	 */
	public static void actAsPhone() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(phone).setSimSerialNumber("8965012345678901234");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/** The screen shown in a tab: the top child of that tab's group. */
	public static Activity screen(MainTabActivity main, String tabId) {
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity(tabId);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a row of a list, as a user does. */
	public static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses Back as a user does: the key goes through the main window. */
	public static void pressBack(MainTabActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home → category → sub-category: returns the ad list screen once its first page is shown. */
	public static HomeAdListActivity openAdList(MainTabActivity main, int category, int subCategory) {
		ListView categories = (ListView) screen(main, "TAB_HOME").findViewById(R.id.home_category_list);
		waitUntil("categories", () -> categories.getAdapter().getCount() == 3);
		tapRow(categories, category);
		assertTrue(screen(main, "TAB_HOME") instanceof HomeSubCategoryActivity);
		ListView subCategories = (ListView) screen(main, "TAB_HOME").findViewById(R.id.home_subcategory_list);
		waitUntil("sub-categories", () -> subCategories.getAdapter().getCount() > subCategory);
		tapRow(subCategories, subCategory);
		return waitForAdList(main);
	}

	/** Waits until the Home tab shows an ad list with its first page or its no-results text, and returns it. */
	public static HomeAdListActivity waitForAdList(MainTabActivity main) {
		HomeAdListActivity list = (HomeAdListActivity) screen(main, "TAB_HOME");
		waitUntil("ad list", () -> adRows(list).getCount() > 2
				|| list.findViewById(R.id.txtNo_Search).getVisibility() == View.VISIBLE);
		return list;
	}

	/** The ad rows of the ad list screen (rows 0 and 1 are its headers). */
	public static ListView adRows(Activity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.home_ads_list)).getRefreshableView();
	}

	/** Opens the ad of the given row of the first sub-category and waits for its detail. */
	public static HomeAdDetailActivity openAd(MainTabActivity main, int row) {
		tapRow(adRows(openAdList(main, 0, 0)), 2 + row);
		return awaitDetail(main);
	}

	/** Waits until the Home tab shows an ad's detail, filled from the server. */
	public static HomeAdDetailActivity awaitDetail(MainTabActivity main) {
		HomeAdDetailActivity detail = (HomeAdDetailActivity) screen(main, "TAB_HOME");
		waitUntil("ad detail", () -> text(detail.getWindow().getDecorView(), R.id.txtAdDetailDescription).length() > 0);
		return detail;
	}

	/** Logs in through the My Account tab and returns the my-ads screen it leads to. */
	public static Activity logIn(MainTabActivity main, String name, String password) {
		main.findViewById(R.id.flTabMyAccount).performClick();
		Activity login = screen(main, "TAB_MYACCOUNT");
		type(login, R.id.editMyAccountLoginEmail, name);
		type(login, R.id.editMyAccountLoginPassword, password);
		login.findViewById(R.id.btnMyAccountLogin).performClick();
		waitUntil("my ads", () -> screen(main, "TAB_MYACCOUNT") instanceof MyAccountMainActivity);
		return screen(main, "TAB_MYACCOUNT");
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The message of the latest alert, or null. */
	public static String alertText() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null || shadowOf(alert).getMessage() == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** Presses a button of the latest alert. */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a group's loading dialog is on screen. */
	public static boolean progressShowing() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CustomProgressDialog && d.isShowing());
	}

	/** Posts the fields (name, value, ...) to the stub server as the app does, and returns the reply. */
	public static String post(String url, String... fields) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		return HttpHelper.executeMultipartPost(url, form);
	}

	/** A new user (Ana Lee, 65 81234567, password pass123) registered on the stub server. */
	public static String newUser() throws Exception {
		String name = "user" + System.nanoTime() + "@mail.example";
		assertEquals("success", new JSONObject(post("http://api.adboard.example/adboard/ml-registration-api.php",
				"username", name, "password", "pass123", "first_name", "Ana", "last_name", "Lee", "email", name,
				"mobile_country_code", "65", "mobile", "81234567")).getString("status"));
		return name;
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static void awaitServer(int port) {
		waitUntil("stub server on port " + port, () -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Starts another stub server with the given settings (key=value), for the jobs that depend on them. */
	public static Process startServer(int port, String... settings) throws Exception {
		String[] command = new String[3 + settings.length];
		command[0] = "java";
		command[1] = "stubs/server/StubServer.java";
		command[2] = String.valueOf(port);
		System.arraycopy(settings, 0, command, 3, settings.length);
		Process server = new ProcessBuilder(command).redirectOutput(new File("target/stub-" + port + ".log"))
				.redirectErrorStream(true).start();
		awaitServer(port);
		return server;
	}

	/** Points the app at the server on the given port (the JVM's HTTP proxy setting). */
	public static void useServer(int port) {
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Points the app at a server that takes its connections and never answers, so that a request stays in
	 * flight until the returned socket is closed (the app then sees the connection fail).
	 */
	public static java.net.ServerSocket silentServer() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		useServer(socket.getLocalPort());
		return socket;
	}

	/** Points the app at a server that answers every request with the given body; the caller stops it. */
	public static com.sun.net.httpserver.HttpServer answering(String body) throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		useServer(server.getAddress().getPort());
		return server;
	}

	/** Puts a category without id, as the server may list one, before the stored categories. */
	public static void storeCategoryWithoutId(Context context) throws Exception {
		org.json.JSONArray stored = new org.json.JSONArray(
				Utils.getPrefString(context, "vn.com.smartservice.postad", "PREF_GSON_CATEGORY"));
		org.json.JSONArray categories = new org.json.JSONArray().put(new JSONObject().put("ShopMainCategory",
				new JSONObject().put("id", "").put("name", "Unlisted")));
		for (int i = 0; i < stored.length(); i++) {
			categories.put(stored.get(i));
		}
		Utils.savePref(context, "vn.com.smartservice.postad", "PREF_GSON_CATEGORY", categories.toString());
	}

	/** A port where nothing listens. */
	public static int closedPort() throws Exception {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
