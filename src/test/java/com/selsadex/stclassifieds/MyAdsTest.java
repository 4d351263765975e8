/*
 * Drives the My Account ads dashboard. Tests log in and filter ads by status through the options
 * dialog. They also open an owner's ad to use its five action buttons, and edit an ad through the
 * post-ad form. Some tests use ads already on the test account's server. Others create a fresh
 * user and ads by posting straight to the server API through post(), then read the server's state
 * back the same way to check what the app did. The @Before hook resets the static dashboard filter
 * to Published, and @After restores the default port for tests that switch it. Helpers find rows
 * by ad id rather than by position, and wait until the row appears.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrezo.android.libs.network.http.HttpHelper;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EDashboadStatus;
import com.selsadex.stclassifieds.business.ShopAd;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.MyAccountAdDetailActivity;
import com.selsadex.stclassifieds.gui.MyAccountMainActivity;
import com.selsadex.stclassifieds.gui.PostAdCreatorActivity;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My Account's ads: the list by status, the owner's ad screen (copy, delete, sold, publish) and editing. */
@RunWith(RobolectricTestRunner.class)
public class MyAdsTest {

	/**
	 * The server API that newAd, ads and the edit test call directly, bypassing the app.
	 */
	private static final String API = "http://api.adsite.example/ads/api/middle-layer.php";

	@After
	public void ownServer() {
		useServer(PORT);
	}

	@Before
	public void publishedFilter() {
		// The filter is static, so a status left selected by one test would otherwise set the next
		// test's first list.
		AccountManager.set_myAccountAction(EDashboadStatus.ePublished);
	}

	@Test
	public void myAdsListsEachStatusWithItsDateCategoryAndPrice() {
		// logIn returns the My Ads screen, which shows Published first.
		Activity myAds = logIn(launch(), "tester@mail.example", "secret12");
		assertRow(myAds, 5013, "Published: 21-May-2024 06:02 PM", "Furniture", "S$ 120.00");
		// Each case gives the filter label, ad id, date prefix, category and price. The saved ad
		// has an empty date, and the sold ad shows Sold in place of a price.
		String[][] cases = { { "Saved Ads", "5015", "", "Laptops & Computers", "S$ 900.00" },
				{ "Pending Ads", "5016", "Submitted: 23-May-2024 09:15 AM", "Cameras", "S$ 550.00" },
				{ "Rejected Ads", "5017", "Rejected: 07-May-2024 01:00 PM", "Motorcycles", "S$ 3800.00" },
				{ "Expired Ads", "5018", "Expired: 04-Feb-2024 03:45 PM", "Furniture", "S$ 200.00" },
				{ "Sold Ads", "5014", "Sold: 11-May-2024 10:30 AM", "Cars", "Sold" } };
		for (String[] c : cases) {
			choose(myAds, c[0]);
			// The option button's text becomes the chosen filter.
			assertEquals(c[0], text(myAds, R.id.btn_myaccount_change_option));
			assertRow(myAds, Integer.parseInt(c[1]), c[2], c[3], c[4]);
		}
	}

	@Test
	public void aFilterWithNoAdsShowsTheTextAndTheLinkToPostAd() throws Exception {
		MainTabActivity main = launch();
		// A fresh user has no ads, so the empty text and the post-ad link appear instead of the
		// list.
		Activity myAds = logIn(main, newUser(), "pass123");
		TextView link = (TextView) myAds.findViewById(R.id.txtMyAccountNoAdHyperLink);
		waitUntil("no ads", () -> link.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, myAds.findViewById(R.id.txtMyAccountNoAd).getVisibility());
		assertEquals("You have no ads here.", text(myAds, R.id.txtMyAccountNoAd));
		assertEquals(View.GONE, myAds.findViewById(R.id.myaccount_main_list).getVisibility());
		assertEquals("Post an ad now", link.getText().toString());
		// The stub answers the Sold request with an error object. The dashboard reports it with
		// the time-out text and hides the empty text.
		com.sun.net.httpserver.HttpServer errors = answering("{\"st701\":{\"error_message\":[{\"error_info\":\"No user\"}]}}");
		choose(myAds, "Sold Ads");
		waitUntil("error", () -> "Connection timed out. Please try again later.".equals(alertText()));
		errors.stop(0);
		assertEquals(View.GONE, myAds.findViewById(R.id.txtMyAccountNoAd).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		// The link opens the post-ad form in its own tab.
		link.performClick();
		assertTrue(screen(main, "TAB_POSTAD") instanceof PostAdCreatorActivity);
		main.findViewById(R.id.flTabHome).performClick();
	}

	@Test
	public void aSavedAdIsCopiedDeletedAndSentForApproval() throws Exception {
		MainTabActivity main = launch();
		String user = newUser();
		// Creates a saved ad without a photo directly on the server.
		int ad = newAd(user, "Bar stool", null);
		Activity myAds = logIn(main, user, "pass123");
		choose(myAds, "Saved Ads");
		Activity detail = open(main, myAds, ad);
		assertEquals("Bar stool", text(detail, R.id.txtMyAccountAdDetailTitle));
		assertEquals("Furniture", text(detail, R.id.txtMyAccountAdDetailCategory).split(" > ")[1]);
		// Order as in assertClickable: a saved ad can be edited, copied, deleted and published,
		// but not marked sold.
		assertClickable(detail, true, true, true, true, false);

		// btnLeftCenter is Copy.
		detail.findViewById(R.id.btnLeftCenter).performClick();
		waitUntil("copy", () -> "Ad copied successfully".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		// Re-read after the alert, because the tab now shows the list rather than the detail.
		myAds = screen(main, "TAB_MYACCOUNT");
		assertEquals("Saved Ads", text(myAds, R.id.btn_myaccount_change_option));
		waitUntil("copy listed", () -> count(screen(main, "TAB_MYACCOUNT")) == 2);
		// Read from the server's Saved list, which the test expects to give the copy first. Its id
		// must differ from the original's.
		int copy = ads(user, "Saved").get(0);
		assertNotEquals(ad, copy);

		detail = open(main, myAds, ad);
		// btnCenter is Delete, which asks for confirmation before calling the server.
		detail.findViewById(R.id.btnCenter).performClick();
		assertEquals("Are you sure you want to delete this listing?", alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil("deletion", () -> "Ad deleted successfully".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		myAds = screen(main, "TAB_MYACCOUNT");
		waitUntil("list without the ad", () -> count(screen(main, "TAB_MYACCOUNT")) == 1);
		// Only the copy remains in the list.
		assertEquals(copy, ((ShopAd) ((ListView) myAds.findViewById(R.id.myaccount_main_list)).getAdapter().getItem(0)).getId());

		detail = open(main, myAds, copy);
		// btnRightCenter is Publish. The ad moves to Pending with today's submit date.
		detail.findViewById(R.id.btnRightCenter).performClick();
		waitUntil("publishing", () -> "Ad submitted successfully".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		myAds = screen(main, "TAB_MYACCOUNT");
		assertEquals("Pending Ads", text(myAds, R.id.btn_myaccount_change_option));
		assertRow(myAds, copy, "Submitted: " + today(),
				"Furniture", "S$ 80.00");
		// Once pending, the ad allows only Copy.
		assertClickable(open(main, myAds, copy), false, true, false, false, false);
		// The server's Saved list is now empty for this user.
		assertEquals("[]", ads(user, "Saved").toString());
	}

	@Test
	public void copyDeleteAndPublishShowTheLoadingDialogWhileTheServerIsAsked() throws Exception {
		MainTabActivity main = launch();
		Activity myAds = logIn(main, "tester@mail.example", "secret12");
		choose(myAds, "Saved Ads");
		// Ad 5015 is the test account's saved ad on the server.
		Activity detail = open(main, myAds, 5015);
		// A new silent server for each action, since assertLoadingUntilRefused closes the one it
		// is given.
		ServerSocket silent = silentServer();
		detail.findViewById(R.id.btnLeftCenter).performClick();
		assertLoadingUntilRefused(silent, "Ad copying failed. Please try again");
		silent = silentServer();
		detail.findViewById(R.id.btnCenter).performClick();
		// Confirms the delete prompt, which is what sends the held request.
		press(AlertDialog.BUTTON_POSITIVE);
		assertLoadingUntilRefused(silent, "Ad deleting failed. Please try again");
		silent = silentServer();
		detail.findViewById(R.id.btnRightCenter).performClick();
		assertLoadingUntilRefused(silent, "Ad publishing failed. Please try again");
	}

	@Test
	public void markAsSoldMovesTheAdToSoldAndUnmarkMovesItBack() {
		MainTabActivity main = launch();
		Activity myAds = logIn(main, "tester@mail.example", "secret12");
		choose(myAds, "Expired Ads");
		Activity detail = open(main, myAds, 5018);
		// An expired ad allows Copy, Delete and Mark sold.
		assertClickable(detail, false, true, true, false, true);
		// btnRight marks the ad sold. The list then switches to Sold Ads with today's date and
		// Sold in the price column.
		detail.findViewById(R.id.btnRight).performClick();
		waitUntil("marked", () -> "Listing has been marked as sold".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		myAds = screen(main, "TAB_MYACCOUNT");
		assertEquals("Sold Ads", text(myAds, R.id.btn_myaccount_change_option));
		assertRow(myAds, 5018, "Sold: " + today(),
				"Furniture", "Sold");

		// On a sold ad the same button unmarks it. The dashboard goes back to Published, and the
		// ad returns to Expired with its old date and price.
		open(main, myAds, 5018).findViewById(R.id.btnRight).performClick();
		waitUntil("unmarked", () -> "Ad has been unmarked as sold.".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		myAds = screen(main, "TAB_MYACCOUNT");
		assertEquals("Published Ads", text(myAds, R.id.btn_myaccount_change_option));
		choose(myAds, "Expired Ads");
		assertRow(myAds, 5018, "Expired: 04-Feb-2024 03:45 PM", "Furniture", "S$ 200.00");
	}

	@Test
	public void actionsTheServerCannotAnswerReportFailureAndStayOnTheAd() throws Exception {
		MainTabActivity main = launch();
		Activity myAds = logIn(main, "tester@mail.example", "secret12");
		choose(myAds, "Expired Ads");
		Activity detail = open(main, myAds, 5018);
		// Every action from here on calls the port given by closedPort(). Each failure leaves the
		// detail screen in place.
		useServer(closedPort());
		detail.findViewById(R.id.btnLeftCenter).performClick();
		waitUntil("copy refused", () -> "Ad copying failed. Please try again".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		detail.findViewById(R.id.btnCenter).performClick();
		// Confirms the delete prompt so the request is attempted.
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil("deletion refused", () -> "Ad deleting failed. Please try again".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		detail.findViewById(R.id.btnRight).performClick();
		waitUntil("refusal", () -> "Mark as sold failed".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		assertSame(detail, screen(main, "TAB_MYACCOUNT"));
	}

	@Test
	public void editFillsTheFormWithTheAdAndItsPhotoAndUpdatesTheAd() throws Exception {
		MainTabActivity main = launch();
		String user = newUser();
		// Uploads a photo first, so the new ad can carry the filename the server returns.
		String photo = HttpHelper.uploadFile("http://api.adsite.example/ads/ml-photo-upload-api.php",
				java.util.Collections.singletonMap("file", "stubs/server/photos/88107.jpg")).getString("filename");
		int ad = newAd(user, "Oak bookshelf", photo);
		Activity myAds = logIn(main, user, "pass123");
		choose(myAds, "Saved Ads");
		// btnLeft is Edit. It opens the post-ad form in its tab, filled from the ad.
		open(main, myAds, ad).findViewById(R.id.btnLeft).performClick();
		Activity form = screen(main, "TAB_POSTAD");
		assertTrue(form instanceof PostAdCreatorActivity);
		assertEquals("Edit Ad", text(form, R.id.txtCustomLabel));
		assertEquals("Oak bookshelf", text(form, R.id.edtPostAdCreatorTitle));
		// The price shows as the text 80.0, the value the ad was created with.
		assertEquals("80.0", text(form, R.id.edtPostAdCreatorPrice));
		// The first photo slot's delete button shows once the ad's photo is loaded.
		waitUntil("photo", () -> form.findViewById(R.id.imgBtnPostAdCreatorImg1Delete).getVisibility() == View.VISIBLE);

		Spinner sub = (Spinner) form.findViewById(R.id.spPostAdCreatorSubCategory);
		// Waits until the sub-category spinner holds the ad's category before changing the title
		// and saving.
		waitUntil("sub-category", () -> "Furniture".equals(sub.getSelectedItem()));
		((TextView) form.findViewById(R.id.edtPostAdCreatorTitle)).setText("Oak bookshelf, 5 shelves");
		form.findViewById(R.id.btnRight).performClick();
		waitUntil("update", () -> "Your ad has been updated".equals(alertText()));
		press(AlertDialog.BUTTON_POSITIVE);
		// After the update the app switches to tab 2, the account tab, still filtered to Saved.
		assertEquals(2, main.getTabHost().getCurrentTab());
		myAds = screen(main, "TAB_MYACCOUNT");
		assertEquals("Saved Ads", text(myAds, R.id.btn_myaccount_change_option));
		waitUntil("edited ad listed", () -> count(screen(main, "TAB_MYACCOUNT")) == 1);
		// Reads the ad back from the server: it has the new title and still one photo.
		JSONObject edited = reply(API + "?action=ads", "username", user, "status", "Saved").getJSONArray("ads").getJSONObject(0);
		assertEquals("Oak bookshelf, 5 shelves", edited.getString("title"));
		assertEquals(1, edited.getInt("shop_photos_count"));

		choose(screen(main, "TAB_MYACCOUNT"), "Sold Ads");
		Activity noSold = screen(main, "TAB_MYACCOUNT");
		// This user has no sold ads, so the empty text shows and the list holds no rows.
		waitUntil("no sold ads", () -> noSold.findViewById(R.id.txtMyAccountNoAd).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) noSold.findViewById(R.id.myaccount_main_list)).getCount());
		// From here the link opens the plain post-ad form, headed Post Ad rather than Edit Ad.
		noSold.findViewById(R.id.txtMyAccountNoAdHyperLink).performClick();
		assertEquals("Post Ad", text(screen(main, "TAB_POSTAD"), R.id.txtCustomLabel));
		main.findViewById(R.id.flTabHome).performClick();
	}

	@Test
	public void anOpenAdOutlastsATabSwitchAndBackFromTheListGoesHome() {
		MainTabActivity main = launch();
		open(main, logIn(main, "tester@mail.example", "secret12"), 5013);
		// Switching away and back keeps the ad's detail screen in the account tab.
		main.findViewById(R.id.flTabHome).performClick();
		main.findViewById(R.id.flTabMyAccount).performClick();
		Activity detail = screen(main, "TAB_MYACCOUNT");
		assertTrue(detail instanceof MyAccountAdDetailActivity);
		waitUntil("details", () -> "Ikea sofa, 3-seater".equals(text(detail, R.id.txtMyAccountAdDetailTitle)));

		// A hardware back key, down then up, returns the tab to the list. The list then survives
		// another tab switch.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		main.findViewById(R.id.flTabHome).performClick();
		main.findViewById(R.id.flTabMyAccount).performClick();
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountMainActivity);

		// Choosing a filter from the detail screen's option button returns to the list with that
		// filter set.
		choose(open(main, screen(main, "TAB_MYACCOUNT"), 5013), "Rejected Ads");
		Activity myAds = screen(main, "TAB_MYACCOUNT");
		assertEquals("Rejected Ads", text(myAds, R.id.btn_myaccount_change_option));
		// Back on the list screen's parent group moves to tab 0.
		myAds.getParent().onBackPressed();
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	/** Picks a filter in the options dialog of the screen (the list or an ad). */
	private static void choose(Activity screen, String filter) {
		// Opens the options dialog and clicks each item equal to the label. A label not in the
		// list clicks nothing.
		screen.findViewById(R.id.btn_myaccount_change_option).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.myaccount_list_options);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			if (options.getAdapter().getItem(i).equals(filter)) {
				options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
			}
		}
		// Runs pending main-thread work so the choice takes effect before the caller reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adapter position of the ad with this id, or -1 while the list does not hold it.
	 */
	private static int position(Activity myAds, int adId) {
		ListView list = (ListView) myAds.findViewById(R.id.myaccount_main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ShopAd) list.getAdapter().getItem(i)).getId() == adId) {
				return i;
			}
		}
		return -1;
	}

	private static void assertRow(Activity myAds, int adId, String date, String category, String price) {
		ListView list = (ListView) myAds.findViewById(R.id.myaccount_main_list);
		// Waits for the row before building its view from the adapter.
		waitUntil("row of ad " + adId, () -> position(myAds, adId) >= 0);
		View row = list.getAdapter().getView(position(myAds, adId), null, list);
		String shown = ((TextView) row.findViewById(R.id.txtMyAccountAdPostedDate)).getText().toString();
		// Needs both a matching prefix and equal emptiness. Any text starts with the empty string,
		// so without the second test an empty expected date would accept every shown date.
		assertTrue(shown + " is " + date, shown.startsWith(date) && date.isEmpty() == shown.isEmpty());
		assertEquals(category, ((TextView) row.findViewById(R.id.txtMyAccountAdCategory)).getText().toString());
		assertEquals(price, ((TextView) row.findViewById(R.id.txtMyAccountAdPrice)).getText().toString());
	}

	/** The loading dialog shows while the silent server holds the call; once it drops the call, the failure is told. */
	private static void assertLoadingUntilRefused(ServerSocket silent, String failure) throws Exception {
		// Lets the click's work run so the loading dialog can appear before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progressShowing());
		// Closing the silent socket drops the held call, so the action fails and raises its alert.
		silent.close();
		waitUntil(failure, () -> failure.equals(alertText()));
		assertFalse(progressShowing());
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private static String today() {
		// Today in the list's day-month-year form with a short month name, in the default locale.
		// Callers match it as a prefix because the time part varies.
		return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
	}

	private static int count(Activity myAds) {
		return ((ListView) myAds.findViewById(R.id.myaccount_main_list)).getAdapter().getCount();
	}

	/** Taps the ad's row and waits for its details. */
	private static Activity open(MainTabActivity main, Activity myAds, int adId) {
		ListView list = (ListView) myAds.findViewById(R.id.myaccount_main_list);
		// The list loads asynchronously, so the helper waits for the row before tapping it.
		waitUntil("row of ad " + adId, () -> position(myAds, adId) >= 0);
		int i = position(myAds, adId);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Activity detail = screen(main, "TAB_MYACCOUNT");
		assertTrue(detail instanceof MyAccountAdDetailActivity);
		// The title filling in marks that the ad's details have arrived from the server.
		waitUntil("details of ad " + adId, () -> text(detail, R.id.txtMyAccountAdDetailTitle).length() > 0);
		return detail;
	}

	/** Edit, Copy, Delete, Publish, Mark/Unmark sold. */
	private static void assertClickable(Activity detail, boolean... expected) {
		// Button ids in the same order as the expected flags. Each call must pass at least five
		// flags, or indexing past the array's end fails.
		int[] ids = { R.id.btnLeft, R.id.btnLeftCenter, R.id.btnCenter, R.id.btnRightCenter, R.id.btnRight };
		for (int i = 0; i < ids.length; i++) {
			assertEquals("button " + i, expected[i], detail.findViewById(ids[i]).isClickable());
		}
	}

	/**
	 * post() is given the url and alternating names and values, and its reply is parsed as one
	 * JSON object.
	 */
	private static JSONObject reply(String url, String... fields) throws Exception {
		return new JSONObject(post(url, fields));
	}

	/** A Saved ad of the user in Home & Living > Furniture, with the uploaded photo if one is given. */
	private static int newAd(String user, String title, String photo) throws Exception {
		// Fields go as alternating names and values. Without a photo, the photo total is 0 and
		// ShopPhotoUrl1 is passed as null.
		String success = reply(API + "?action=adEdit", "username", user, "flag_status", "save", "ad_main_category_id", "2",
				"shop_category_id", "201", "shop_type", "I want to Sell", "title", title, "description", "Solid wood.",
				"condition", "Used", "price", "80.0", "last_name", "Lee", "display_name", "Lee, Ana", "email", user,
				"phone", "81234567", "shopPhotoTotal", photo == null ? "0" : "1", "ShopPhotoUrl1", photo,
				"ShopPhotoMain1", "1").getJSONObject("st701").getString("success");
		// Takes the new id from the success text: the regex keeps the digits after "shopsAdId :",
		// so text holding "shopsAdId :1234" gives 1234. Text without that pattern stays whole, and
		// parseInt then throws.
		return Integer.parseInt(success.replaceAll(".*shopsAdId :(\\d+).*", "$1"));
	}

	/** The ids of the user's ads in one dashboard status, as the server has them. */
	private static List<Integer> ads(String user, String status) throws Exception {
		// Reads the server's list for the status and keeps each ad's id, in the server's order.
		JSONArray rows = reply(API + "?action=ads", "username", user, "status", status).getJSONArray("ads");
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < rows.length(); i++) {
			ids.add(rows.getJSONObject(i).getInt("id"));
		}
		return ids;
	}

}
