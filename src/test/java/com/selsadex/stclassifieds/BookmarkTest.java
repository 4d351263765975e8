/*
 * Drives the app against the stub server to check bookmarks: the detail screen's centre button
 * adds or removes a stored bookmark, the Bookmark tab lists the stored ads, a tapped row opens its
 * ad in the Home tab, and ticked rows can be deleted. Every test starts from a freshly launched
 * main tab screen. Helpers reach ads through the Home tab's category, sub-category and ad lists.
 * They read the bookmark table directly through DBAdapter, so each assertion can check both what
 * the screen shows and what was written to storage.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.selsadex.stclassifieds.DAL.DBAdapter;
import com.selsadex.stclassifieds.business.Bookmark;
import com.selsadex.stclassifieds.gui.BookmarkListActivity;
import com.selsadex.stclassifieds.gui.HomeAdDetailActivity;
import com.selsadex.stclassifieds.gui.HomeAdListActivity;
import com.selsadex.stclassifieds.gui.HomeGroupActivity;
import com.selsadex.stclassifieds.gui.MainTabActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/**
	 * The launched main tab screen, replaced before every test; every tab's current screen is
	 * looked up through it.
	 */
	private MainTabActivity main;

	@Before
	public void freshProcess() {
		// selected_index is static, so it outlives a test in the same JVM. Resetting it makes the
		// Home tab open on the category list, where openAdList waits for exactly three rows.
		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
		main = launch();
	}

	private static ArrayList<Bookmark> stored() {
		// Opens its own adapter on the application context and closes it after reading, so each
		// call sees every bookmark written so far without keeping a connection open between steps.
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		ArrayList<Bookmark> bookmarks = db.selectAllBookMark();
		db.close();
		return bookmarks;
	}

	/**
	 * The centre button of the detail is the bookmark toggle; its label reads "Bookmark" or
	 * "Bookmarked", and the tests compare the latter after trimming.
	 */
	private static Button bookmarkButton(HomeAdDetailActivity detail) {
		return (Button) detail.findViewById(R.id.btnCenter);
	}

	/** From the ad list shown in the Home tab, opens the ad of the given row. */
	private HomeAdDetailActivity openFromList(int row) {
		// Unlike openAd, this does not walk the categories: the Home tab must already show an ad
		// list, as it does after Back from a detail. Rows 0 and 1 are headers, so ad row n is list
		// position n + 2.
		HomeAdListActivity list = (HomeAdListActivity) screen(main, "TAB_HOME");
		waitUntil("ad list", () -> adRows(list).getCount() > 2);
		tapRow(adRows(list), 2 + row);
		return awaitDetail(main);
	}

	/** Bookmarks the ads of the given rows of the first sub-category, each from its detail, then Back. */
	private void bookmarkAds(int... rows) {
		// The list is opened once. Each Back from a detail returns to it, so the next row is
		// tapped there; rows (0, 1) give two bookmarks, the first two ads.
		openAdList(main, 0, 0);
		for (int row : rows) {
			bookmarkButton(openFromList(row)).performClick();
			pressBack(main);
		}
	}

	@Test
	public void bookmarkButtonStoresTheAdAndPressedAgainRemovesIt() {
		HomeAdDetailActivity detail = openAd(main, 0);
		Button button = bookmarkButton(detail);
		assertEquals("Bookmark", button.getText().toString());
		button.performClick();
		assertEquals("Bookmarked", button.getText().toString().trim());
		ArrayList<Bookmark> bookmarks = stored();
		assertEquals(1, bookmarks.size());
		Bookmark bookmark = bookmarks.get(0);
		// The stored values come from the server's detail of ad 5001. The field read as the icon's
		// local path holds the small-image URL.
		assertEquals("5001", bookmark.getId());
		assertEquals("iPhone 12 64GB, like new", bookmark.getTitle());
		assertEquals("2024-05-20 09:32:10", bookmark.getPostedDate());
		assertEquals("http://img.adsite.example/ads/5001/88101_s.jpg", bookmark.getIconLocalPath());

		// Reopening the same ad must show it as bookmarked, and a second press must delete its
		// row, leaving the table empty.
		pressBack(main);
		detail = openFromList(0);
		button = bookmarkButton(detail);
		assertEquals("Bookmarked", button.getText().toString().trim());
		button.performClick();
		assertEquals("Bookmark", button.getText().toString());
		assertTrue(stored().isEmpty());
	}

	private BookmarkListActivity bookmarksTab() {
		main.findViewById(R.id.flTabBookmark).performClick();
		return (BookmarkListActivity) screen(main, "TAB_BOOKMARK");
	}

	@Test
	public void bookmarksTabListsTheBookmarksAndATapOpensTheAdInHomeThenBackReturns() {
		BookmarkListActivity tab = bookmarksTab();
		// With nothing stored, the tab shows its note and hides the list.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.txtBookmark_note).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.bookmark_main_list).getVisibility());

		// openAdList reads the Home tab's screen, so the Home tab is brought to the front first.
		main.findViewById(R.id.flTabHome).performClick();
		bookmarkAds(0, 1);
		tab = bookmarksTab();
		assertEquals(View.GONE, tab.findViewById(R.id.txtBookmark_note).getVisibility());
		ListView rows = (ListView) tab.findViewById(R.id.bookmark_main_list);
		assertEquals(2, rows.getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Samsung Galaxy S21 Ultra", text(row, R.id.txtBookmarkTitle));
		assertEquals("2024-05-19 18:05:44", text(row, R.id.txtBookmarkPostedDate));
		ImageView photo = (ImageView) row.findViewById(R.id.imgBookmarkItem);
		// The row's photo loads after the row is built, so the test waits for a bitmap instead of
		// checking at once.
		waitUntil("photo", () -> photo.getDrawable() instanceof BitmapDrawable);

		// The tap switches to the Home tab. After unbookmarking and Back, the same Bookmark tab
		// instance returns with its list down from 2 rows to 1.
		tapRow(rows, 1);
		assertEquals(MainTabActivity.HOME_TAB, main.getTabHost().getCurrentTab());
		HomeAdDetailActivity detail = awaitDetail(main);
		assertEquals("Samsung Galaxy S21 Ultra", text(detail.getWindow().getDecorView(), R.id.txtAdDetailTitle));
		assertEquals("Bookmarked", bookmarkButton(detail).getText().toString().trim());
		bookmarkButton(detail).performClick();
		pressBack(main);
		assertEquals(MainTabActivity.BOOKMARK_TAB, main.getTabHost().getCurrentTab());
		assertSame(tab, screen(main, "TAB_BOOKMARK"));
		assertEquals(1, rows.getCount());
	}

	@Test
	public void aBookmarkOpensInHomeAlsoAfterTheContactDialogWasClosed() {
		bookmarkAds(0);
		// The contact dialog is closed by Back, not by a button, before leaving the detail. The
		// later bookmark tap must still open row 0's ad in Home.
		openFromList(1).findViewById(R.id.btnLeft).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		pressBack(main);
		tapRow((ListView) bookmarksTab().findViewById(R.id.bookmark_main_list), 0);
		HomeAdDetailActivity detail = awaitDetail(main);
		assertEquals("iPhone 12 64GB, like new", text(detail.getWindow().getDecorView(), R.id.txtAdDetailTitle));
	}

	private static CheckBox box(ListView rows, int position) {
		// Runs pending work first so the list has laid out its rows after a change.
		// getChildAt(position) equals the adapter position only while the list shows from its
		// first row.
		shadowOf(Looper.getMainLooper()).idle();
		return (CheckBox) rows.getChildAt(position).findViewById(R.id.cbBookmarkItem);
	}

	/**
	 * Overloads AppDriver's press(int), which presses an alert button; it clicks a view and then
	 * runs posted work, so visibility changes are applied before the asserts.
	 */
	private static void press(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tickedRowsShowTheBarCancelDropsTheSelectionDeleteRemovesThem() {
		// The bar is shown while any box is ticked. Cancel hides it and unticks. With three
		// bookmarks, deleting ticked rows 0 and 2 leaves only row 1's ad, both listed and stored.
		bookmarkAds(0, 1, 2);
		BookmarkListActivity tab = bookmarksTab();
		ListView rows = (ListView) tab.findViewById(R.id.bookmark_main_list);
		View bar = tab.findViewById(R.id.BookmarkButtonsLayout);
		assertEquals(View.GONE, bar.getVisibility());
		press(box(rows, 0));
		assertEquals(View.VISIBLE, bar.getVisibility());
		press(box(rows, 0));
		assertEquals(View.GONE, bar.getVisibility());

		press(box(rows, 1));
		press(tab.findViewById(R.id.btnCancel));
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(box(rows, 1).isChecked());

		press(box(rows, 0));
		press(box(rows, 2));
		tab.findViewById(R.id.btnDelete).performClick();
		// The row count is checked straight after the click; the bar is checked only after the
		// looper has run.
		assertEquals(1, rows.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("Samsung Galaxy S21 Ultra", text(rows.getChildAt(0), R.id.txtBookmarkTitle));
		assertEquals(1, stored().size());

		press(box(rows, 0));
		// Deleting the last row brings back the empty note and empties the table.
		press(tab.findViewById(R.id.btnDelete));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.txtBookmark_note).getVisibility());
		assertTrue(stored().isEmpty());
	}
}
