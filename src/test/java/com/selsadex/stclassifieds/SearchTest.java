/*
 * Drives keyword search through the real Home and More screens and checks the listed ads and the
 * saved search history. Each test launches the app, waits for the three Home categories, then
 * types into the Home search box. It searches either with the button or with the keyboard's Enter
 * action. It reads results from the shown ad list, whose first two rows are not ads. It reads the
 * history straight from the app database.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.selsadex.stclassifieds.DAL.DBAdapter;
import com.selsadex.stclassifieds.business.ShopAd;
import com.selsadex.stclassifieds.gui.HomeAdListActivity;
import com.selsadex.stclassifieds.gui.HomeCategoryActivity;
import com.selsadex.stclassifieds.gui.HomeGroupActivity;
import com.selsadex.stclassifieds.gui.HomeSubCategoryActivity;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.MoreMainActivity;
import com.selsadex.stclassifieds.gui.MoreSearchHistoryActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search by keyword from the Home screens, and the search history in More. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Set by launchToCategories; every helper that finds the current Home screen reads it, so a
	 * test must launch before searching.
	 */
	private MainTabActivity main;

	@Before
	public void freshProcess() {
		// selected_index is static, so each test puts it back on the category screen before the
		// app launches.
		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
	}

	@After
	public void tearDown() {
		// Points the app back at the default server, undoing tests that switch to a closed port.
		useServer(PORT);
	}

	private Activity home() {
		// The activity currently shown inside the Home tab, which changes as the test moves from
		// categories to subcategories to the ad list.
		return screen(main, "TAB_HOME");
	}

	/** Starts the app and waits for the Home categories. */
	private ListView launchToCategories() {
		main = launch();
		ListView categories = (ListView) home().findViewById(R.id.home_category_list);
		// Categories load in the background, so searching before all three rows arrive would race
		// the start-up.
		waitUntil("categories", () -> categories.getAdapter().getCount() == 3);
		return categories;
	}

	/** Types a word into the search box of the Home screen shown. */
	private EditText type(String word) {
		EditText box = (EditText) home().findViewById(R.id.editSearch);
		box.requestFocus();
		box.setText(word);
		return box;
	}

	private void searchButton(String word) {
		type(word);
		home().findViewById(R.id.btn_search).performClick();
	}

	private void searchKey(String word) {
		// IME_NULL is what the Enter key sends; the second test shows that IME_ACTION_DONE does
		// not start a search.
		type(word).onEditorAction(EditorInfo.IME_NULL);
	}

	private static String ids(Activity list) {
		ListView rows = adRows(list);
		StringBuilder ids = new StringBuilder();
		// Starts at position 2 because the first two rows are not ads (12 rows hold 10 ads); e.g.
		// 5 rows give positions 2, 3, 4 and so "5001 5006 5008".
		for (int i = 2; i < rows.getCount(); i++) {
			ids.append(' ').append(((ShopAd) rows.getItemAtPosition(i)).getId());
		}
		// Drops the leading space from the first append; with no ads the result is "".
		return ids.toString().trim();
	}

	private static void waitForIds(Activity list, String ids) {
		// Also requires the ad list to be visible, so a matching but hidden list does not end the
		// wait.
		waitUntil("ads " + ids, () -> ids(list).equals(ids) && list.findViewById(R.id.home_ads_list).getVisibility() == View.VISIBLE);
	}

	private static String title(Activity screen) {
		return text(screen.getWindow().getDecorView(), R.id.txtCustomLabel);
	}

	private static List<String> history() {
		// Opens its own adapter on the application context, reads every saved keyword in stored
		// order and closes it again.
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		List<String> keywords = db.selectAllHistory();
		db.close();
		return keywords;
	}

	@Test
	public void searchFromSubCategoriesAdListAndCategoriesListsTheMatchesAndSavesEachKeywordOnce() {
		// Row 0 opens the first category's subcategories, so the first search starts from a
		// subcategory screen.
		tapRow(launchToCategories(), 0);
		assertTrue(home() instanceof HomeSubCategoryActivity);
		searchKey("iphone");
		HomeAdListActivity list = waitForAdList(main);
		assertEquals("Search Results", title(list));
		assertEquals("5001 5006 5008", ids(list));

		// A second search from the ad list reuses the same list activity, which is why the same
		// list is waited on again.
		searchButton("Galaxy");
		waitForIds(list, "5002");
		// Upper-case "PIXEL" still finds ad 5003.
		searchKey("PIXEL");
		waitForIds(list, "5003");
		assertEquals("Search Results", title(list));

		// Two backs leave the result list and the subcategories, returning to the category screen.
		pressBack(main);
		pressBack(main);
		assertTrue(home() instanceof HomeCategoryActivity);
		searchButton("iphone");
		waitForIds(waitForAdList(main), "5001 5006 5008");
		// "iphone" was searched twice but is stored once, in first-use order, with its typed case
		// kept.
		assertEquals(Arrays.asList("iphone", "Galaxy", "PIXEL"), history());
	}

	@Test
	public void emptyKeywordListsAllAdsUnsavedOnlyTheKeyboardsEnterSearchesAndFailuresShowTheTimeOut() throws Exception {
		launchToCategories();
		searchButton("");
		HomeAdListActivity list = waitForAdList(main);
		// An empty keyword lists all 10 ads after the 2 leading rows, and saves nothing to
		// history.
		assertEquals(2 + 10, adRows(list).getCount());
		assertEquals(Arrays.asList(), history());

		// The Done action must not search: after the looper idles the old list still shows and
		// history stays empty.
		type("macbook").onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.findViewById(R.id.home_ads_list).getVisibility());
		assertEquals(Arrays.asList(), history());
		searchKey("macbook");
		waitUntil("no results", () -> list.findViewById(R.id.txtNo_Search).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.home_ads_list).getVisibility());

		// A closed port makes the next search fail, which must show the time-out message dialog.
		useServer(closedPort());
		searchButton("iphone");
		waitUntil("time-out", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.time_out_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void searchHistoryShowsTheKeywordsTappingOneShowsItsResultsBackReturnsAndClearEmptiesIt() {
		launchToCategories();
		searchButton("iphone");
		HomeAdListActivity list = waitForAdList(main);
		searchButton("galaxy");
		waitForIds(list, "5002");
		// Row 2 is the first ad; opening and leaving its detail screen must not disturb the
		// history.
		tapRow(adRows(list), 2);
		awaitDetail(main).findViewById(R.id.btnLeft).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();

		main.findViewById(R.id.flTabMore).performClick();
		ListView more = (ListView) screen(main, "TAB_MORE").findViewById(R.id.more_main_list);
		// Row 1 of the More list opens the search history.
		tapRow(more, 1);
		Activity history = screen(main, "TAB_MORE");
		ListView keywords = (ListView) history.findViewById(R.id.listSearchHistory);
		assertEquals(2, keywords.getAdapter().getCount());
		// Row 1 holds the second keyword, matching insertion order: iphone, then galaxy.
		assertEquals("galaxy", text(keywords.getAdapter().getView(1, null, keywords), R.id.txtSearchHistoryItem));

		// Tapping a keyword switches to the Home tab and reruns that search, filling the box with
		// the keyword.
		tapRow(keywords, 0);
		assertEquals(MainTabActivity.HOME_TAB, main.getTabHost().getCurrentTab());
		list = waitForAdList(main);
		waitForIds(list, "5001 5006 5008");
		assertEquals("Search Results", title(list));
		assertEquals("iphone", text(list.getWindow().getDecorView(), R.id.editSearch));

		// Back from those results returns to the More tab, still on the history screen.
		pressBack(main);
		assertEquals(MainTabActivity.MORE_TAB, main.getTabHost().getCurrentTab());
		history = screen(main, "TAB_MORE");
		assertTrue(history instanceof MoreSearchHistoryActivity);
		// Clear empties the database and hides the list in place.
		history.findViewById(R.id.btnClear).performClick();
		assertEquals(Arrays.asList(), history());
		assertEquals(View.GONE, history.findViewById(R.id.listSearchHistory).getVisibility());

		pressBack(main);
		assertTrue(screen(main, "TAB_MORE") instanceof MoreMainActivity);
		// Reopening the history after clearing shows the empty-state view and hides Clear and the
		// list.
		tapRow(more, 1);
		history = screen(main, "TAB_MORE");
		assertEquals(View.VISIBLE, history.findViewById(R.id.ll_no_search).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.btnClear).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.listSearchHistory).getVisibility());
	}
}
