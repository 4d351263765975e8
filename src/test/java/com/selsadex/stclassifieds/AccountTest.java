/*
 * Robolectric tests that drive the app's account flows through AppDriver helpers against a test
 * server: registration, login, logout, the session check at start and the profile screen. Each
 * test launches MainTabActivity, switches tabs by clicking their frames and reads the screen on
 * top of a tab with screen(main, tag). Server calls finish asynchronously, so results are polled
 * with waitUntil and alerts are read back with alertText. Tests share one existing account and
 * create fresh names with uniqueName or newUser.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.business.ShopAd;
import com.selsadex.stclassifieds.gui.EMoreType;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.MoreItem;
import com.selsadex.stclassifieds.gui.MoreMyProfileActivity;
import com.selsadex.stclassifieds.gui.MyAccountLoginActivity;
import com.selsadex.stclassifieds.gui.MyAccountMainActivity;
import com.selsadex.stclassifieds.gui.MyAccountRegistrationActivity;
import com.selsadex.stclassifieds.gui.MyAccountTermOfServiceActivity;
import com.selsadex.stclassifieds.gui.PostAdCreatorActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Name of the preferences file that holds user_id, kept apart from the default preferences
	 * where the profile fields are checked.
	 */
	private static final String PREFS = "vn.com.smartservice.postad";

	/**
	 * Calls useServer(PORT) after every test, including failed ones, so the server chosen during
	 * one test does not carry over into the next.
	 */
	@After
	public void ownServer() {
		useServer(PORT);
	}

	@Test
	public void registerChecksTheNameRegistersAndLogsTheUserIn() throws Exception {
		MainTabActivity main = launch();
		Activity reg = openRegistration(main);
		String name = uniqueName();
		fillRegistration(reg, name, "Ana", "81234567");
		reg.findViewById(R.id.btnMyAccountRegister).performClick();
		// Registration completes asynchronously, so the test polls for the success alert instead
		// of asserting straight after the click.
		waitUntil("registration", () -> "Registration Successful!".equals(alertText()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountMainActivity);
		// The name check answers "fail" for a name that is now taken, against "success" for a
		// fresh one in the next test.
		assertEquals("fail", account("ml-check-username-api.php", "username", name));
		assertTrue(Session.isLogin());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(reg).contains("Password"));

		// Leaving the tab and coming back must still show the account page, not the login screen.
		main.findViewById(R.id.flTabHome).performClick();
		main.findViewById(R.id.flTabMyAccount).performClick();
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountMainActivity);
		main.findViewById(R.id.flTabPostAd).performClick();
		Activity creator = screen(main, "TAB_POSTAD");
		assertTrue(creator instanceof PostAdCreatorActivity);
		// The Post Ad form fills its email field with the registered user name.
		assertEquals(name, ((TextView) creator.findViewById(R.id.edtPostAdEmail)).getText().toString());
		main.findViewById(R.id.flTabHome).performClick(); // else the next start reopens the Post Ad tab
	}

	@Test
	public void registrationTermsLinkFieldChecksAndATakenName() throws Exception {
		MainTabActivity main = launch();
		Activity reg = openRegistration(main);
		reg.findViewById(R.id.txtMyAccountTermService).performClick();
		MyAccountTermOfServiceActivity terms = start(MyAccountTermOfServiceActivity.class,
				waitForStart(MyAccountTermOfServiceActivity.class));
		terms.findViewById(R.id.btnTermOfServiceDone).performClick();
		assertTrue(terms.isFinishing());
		// Pausing and resuming the main activity after the terms screen finishes brings the
		// registration screen back on top of its tab.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		reg = screen(main, "TAB_MYACCOUNT");
		assertTrue(reg instanceof MyAccountRegistrationActivity);
		String name = uniqueName();
		// Each row breaks one field (empty first name, a user name with no @, a seven-digit
		// mobile) and gives the alert expected; these alerts appear at once, so no wait is used.
		String[][] cases = {
				{ name, "", "81234567", "Please enter your first name" },
				{ "ana.lee", "Ana", "81234567", "Please enter a valid email address" },
				{ name, "Ana", "8123456", "Please enter a valid phone number.\n Maximum character is 8 numeric 8 char" } };
		for (String[] c : cases) {
			fillRegistration(reg, c[0], c[1], c[2]);
			reg.findViewById(R.id.btnMyAccountRegister).performClick();
			assertEquals(c[3], alertText());
		}
		// None of the invalid forms reached the server, so no progress dialog is left and the
		// fresh name is still free.
		assertFalse(progressShowing());
		assertEquals("success", account("ml-check-username-api.php", "username", name));

		// This is the account used for login in other tests, so the server refuses it as taken.
		fillRegistration(reg, "tester@mail.example", "Ana", "81234567");
		reg.findViewById(R.id.btnMyAccountRegister).performClick();
		waitUntil("refusal", () -> "This user name already exists. Please try a different username".equals(alertText()));
		assertFalse(progressShowing());
		assertFalse(Session.isLogin());

		// Back from registration returns the tab to the login screen, and that screen stays after
		// a tab switch.
		reg.getParent().onBackPressed();
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountLoginActivity);
		main.findViewById(R.id.flTabHome).performClick();
		main.findViewById(R.id.flTabMyAccount).performClick();
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountLoginActivity);
	}

	@Test
	public void loginStoresTheProfileAndShowsMyAds() {
		MainTabActivity main = launch();
		Activity myAds = logIn(main, "tester@mail.example", "secret12");
		ListView list = (ListView) myAds.findViewById(R.id.myaccount_main_list);
		// My ads fill in asynchronously; each one listed must belong to the logged-in user's id
		// 7731.
		waitUntil("my ads", () -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertEquals("7731", ((ShopAd) list.getAdapter().getItem(i)).getUser_id());
		}
		assertTrue(Session.isLogin());
		// The login name is stored as user_id in PREFS, while first name and mobile go to the
		// default preferences.
		assertEquals("tester@mail.example", Utils.getPrefString(myAds, PREFS, "user_id"));
		assertEquals("Mei Ling", PreferenceManager.getDefaultSharedPreferences(myAds).getString("FirstName", ""));
		assertEquals("91234567", PreferenceManager.getDefaultSharedPreferences(myAds).getString("Mobile", ""));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(myAds).contains("Password"));
	}

	@Test
	public void loginAndRegistrationShowTheLoadingDialogWhileTheServerIsAsked() throws Exception {
		MainTabActivity main = launch();
		main.findViewById(R.id.flTabMyAccount).performClick();
		Activity login = screen(main, "TAB_MYACCOUNT");
		type(login, R.id.editMyAccountLoginEmail, "tester@mail.example");
		type(login, R.id.editMyAccountLoginPassword, "secret12");
		// The silent server is opened before the click so the request is still pending when the
		// main looper is idled, which lets the test see the loading dialog.
		ServerSocket silent = silentServer();
		login.findViewById(R.id.btnMyAccountLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progressShowing());
		// Closing it makes the login request fail, which shows the same refusal as a wrong
		// password and keeps the login screen.
		silent.close();
		waitUntil("refusal", () -> "Invalid user or password entered".equals(alertText()));
		assertFalse(progressShowing());
		assertSame(login, screen(main, "TAB_MYACCOUNT"));

		Activity reg = openRegistration(main);
		fillRegistration(reg, uniqueName(), "Ana", "81234567");
		silent = silentServer();
		reg.findViewById(R.id.btnMyAccountRegister).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progressShowing());
		silent.close();
		// For registration the failed name check only dismisses the dialog and leaves the
		// registration screen on top.
		waitUntil("name check refused", () -> !progressShowing());
		assertSame(reg, screen(main, "TAB_MYACCOUNT"));
	}

	@Test
	public void loginChecksEmptyFieldsThenThePassword() {
		MainTabActivity main = launch();
		main.findViewById(R.id.flTabMyAccount).performClick();
		Activity login = screen(main, "TAB_MYACCOUNT");
		// Empty fields are caught before any request, the user name first and then the password.
		String[][] cases = { { "", "secret12", "User name must not be null" },
				{ "tester@mail.example", "", "Password must not be null" } };
		for (String[] c : cases) {
			type(login, R.id.editMyAccountLoginEmail, c[0]);
			type(login, R.id.editMyAccountLoginPassword, c[1]);
			login.findViewById(R.id.btnMyAccountLogin).performClick();
			assertEquals(c[2], alertText());
			assertFalse(progressShowing());
		}
		// Only the password changes here; the user name typed for the second case stays in place.
		type(login, R.id.editMyAccountLoginPassword, "wrong1");
		login.findViewById(R.id.btnMyAccountLogin).performClick();
		waitUntil("refusal", () -> "Invalid user or password entered".equals(alertText()));
		assertFalse(Session.isLogin());
		assertSame(login, screen(main, "TAB_MYACCOUNT"));
		// A refused login leaves user_id unset, which reads back as the empty string.
		assertEquals("", Utils.getPrefString(login, PREFS, "user_id"));
	}

	@Test
	public void forgotPasswordAsksThenOpensTheResetPage() {
		MainTabActivity main = launch();
		main.findViewById(R.id.flTabMyAccount).performClick();
		screen(main, "TAB_MYACCOUNT").findViewById(R.id.txtForgotYourPassword).performClick();
		assertEquals("You will be leaving the app and redirected to another page!", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent open;
		// Other activities may have been started earlier, so started intents are drained until the
		// ACTION_VIEW one; when none is left, open is null and the test fails.
		do {
			open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(open.getAction()));
		assertEquals("http://accounts.example/RegAuth2/catsPasswordChallenge.html", open.getDataString());
	}

	@Test
	public void startAsksTheServerWhetherTheSessionIsStillLoggedIn() throws Exception {
		// A fresh user logs in once, and the next launch must find that session still valid.
		String name = newUser();
		logIn(launch(), name, "pass123");

		MainTabActivity main = launch();
		assertTrue(Session.isLogin());
		main.findViewById(R.id.flTabMyAccount).performClick();
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountMainActivity);

		// Logging the user out on the server directly makes the following launch drop the local
		// session too.
		account("ml-logout-api.php", "username", name);
		main = launch();
		assertFalse(Session.isLogin());
		main.findViewById(R.id.flTabMyAccount).performClick();
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountLoginActivity);
	}

	@Test
	public void signOutAsksThenTellsTheServerAndLogsOut() throws Exception {
		String name = newUser();
		MainTabActivity main = launch();
		logIn(main, name, "pass123");
		main.findViewById(R.id.flTabMore).performClick();
		ListView more = (ListView) screen(main, "TAB_MORE").findViewById(R.id.more_main_list);
		// When signed in, the last More row is sign out, and clickRow at position 4 is expected to
		// reach it.
		assertEquals(EMoreType.eSignout, lastRow(more).geteType());

		clickRow(more, 4);
		assertEquals("Do you want to sign out?", alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Session.isLogin());

		clickRow(more, 4);
		press(DialogInterface.BUTTON_POSITIVE);
		// The row turns into sign in once the logout call returns, and the server then reports the
		// user as logged out.
		waitUntil("sign out", () -> lastRow(more).geteType() == EMoreType.eSignin);
		assertFalse(Session.isLogin());
		assertEquals("logout", account("ml-is-authenticate-api.php", "username", name));
		main.findViewById(R.id.flTabMyAccount).performClick();
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountLoginActivity);
	}

	@Test
	public void profileShowsTheUserOrAsksToSignInOrRegister() {
		MainTabActivity main = launch();
		main.findViewById(R.id.flTabMore).performClick();
		// Row 0 opens the profile; a guest gets a sign-in prompt instead, whose negative button
		// opens registration.
		clickRow((ListView) screen(main, "TAB_MORE").findViewById(R.id.more_main_list), 0);
		assertEquals("Please sign in to your account to view this page", alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountRegistrationActivity);
		// Back returns the tab to the login screen before the test logs in.
		screen(main, "TAB_MYACCOUNT").getParent().onBackPressed();

		logIn(main, "tester@mail.example", "secret12");
		main.findViewById(R.id.flTabMore).performClick();
		clickRow((ListView) screen(main, "TAB_MORE").findViewById(R.id.more_main_list), 0);
		Activity profile = screen(main, "TAB_MORE");
		assertTrue(profile instanceof MoreMyProfileActivity);
		assertEquals("Mei Ling", text(profile, R.id.txtProfileFirstName));
		assertEquals("Tan", text(profile, R.id.txtProfileLastName));
		assertEquals("tester@mail.example", text(profile, R.id.txtProfileMail));
		assertEquals("91234567", text(profile, R.id.txtProfileMobile));
	}

	/**
	 * From the login screen of the My Account tab, the register button pushes the registration
	 * screen onto the same tab.
	 */
	private static Activity openRegistration(MainTabActivity main) {
		main.findViewById(R.id.flTabMyAccount).performClick();
		screen(main, "TAB_MYACCOUNT").findViewById(R.id.btnMyAccountLoginRegister).performClick();
		Activity reg = screen(main, "TAB_MYACCOUNT");
		assertTrue(reg instanceof MyAccountRegistrationActivity);
		return reg;
	}

	/**
	 * Password, last name and dial code never vary, so callers reach each validation rule through
	 * the user name, first name and mobile alone.
	 */
	private static void fillRegistration(Activity reg, String name, String firstName, String mobile) {
		type(reg, R.id.editMyAccountUserName, name);
		type(reg, R.id.editMyAccountPassword, "pass123");
		type(reg, R.id.editMyAccountFirstName, firstName);
		type(reg, R.id.editMyAccountLastName, "Lee");
		type(reg, R.id.editMyAccountDialCode, "65");
		type(reg, R.id.editMyAccountMobileNumber, mobile);
	}

	private static MoreItem lastRow(ListView list) {
		return (MoreItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	/**
	 * A fresh row view is passed to performItemClick so the list's item click listener runs as it
	 * would for a tap; the position doubles as the id.
	 */
	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * nanoTime makes each name differ, so registrations do not collide with names already taken on
	 * the server.
	 */
	private static String uniqueName() {
		return "user" + System.nanoTime() + "@mail.example";
	}

	/** Posts the fields to an account endpoint of the stub server and returns the reply's status. */
	private static String account(String path, String... fields) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		// Only the status string of the JSON reply is returned; a reply without status makes
		// getString throw JSONException.
		return new JSONObject(post("http://api.adboard.example/adboard/" + path, fields)).getString("status");
	}
}
