/*
 * Checks contacting a seller (call, SMS, e-mail enquiry) and sharing an ad from its detail in the
 * Home tab. Each test launches the app itself, through detail or logIn. It then opens the contact
 * dialog from the left button or the share dialog from the right button, picks a row, and asserts
 * on the started intent, the shown dialog or the alert text. Enquiry tests can move the app to a
 * private stub server, whose log shows what was stored, and then to a server with a fixed reply or
 * one that never answers. Static Session flags are reset before each test; tearDown restores the
 * shared port and stops those servers.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelrezo.android.libs.utilities.Session;
import com.selsadex.stclassifieds.gui.CalltoNumberDialog;
import com.selsadex.stclassifieds.gui.ContactSellerDialog;
import com.selsadex.stclassifieds.gui.HomeAdDetailActivity;
import com.selsadex.stclassifieds.gui.HomeContactEmailActivity;
import com.selsadex.stclassifieds.gui.HomeGroupActivity;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.ShareDialog;
import com.selsadex.stclassifieds.gui.ShareFacebookActivity;
import com.selsadex.stclassifieds.gui.ShareTwitterActivity;
import com.selsadex.stclassifieds.gui.ShareTwitterDialog;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Contact a seller (call, SMS, e-mail enquiry) and share an ad (e-mail, Twitter, Facebook) from its detail. */
@RunWith(RobolectricTestRunner.class)
public class ContactShareTest {

	/**
	 * Set by detail or by the logged-in test rather than in setUp, so a test can first move the
	 * app to its own server and launch afterwards.
	 */
	private MainTabActivity main;
	/**
	 * Stub server process started by ownServer; destroyed after the test.
	 */
	private Process server;
	/**
	 * In-process server replying EMPTY_MESSAGE to every request; stopped without delay after the
	 * test.
	 */
	private HttpServer emptyReplies;

	/** A successful enquiry reply whose message is empty. */
	private static final String EMPTY_MESSAGE = "{\"status\":\"success\",\"st701\":{\"success\":\"\"}}";

	@Before
	public void freshProcess() {
		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
		// Session keeps these flags in static state, so without this reset a login or share state
		// from one test would carry into the next.
		Session.setLogin(false);
		Session.setPreviewImage(false);
		Session.setSharing(false);
	}

	@After
	public void tearDown() {
		// useServer sets a JVM-wide system property. Restoring the build's stub port keeps later
		// tests on the shared server.
		useServer(PORT);
		if (server != null) {
			server.destroy();
		}
		if (emptyReplies != null) {
			emptyReplies.stop(0);
		}
	}

	private HomeAdDetailActivity detail(int row) {
		// Stores the launched main screen for later tab lookups, then opens the given ad row of
		// the first sub-category.
		return openAd(main = launch(), row);
	}

	private static ListView choices(Dialog dialog) {
		return (ListView) dialog.findViewById(R.id.lstChoices);
	}

	/**
	 * Each option label is followed by '|', so one string such as "Call Seller|SMS Seller|Email
	 * Seller|" checks every option and its order.
	 */
	private static String labels(Dialog dialog) {
		ListView list = choices(dialog);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.append(text(list.getAdapter().getView(i, null, list), R.id.txtDialogOptionLabel)).append('|');
		}
		return labels.toString();
	}

	private static ContactSellerDialog contact(HomeAdDetailActivity detail) {
		detail.findViewById(R.id.btnLeft).performClick();
		// The dialog is not reached through the detail: the latest dialog shown is taken as the
		// one the click opened.
		return (ContactSellerDialog) ShadowDialog.getLatestDialog();
	}

	private static Intent nextStarted() {
		// Runs posted work first so a start requested by a click is recorded. It returns null when
		// nothing was started, which the Cancel check relies on.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void contactOffersCallAndSmsOnlyForAPhoneEndingInADigit() {
		HomeAdDetailActivity detail = detail(0);
		ContactSellerDialog dialog = contact(detail);
		assertTrue(dialog.isShowing());
		assertEquals("Call Seller|SMS Seller|Email Seller|", labels(dialog));
		dialog.dismiss();

		// Back goes through the detail's parent group and returns to the ad list. Ad row 3 is then
		// opened, and its title is awaited because the detail fills in later.
		detail.getParent().onBackPressed();
		tapRow(adRows(screen(main, "TAB_HOME")), 2 + 3);
		HomeAdDetailActivity noPhone = (HomeAdDetailActivity) screen(main, "TAB_HOME");
		waitUntil("ad 5004", () -> text(noPhone.getWindow().getDecorView(), R.id.txtAdDetailTitle).equals("Nokia 3310 classic"));
		ContactSellerDialog emailOnly = contact(noPhone);
		// This ad offers only the e-mail option, and picking it starts the enquiry screen with the
		// ad title as an extra.
		assertEquals("Email Seller|", labels(emailOnly));
		tapRow(choices(emailOnly), 0);
		assertEquals("Nokia 3310 classic", waitForStart(HomeContactEmailActivity.class).getStringExtra("AD_TITLE"));
	}

	@Test
	public void callShowsTheNumberAndDialsItOnlyWhenConfirmed() {
		HomeAdDetailActivity detail = detail(0);
		tapRow(choices(contact(detail)), 0);
		CalltoNumberDialog call = (CalltoNumberDialog) ShadowDialog.getLatestDialog();
		assertEquals("98765432", text(call.getWindow().getDecorView(), R.id.txtCallNumber));
		// Cancel closes the dialog and starts nothing. OK starts ACTION_DIAL, which only opens the
		// dialer, with a tel: URI of the number shown.
		call.findViewById(R.id.btnCancel).performClick();
		assertFalse(call.isShowing());
		assertNull(nextStarted());

		tapRow(choices(contact(detail)), 0);
		call = (CalltoNumberDialog) ShadowDialog.getLatestDialog();
		call.findViewById(R.id.btnOK).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:98765432", dial.getDataString());
	}

	@Test
	public void smsOpensMessagingToTheSeller() {
		tapRow(choices(contact(detail(0))), 1);
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:98765432", sms.getDataString());
	}

	/** Opens the e-mail enquiry screen from the contact dialog of the first ad. */
	private HomeContactEmailActivity enquiry(HomeAdDetailActivity detail) {
		tapRow(choices(contact(detail)), 2);
		// The app's start is only recorded, so the enquiry screen is built here from the recorded
		// intent.
		return start(HomeContactEmailActivity.class, waitForStart(HomeContactEmailActivity.class));
	}

	private String ownServer() throws Exception {
		// closedPort returns a port that is free at that moment. The new stub server listens there
		// and logs to the returned file, which the tests read to see what the server stored.
		int port = closedPort();
		server = startServer(port);
		useServer(port);
		return "target/stub-" + port + ".log";
	}

	private static String read(String log) throws Exception {
		return new String(Files.readAllBytes(Paths.get(log)), "UTF-8");
	}

	private static void send(HomeContactEmailActivity mail) {
		mail.findViewById(R.id.btnRight).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the server's reply to a send (the progress dialog gone) and returns the alert. */
	private static String reply() {
		waitUntil("the reply", () -> !progressShowing());
		return alert();
	}

	private static void done() {
		// Presses the positive button of the latest alert; after a send's reply, this finishes the
		// enquiry screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void guestEnquiryNeedsANameThenIsRecordedAgainstTheAd() throws Exception {
		String log = ownServer();
		HomeAdDetailActivity detail = detail(0);
		HomeContactEmailActivity mail = enquiry(detail);
		// The main screen is paused while the enquiry screen covers it. It is resumed at the end
		// to check that the Home tab still shows the same detail.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		assertEquals("Enquiry on \"iPhone 12 64GB, like new\"", text(mail.getWindow().getDecorView(), R.id.editMailSubject));
		type(mail, R.id.editMail, "ali@mail.example");
		type(mail, R.id.editContactNumber, "91112222");
		type(mail, R.id.editMailContent, "Is it still available?");
		send(mail);
		assertEquals("Please enter Full name", alert());
		// The failed name check must send nothing, so the server log must not yet contain shopsPm.
		assertFalse(read(log).contains("shopsPm"));

		type(mail, R.id.editFullName, "Ali Rahman");
		send(mail);
		assertEquals("Your enquiry has been sent to the seller.", reply());
		// A guest enquiry has an empty from field. Its message has the ad's listing URL appended
		// in HTML after the text.
		assertTrue(read(log).contains("enquiry #1 for ad 5001 stored: {\"from\":\"\",\"name\":\"Ali Rahman\","
				+ "\"email\":\"ali@mail.example\",\"contact\":\"91112222\",\"title\":\"Enquiry on \\\"iPhone 12 64GB, like new\\\"\","
				+ "\"message\":\"Is it still available?<br/><br/> Your listing URL:<br/><a href=\\\"http://www.listings.example/ads/5001\\\">"));
		// With a success reply whose message is empty, the app shows its own default text instead.
		emptyReplies = answering(EMPTY_MESSAGE);
		send(mail);
		assertEquals("Sent successfully, user will contact you shortly", reply());
		done();
		assertTrue(mail.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertSame(detail, screen(main, "TAB_HOME"));
	}

	@Test
	public void guestEnquiryChecksEmailAndContactAndReportsAnUnreachableServer() throws Exception {
		HomeContactEmailActivity mail = enquiry(detail(0));
		type(mail, R.id.editFullName, "Ali Rahman");
		type(mail, R.id.editMail, "ali@mail");
		// Checks come in order: "ali@mail" fails the e-mail format first, then the empty contact
		// number stops the send.
		send(mail);
		assertEquals("Please enter a valid email address", alert());
		type(mail, R.id.editMail, "ali@mail.example");
		send(mail);
		assertEquals("Please enter your contact number", alert());

		type(mail, R.id.editContactNumber, "91112222");
		type(mail, R.id.editMailContent, "Is it still available?");
		// The silent server keeps the request pending, so the progress dialog stays up. Closing
		// the socket fails the connection, which the app reports as no connection before finishing
		// the screen.
		ServerSocket silent = silentServer();
		send(mail);
		assertTrue(progressShowing());
		silent.close();
		assertEquals("No internet connection", reply());
		done();
		assertTrue(mail.isFinishing());
	}

	@Test
	public void loggedInEnquiryCarriesTheUserName() throws Exception {
		String log = ownServer();
		logIn(main = launch(), "tester@mail.example", "secret12");
		main.findViewById(R.id.flTabHome).performClick();
		HomeContactEmailActivity mail = enquiry(openAd(main, 0));
		// When logged in, the full-name row is hidden and the stored enquiry's from field carries
		// the login name.
		assertEquals(View.GONE, mail.findViewById(R.id.llFullName).getVisibility());
		type(mail, R.id.editMailContent, "Can you do 400?");
		send(mail);
		assertEquals("Your enquiry has been sent to the seller.", reply());
		assertTrue(read(log).contains("enquiry #1 for ad 5001 stored: {\"from\":\"tester@mail.example\""));
		emptyReplies = answering(EMPTY_MESSAGE);
		send(mail);
		assertEquals("Sent successfully, user will contact you shortly", reply());
	}

	private static ShareDialog share(HomeAdDetailActivity detail) {
		detail.findViewById(R.id.btnRight).performClick();
		return (ShareDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void shareByEmailStartsTheChooserWithTitleAndLink() {
		HomeAdDetailActivity detail = detail(0);
		ShareDialog dialog = share(detail);
		assertEquals("Twitter|Facebook|Email|", labels(dialog));
		tapRow(choices(dialog), 2);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent. Returning RESULT_OK to the detail's parent
		// group closes the share dialog.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" iPhone 12 64GB, like new"));
		assertEquals("http://www.listings.example/ads/5001", send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(detail.getParent()).receiveResult(chooser, Activity.RESULT_OK, null);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void shareOnTwitterOpensTheTwitterPageWithTheLink() {
		HomeAdDetailActivity detail = detail(0);
		tapRow(choices(share(detail)), 0);
		Intent twitter = nextStarted();
		assertEquals(ShareTwitterActivity.class.getName(), twitter.getComponent().getClassName());
		// The sign-in screen finishes during setup. Its result is handed to the detail's parent,
		// which then shows a web dialog loading the status URL with the listing link.
		ShareTwitterActivity started = start(ShareTwitterActivity.class, twitter);
		assertTrue(started.isFinishing());
		shadowOf(detail.getParent()).receiveResult(twitter, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		ShareTwitterDialog dialog = (ShareTwitterDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView page = (WebView) dialog.findViewById(R.id.wvTwitter);
		assertEquals("https://mobile.twitter.com/home?status=http://www.listings.example/ads/5001", shadowOf(page).getLastLoadedUrl());
		dialog.findViewById(R.id.btnTwitterDone).performClick();
		assertFalse(dialog.isShowing());
	}

	private static String feed() {
		// Wraps every message logged under the tag in '|', so a contains check matches a whole
		// entry.
		StringBuilder feed = new StringBuilder("|");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			feed.append(item.msg).append('|');
		}
		return feed.toString();
	}

	@Test
	public void shareOnFacebookSignsInKeepsTheSessionAndPostsTheFeed() {
		HomeAdDetailActivity detail = detail(0);
		// The first share logs an authorize step and stores an access token. The second finds the
		// token kept and logs no authorize step, yet posts the same feed fields.
		for (int share = 0; share < 2; share++) {
			ShadowLog.clear();
			tapRow(choices(share(detail)), 1);
			Intent facebook = nextStarted();
			ShareFacebookActivity signIn = start(ShareFacebookActivity.class, facebook);
			assertTrue(signIn.isFinishing());
			assertNotNull(signIn.getPreferences(Activity.MODE_PRIVATE).getString("access_token", null));
			assertEquals(share == 0, feed().contains("|authorize app="));
			shadowOf(detail.getParent()).receiveResult(facebook, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
			String feed = feed();
			assertTrue(feed.contains("|feed: link=http://www.listings.example/ads/5001|"));
			assertTrue(feed.contains("|feed: caption=iPhone 12 64GB, like new|"));
			assertTrue(feed.contains("|feed: name=iPhone 12 64GB, like new|"));
			assertTrue(feed.contains("|feed: description=Bought a year ago, no scratches. Comes with the box and a spare cable.|"));
			assertTrue(feed.contains("|feed: picture=http://img.adsite.example/ads/5001/88101_m.jpg|"));
		}
	}

	@Test
	public void aCancelledFacebookSignInPostsNothing() {
		HomeAdDetailActivity detail = detail(0);
		tapRow(choices(share(detail)), 1);
		// The log is cleared after the tap but before the result, so any feed entry would have to
		// come from the cancelled result.
		ShadowLog.clear();
		shadowOf(detail.getParent()).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		assertFalse(feed().contains("feed"));
	}
}
