/*
 * Drives the Home tab through Robolectric, with the static AppDriver helpers doing the launching,
 * navigating and waiting. Each test launches a fresh tab host. It then walks the categories,
 * sub-categories, the ad list and an ad's detail screen, and checks the text these screens show
 * and the dialogs they raise. Some tests point the app at another server, such as a closed port or
 * a stub with one reply. They rely on the @After hook to point it back at PORT, so that server
 * does not carry over to the next test. The tests treat the first two list rows as non-ad rows, so
 * a page of ten ads counts twelve rows.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrezo.android.libs.gui.HackyViewPager;
import com.pelrezo.common.Constants;
import com.selsadex.stclassifieds.business.ShopAd;
import com.selsadex.stclassifieds.gui.HomeAdDetailActivity;
import com.selsadex.stclassifieds.gui.HomeAdListActivity;
import com.selsadex.stclassifieds.gui.HomeCategoryActivity;
import com.selsadex.stclassifieds.gui.HomeGroupActivity;
import com.selsadex.stclassifieds.gui.HomeSubCategoryActivity;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.SwitchImageDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The tab host launched before each test. home() reads the Home tab's current screen from it.
	 */
	private MainTabActivity main;

	@Before
	public void freshProcess() {
		// The selected index is static, so it is reset before launching. This makes each test
		// start Home on the categories screen, whatever an earlier test left in the field.
		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
		main = launch();
	}

	@After
	public void tearDown() {
		// Points the app back at the default port after every test, since several tests switch it
		// to a closed port or a stub.
		useServer(PORT);
	}

	/**
	 * The Home tab swaps its screen as the tests navigate, so callers call this again after each
	 * step instead of keeping an old reference.
	 */
	private Activity home() {
		return screen(main, "TAB_HOME");
	}

	/**
	 * True only while the latest alert dialog is open. The null check covers a test in which no
	 * alert has been created yet.
	 */
	private static boolean alertShowing() {
		return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
	}

	@Test
	public void browseCategoriesSubCategoriesAndAds() {
		// Opens the ad list of category 0, sub-category 0. The header then carries that
		// sub-category's name.
		HomeAdListActivity list = openAdList(main, 0, 0);
		assertEquals("Mobile Phones", text(list.getWindow().getDecorView(), R.id.txtCustomLabel));
		ListView rows = adRows(list);
		// The two leading rows plus the first page of ten ads.
		assertEquals(2 + 10, rows.getCount());
		// Position 2 is the first ad, right after the two leading rows.
		View first = rows.getAdapter().getView(2, null, rows);
		assertEquals("iPhone 12 64GB, like new", text(first, R.id.txtAdListItemTitle));
		assertEquals("Published: 20-May-2024 09:32 AM", text(first, R.id.txtAdListItemPostedDate));
		assertEquals("Electronics > Mobile Phones", text(first, R.id.txtAdListItemCategory));
		assertEquals("Offer Price: " + Constants.UNIT + "450.00", text(first, R.id.txtAdListItemPrice));
		ImageView thumbnail = (ImageView) first.findViewById(R.id.imgHomeAdItem);
		// The thumbnail loads asynchronously, so the test polls until the image view holds a
		// bitmap.
		waitUntil("thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
		// Position 2 + 7 = 9 is the eighth ad. Its price line reads as a wanted price rather than
		// an offer price.
		assertEquals("Wanted Price: " + Constants.UNIT + "600.00",
				text(rows.getAdapter().getView(2 + 7, null, rows), R.id.txtAdListItemPrice));
	}

	/**
	 * Selects the position, then runs pending main-looper work so layout catches up. For position
	 * 0 only, it keeps scrolling up by half the list height until row 0 is first and its top is
	 * not above the list, at most 50 times. This way the pull-down drag that follows starts with
	 * the list fully at its top, and a list that cannot move further cannot hang the test.
	 */
	private static void scrollTo(ListView rows, int position) {
		rows.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; position == 0 && i < 50 && (rows.getFirstVisiblePosition() > 0 || rows.getChildAt(0).getTop() < 0); i++) {
			rows.scrollListBy(-rows.getHeight() / 2);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A finger drag on the list, from one height to another. */
	private static void drag(View widget, float fromY, float toY) {
		// Every event shares the down time t. The moves are spaced 10 ms apart and the up comes at
		// t + 50, so the widget sees one continuous gesture at x = 100.
		long t = SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Four equal steps. For a drag from 300 to 100 the moves land at 250, 200, 150 and 100, so
		// the widget sees a gradual move rather than a single jump.
		for (int i = 1; i <= 4; i++) {
			widget.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
		}
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void pullingUpLoadsTheNextPageUntilNoMoreAndPullingDownReloads() {
		HomeAdListActivity list = openAdList(main, 0, 0);
		PullToRefreshListView widget = (PullToRefreshListView) list.findViewById(R.id.home_ads_list);
		ListView rows = adRows(list);
		// Starting from the last row, an upward drag (300 to 100) pulls from the end of the list
		// and asks for the next page.
		scrollTo(rows, rows.getCount() - 1);
		drag(widget, 300, 100);
		// The test takes the widget's second child as the footer. Its going back to GONE marks
		// that a load has finished.
		View footer = widget.getChildAt(1);
		// The second page adds two ads, giving twelve ad rows after the two leading rows.
		waitUntil("second page", () -> footer.getVisibility() == View.GONE && rows.getCount() == 2 + 12);
		// Twelve rows must give twelve distinct ids, which shows the second page repeated none of
		// the first page's ads.
		java.util.Set<Integer> ids = new java.util.HashSet<Integer>();
		for (int i = 2; i < rows.getCount(); i++) {
			ids.add(((ShopAd) rows.getItemAtPosition(i)).getId());
		}
		assertEquals(12, ids.size());

		// A further pull past the last page leaves the count at twelve ads and puts the
		// no-more-results text into the footer label.
		scrollTo(rows, rows.getCount() - 1);
		drag(widget, 300, 100);
		TextView footerLabel = (TextView) footer.findViewById(R.id.pull_to_refresh_text);
		waitUntil("no more results", () -> footer.getVisibility() == View.GONE
				&& footerLabel.getText().toString().equals(Constants.NO_MORE_RESULT));
		assertEquals(2 + 12, rows.getCount());

		// Pulling down from the top reloads from page one and drops the two extra ads.
		scrollTo(rows, 0);
		drag(widget, 100, 300);
		waitUntil("first page again", () -> rows.getCount() == 2 + 10);
	}

	@Test
	public void aFailedLoadMoreOrReloadShowsTheTimeOutAndLeavesTheListAsItWas() throws Exception {
		HomeAdListActivity list = openAdList(main, 0, 0);
		PullToRefreshListView widget = (PullToRefreshListView) list.findViewById(R.id.home_ads_list);
		ListView rows = adRows(list);
		View footer = widget.getChildAt(1);
		// From here on the app calls the port given by closedPort(). Both the load-more and the
		// reload must then fail with the time-out alert.
		useServer(closedPort());
		scrollTo(rows, rows.getCount() - 1);
		drag(widget, 300, 100);
		waitUntil("time-out", HomeTest::alertShowing);
		assertEquals(main.getString(R.string.time_out_msg), alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		// After a failed load-more the footer is hidden again.
		assertEquals(View.GONE, footer.getVisibility());

		scrollTo(rows, 0);
		drag(widget, 100, 300);
		waitUntil("time-out", HomeTest::alertShowing);
		assertEquals(main.getString(R.string.time_out_msg), alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		// A failed reload must clear the progress dialog and keep the list visible with its first
		// page of ten ads.
		assertFalse(progressShowing());
		assertEquals(View.VISIBLE, widget.getVisibility());
		assertEquals(2 + 10, rows.getCount());
	}

	@Test
	public void tappingAnAdShowsItsDetailAndThePhotoViewerPagesItsPhotos() {
		HomeAdDetailActivity detail = openAd(main, 0);
		View screen = detail.getWindow().getDecorView();
		assertEquals("iPhone 12 64GB, like new", text(screen, R.id.txtAdDetailTitle));
		assertEquals("Offer Price: " + Constants.UNIT + "450.00", text(screen, R.id.txtAdDetailPrice));
		assertEquals("Posted: 20-May-2024 09:32 AM", text(screen, R.id.txtAdDetailPostedDate));
		assertEquals("Electronics > Mobile Phones", text(screen, R.id.txtAdDetailCategory));
		assertEquals("User: Lim, Alan", text(screen, R.id.txtUser));
		assertTrue(text(screen, R.id.txtAdDetailDescription).startsWith("Bought a year ago"));
		// The counter shows the first of two photos.
		assertEquals("(1/2)", text(screen, R.id.txtHomeAdNoImg));
		ImageView photo = (ImageView) screen.findViewById(R.id.imgAdDetail);
		waitUntil("photo", () -> photo.getDrawable() instanceof BitmapDrawable);

		// Tapping the photo opens the viewer, which is read back as the latest dialog Robolectric
		// recorded.
		photo.performClick();
		SwitchImageDialog viewer = (SwitchImageDialog) ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		assertEquals("1/2", text(viewer.getWindow().getDecorView(), R.id.txtImageNumber));
		HackyViewPager pager = (HackyViewPager) viewer.findViewById(R.id.gallery);
		// The pager holds one page per photo, matching the (1/2) counter on the detail screen.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// Runs the page-change work so the counter text updates to the second photo.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/2", text(viewer.getWindow().getDecorView(), R.id.txtImageNumber));
		// The test takes the pager's last child as the newly shown page. Its image loads
		// asynchronously.
		ImageView page = (ImageView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.imageMain);
		waitUntil("medium photo", () -> page.getDrawable() instanceof BitmapDrawable);
		// This button closes the viewer.
		viewer.findViewById(R.id.btnViewPostAdImg).performClick();
		assertFalse(viewer.isShowing());
	}

	@Test
	public void anAdTheServerDoesNotKnowShowsTheErrorDialog() {
		// An id the test expects the server to reject. It is set in the static field before the
		// detail screen starts.
		HomeAdDetailActivity.shopAdID = 99999;
		((HomeGroupActivity) home().getParent()).startChildActivity("Listing Detail",
				new Intent(home(), HomeAdDetailActivity.class));
		waitUntil("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server error", shadowOf(error).getMessage().toString());
		// Confirming the error alert takes Home back to the categories screen.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home() instanceof HomeCategoryActivity);
	}

	@Test
	public void aStoredCategoryWithoutIdLeavesTheOthersBrowsable() throws Exception {
		// With one stored category lacking an id, the list still loads rows beyond the two leading
		// ones.
		storeCategoryWithoutId(main);
		assertTrue(adRows(openAdList(main, 0, 0)).getCount() > 2);
	}

	@Test
	public void aDetailReplyThatDoesNotParseOrHoldsNoAdShowsTheServerError() throws Exception {
		// Opening and leaving one ad leaves Home on the ad list, whose rows the loop taps
		// directly.
		openAd(main, 0);
		pressBack(main);
		// An empty ad array and an error object must both end in the same server-error alert.
		for (String reply : new String[] { "{\"ads\":[]}",
				"{\"st701\":{\"error_message\":[{\"error_info\":\"Ad not found\"}]}}" }) {
			// The stub returns this reply. It is stopped and the default port restored before the
			// assertions.
			HttpServer server = answering(reply);
			// Row 3 is the second ad, after the two leading rows.
			tapRow(adRows(home()), 3);
			waitUntil("error for " + reply, HomeTest::alertShowing);
			server.stop(0);
			useServer(PORT);
			assertEquals("Server error", alertText());
			press(AlertDialog.BUTTON_POSITIVE);
			// Waits for the list to come back before the next reply is tried.
			waitForAdList(main);
		}
	}

	@Test
	public void backWalksDetailListSubCategoriesCategoriesThenAsksToQuit() {
		openAd(main, 0);
		pressBack(main);
		assertTrue(home() instanceof HomeAdListActivity);
		pressBack(main);
		assertTrue(home() instanceof HomeSubCategoryActivity);
		// Back from the list lands on the sub-categories of the category the ad belongs to.
		assertEquals("Electronics", text(home().getWindow().getDecorView(), R.id.txtCustomLabel));
		pressBack(main);
		assertTrue(home() instanceof HomeCategoryActivity);
		// Back on the categories screen asks whether to quit instead of leaving.
		pressBack(main);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit_message), shadowOf(quit).getMessage().toString());
		// Answering no closes the dialog and keeps the app running.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quit.isShowing());

		// Switching away and back shows Home still on the categories screen.
		main.switchTab(MainTabActivity.MORE_TAB);
		main.switchTab(MainTabActivity.HOME_TAB);
		assertTrue(home() instanceof HomeCategoryActivity);
	}

	@Test
	public void logoAndHomeFooterReturnToTheCategories() {
		// The logo on the ad detail screen sends Home straight back to the categories.
		openAd(main, 0).findViewById(R.id.imgSPHLogo).performClick();
		assertTrue(home() instanceof HomeCategoryActivity);
		pressBack(main);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit_message), shadowOf(quit).getMessage().toString());
		quit.dismiss();
		openAdList(main, 0, 0);
		// The Home footer also returns from an ad list to the categories.
		main.findViewById(R.id.flTabHome).performClick();
		assertTrue(home() instanceof HomeCategoryActivity);

		openAd(main, 0);
		main.findViewById(R.id.flTabMore).performClick();
		// The logo on the More tab's screen resets Home too, while Home is not the tab on display.
		screen(main, "TAB_MORE").findViewById(R.id.imgSPHLogo).performClick();
		assertTrue(home() instanceof HomeCategoryActivity);

		ListView categories = (ListView) home().findViewById(R.id.home_category_list);
		// The three categories must load before a row can be tapped.
		waitUntil("categories", () -> categories.getAdapter().getCount() == 3);
		tapRow(categories, 2);
		assertTrue(home() instanceof HomeSubCategoryActivity);
		// Leaving Home for another tab and coming back resets it from sub-categories to
		// categories.
		main.findViewById(R.id.flTabBookmark).performClick();
		main.findViewById(R.id.flTabHome).performClick();
		assertTrue(home() instanceof HomeCategoryActivity);
	}

	@Test
	public void subCategoryWithoutAdsShowsNoResults() {
		// Category 1, sub-category 1 has no ads, so the no-results text replaces the list.
		HomeAdListActivity list = openAdList(main, 1, 1);
		assertEquals(View.VISIBLE, list.findViewById(R.id.txtNo_Search).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.home_ads_list).getVisibility());
	}
}
