/*
 * Drives the More tab and its feedback and About Us screens. It also covers the no-internet screen
 * that replaces each tab's screen when connectivity drops, and the stand-alone web page screen.
 * The tests use the static AppDriver helpers. Login state lives in the static Session, so @Before
 * resets it to logged out with the terms-of-service flag cleared. One test points the app at its
 * own server process and port. tearDown restores the default port and destroys that process.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.MoreAboutUsActivity;
import com.selsadex.stclassifieds.gui.MoreFeedbackActivity;
import com.selsadex.stclassifieds.gui.MoreMainActivity;
import com.selsadex.stclassifieds.gui.MoreMyProfileActivity;
import com.selsadex.stclassifieds.gui.MoreSearchHistoryActivity;
import com.selsadex.stclassifieds.gui.MyAccountLoginActivity;
import com.selsadex.stclassifieds.gui.MyAccountMainActivity;
import com.selsadex.stclassifieds.gui.NoInternetActivity;
import com.selsadex.stclassifieds.gui.WebviewAdsActivity;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More tab (list, feedback, about us), the no-internet swap in every tab, and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * The server process one test starts on a free port. It stays null in the other tests, and
	 * tearDown destroys it when set.
	 */
	private Process server;

	@Before
	public void loggedOut() {
		// Session is static, so without this reset a login in an earlier test would change the
		// More list and the feedback form.
		Session.setLogin(false);
		Session.setViewTermOfService(false);
	}

	@After
	public void tearDown() {
		useServer(PORT);
		// Only the feedback test starts a process, so the others skip the destroy.
		if (server != null) {
			server.destroy();
		}
	}

	/**
	 * Taps the More footer and returns the screen the tab then shows.
	 */
	private static Activity openMore(MainTabActivity main) {
		main.findViewById(R.id.flTabMore).performClick();
		return screen(main, "TAB_MORE");
	}

	/**
	 * Clicks a row as a tap would, building the row view from the adapter. It returns whatever the
	 * More tab shows afterwards: a new child screen, or the same list when the row raises a dialog
	 * instead.
	 */
	private static Activity openRow(MainTabActivity main, int position) {
		ListView list = (ListView) screen(main, "TAB_MORE").findViewById(R.id.more_main_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return screen(main, "TAB_MORE");
	}

	/**
	 * Joins the row labels with a bar after each one. For example, rows A, B and C give A|B|C|, so
	 * the whole list compares as one string.
	 */
	private static String rows(Activity more) {
		ListView list = (ListView) more.findViewById(R.id.more_main_list);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			labels.append(((TextView) row.findViewById(R.id.txtMoreItem)).getText()).append('|');
		}
		return labels.toString();
	}

	/**
	 * Presses back on the tab's activity group rather than on the child screen, which brings the
	 * More list back for the next row.
	 */
	private static void back(MainTabActivity main, String tabId) {
		((ActivityGroup) main.getLocalActivityManager().getActivity(tabId)).onBackPressed();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String header(Activity screen) {
		return ((TextView) screen.findViewById(R.id.txtCustomLabel)).getText().toString();
	}

	/**
	 * Pops the next intent the application started, or null when none is queued.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void moreListShowsItsItemsByLoginStateAndEachOpensItsScreen() {
		MainTabActivity main = launch();
		Activity more = openMore(main);
		assertTrue(more instanceof MoreMainActivity);
		// While logged out, the last row offers sign-in.
		assertEquals("View My Profile|Search History|About Us|Feedback|Sign In|", rows(more));

		// The profile needs a login, so row 0 raises an alert instead of opening a screen.
		openRow(main, 0);
		assertEquals("Please sign in to your account to view this page", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(openRow(main, 1) instanceof MoreSearchHistoryActivity);
		back(main, "TAB_MORE");
		assertTrue(openRow(main, 2) instanceof MoreAboutUsActivity);
		back(main, "TAB_MORE");
		assertTrue(openRow(main, 3) instanceof MoreFeedbackActivity);
		back(main, "TAB_MORE");

		// Sign In switches to tab index 2, whose screen is the login form.
		openRow(main, 4);
		assertEquals(2, main.getTabHost().getCurrentTab());
		Activity login = screen(main, "TAB_MYACCOUNT");
		assertTrue(login instanceof MyAccountLoginActivity);
		type(login, R.id.editMyAccountLoginEmail, "tester@mail.example");
		type(login, R.id.editMyAccountLoginPassword, "secret12");
		login.findViewById(R.id.btnMyAccountLogin).performClick();
		// Login finishes asynchronously. The account tab then shows its main screen.
		waitUntil("login", () -> screen(main, "TAB_MYACCOUNT") instanceof MyAccountMainActivity);

		more = openMore(main);
		// After login the last row turns into sign-out.
		assertEquals("View My Profile|Search History|About Us|Feedback|Sign Out|", rows(more));
		assertTrue(openRow(main, 0) instanceof MoreMyProfileActivity);
		back(main, "TAB_MORE");
		// The feedback form comes prefilled with the logged-in account's name, contact number and
		// email.
		Activity feedback = openRow(main, 3);
		assertEquals("Tan,Mei Ling", ((TextView) feedback.findViewById(R.id.editFeedbackName)).getText().toString());
		assertEquals("91234567", ((TextView) feedback.findViewById(R.id.editFeedbackContact)).getText().toString());
		assertEquals("tester@mail.example", ((TextView) feedback.findViewById(R.id.editFeedbackMail)).getText().toString());
		back(main, "TAB_MORE");
		openRow(main, 4);
		assertEquals("Do you want to sign out?", alert());
		// Declining the sign-out prompt keeps the session logged in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Session.isLogin());
	}

	@Test
	public void feedbackIsCheckedThenSentAndStoredAndTheMoreListReturns() throws Exception {
		// A free port for the stub process. Its log file under target records the requests it
		// serves.
		int port = closedPort();
		server = startServer(port);
		useServer(port);
		MainTabActivity main = launch();
		openMore(main);
		Activity feedback = openRow(main, 3);
		assertEquals("Feedback", header(feedback));
		String log = "target/stub-" + port + ".log";

		// Sending with an empty message is refused before any request, so the log has no feedback
		// call yet.
		feedback.findViewById(R.id.btnRight).performClick();
		assertEquals("Please enter your message", alert());
		assertFalse(new String(Files.readAllBytes(Paths.get(log))).contains("ml-feedback-api"));

		type(feedback, R.id.editFeedbackMessage, "Please add a map view");
		type(feedback, R.id.editFeedbackName, "Ali Rahman");
		type(feedback, R.id.editFeedbackContact, "91112222");
		type(feedback, R.id.editFeedbackMail, "ali@mail.example");
		feedback.findViewById(R.id.btnRight).performClick();
		// The success alert arrives asynchronously, and the tab is back on the More list by then.
		waitUntil("feedback sent", () -> "Thank you for your email! Please check your inbox or spam folder.".equals(alertText()));
		assertTrue(screen(main, "TAB_MORE") instanceof MoreMainActivity);
		// The stub's log shows the stored feedback, holding each typed field.
		assertTrue(new String(Files.readAllBytes(Paths.get(log))).contains("feedback #1 stored: {\"name\":\"Ali Rahman\","
				+ "\"email\":\"ali@mail.example\",\"contact\":\"91112222\",\"comment\":\"Please add a map view\""));
	}

	@Test
	public void feedbackNamesTheFirstMissingFieldAndReportsAFailedSend() throws Exception {
		MainTabActivity main = launch();
		openMore(main);
		Activity feedback = openRow(main, 3);
		View send = feedback.findViewById(R.id.btnRight);
		// Fields are filled one at a time to show that only the first missing one is reported, in
		// the order message, name, contact number, then email.
		type(feedback, R.id.editFeedbackMessage, "Hello");
		send.performClick();
		assertEquals("Please enter your name", alert());
		type(feedback, R.id.editFeedbackName, "Ali");
		send.performClick();
		assertEquals("Please enter your contact number", alert());
		type(feedback, R.id.editFeedbackContact, "91112222");
		// An address the form rejects as not valid, so no request is sent yet.
		type(feedback, R.id.editFeedbackMail, "ali@mail");
		send.performClick();
		assertEquals("Please enter a valid email address", alert());

		type(feedback, R.id.editFeedbackMail, "ali@mail.example");
		// The silent server holds the call without replying, so the progress dialog stays up until
		// the socket is closed.
		ServerSocket silent = silentServer();
		send.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progressShowing());
		silent.close();
		waitUntil("send failure", () -> "Failed to send feedback. Please try again".equals(alertText()));
		assertFalse(progressShowing());
		// After the failure the feedback form is still the tab's screen.
		assertSame(feedback, screen(main, "TAB_MORE"));
	}

	@Test
	public void aboutUsLinkAsksThenOpensTheSiteAndCancelStays() {
		MainTabActivity main = launch();
		openMore(main);
		Activity about = openRow(main, 2);
		assertEquals("About Us", header(about));
		TextView text = (TextView) about.findViewById(R.id.txtAboutUs2);
		assertEquals("For more information, please visit\nwww.listings.example", text.getText().toString());
		Spanned spanned = (Spanned) text.getText();
		ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
		assertEquals("www.listings.example", spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
		// Drains intents queued by earlier steps, so the null check after Cancel sees only what
		// the link starts.
		while (nextStarted() != null) {
		}

		// Tapping the link first asks for confirmation.
		link.onClick(text);
		assertEquals("You will be leaving the app and redirected to another page!", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Cancel starts nothing and leaves About Us on screen.
		assertNull(nextStarted());
		assertSame(about, screen(main, "TAB_MORE"));

		link.onClick(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent site = nextStarted();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.listings.example", site.getDataString());
	}

	@Test
	public void connectionLostSwapsTheVisibleTabScreenForNoInternetUntilTryAgainOnline() {
		MainTabActivity main = launch();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the loop can bring the device back online after each drop.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Parallel arrays. Index t gives one tab's footer button, its tab id and its expected
		// header.
		int[] footers = { R.id.flTabHome, R.id.flTabPostAd, R.id.flTabMyAccount, R.id.flTabBookmark, R.id.flTabMore };
		String[] tabs = { "TAB_HOME", "TAB_POSTAD", "TAB_MYACCOUNT", "TAB_BOOKMARK", "TAB_MORE" };
		String[] headers = { "Home", "Post Ad", "My Account", "Bookmarks", "More" };
		for (int t = 0; t < tabs.length; t++) {
			String tab = tabs[t];
			main.findViewById(footers[t]).performClick();
			Class<?> shown = screen(main, tab).getClass();

			// Clearing the active network and broadcasting the change makes the app swap the shown
			// screen for the no-internet screen.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			waitUntil("no-internet in " + tab, () -> screen(main, tab) instanceof NoInternetActivity);
			Activity noInternet = screen(main, tab);
			// The no-internet screen keeps the header of the tab it replaced.
			assertEquals(headers[t], header(noInternet));
			// Try again while still offline keeps the same no-internet screen.
			noInternet.findViewById(R.id.imgNoInternet).performClick();
			assertSame(noInternet, screen(main, tab));

			shadowOf(connectivity).setActiveNetworkInfo(online);
			// Once online, try again brings back a screen of the class shown before the drop.
			noInternet.findViewById(R.id.imgNoInternet).performClick();
			assertEquals(shown, screen(main, tab).getClass());
		}
	}

	@Test
	public void webPageScreenShowsAndLoadsTheUrlAndDoneClosesIt() {
		String url = "http://www.ads.example/nativeapp-ad.php?v=stclassifieds&id=1335&display=1";
		// Started alone, with the address passed in the URL extra.
		WebviewAdsActivity page = start(WebviewAdsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebviewAdsActivity.class).putExtra("URL", url));
		TextView shown = (TextView) page.findViewById(R.id.url);
		assertEquals(url, shown.getText().toString());
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wvTermOfService)).getLastLoadedUrl());
		// Done finishes the activity.
		page.findViewById(R.id.btnTermOfServiceDone).performClick();
		assertTrue(page.isFinishing());
	}
}
