/*
 * Shows the subcategories of one main category inside the Home tab group and leads from them to
 * the ad list. The category id and name arrive as intent extras and are kept in static fields, so
 * later instances reuse them when no extras arrive. HomeGroupActivity's back handling also reads
 * the id. The list is parsed on a background task from a category tree cached as JSON in
 * preferences, on create and again on each resume. A tapped item, the search button or the
 * keyboard action sets HomeGroupActivity.selected_index and
 * HomeAdListActivity.CALLING_ACTIVITY_ID, then hands an ad-list intent to the parent group.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.DAL.DBAdapter;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.CategoryContainer;
import com.selsadex.stclassifieds.business.SubCategoryContainer;

import java.util.ArrayList;

public class HomeSubCategoryActivity extends Activity {
	private SubCategoryItemAdapter adapter;
	/**
	 * Static, so it keeps the last category id after this screen ends; it must be a decimal
	 * integer string, because onCreate and fillSubCatList both parse it.
	 */
	public static String _categoryId;
	/**
	 * Replaced as a whole by fillSubCatList on the background thread, then handed to the adapter
	 * on the UI thread in onPostExecute.
	 */
	private ArrayList<SubCategoryContainer> catList;
	private static String _categoryName = "";
	EditText searchBox;
	/**
	 * All navigation goes through the parent group's startChildActivity, so every screen opened
	 * from here stays inside the Home tab.
	 */
	private HomeGroupActivity parentGroup;
	private InputMethodManager inputManager;
	private Button btnCancel;
	private Button btnSearch;
	private AlertDialog alertDialog;

	private static final int DOWNLOAD_DATA_START = 0;
	private static final int DOWNLOAD_DATA_END = 1;
	private static final int DOWNLOAD_DATA = 2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_subcategory_list);
		parentGroup = (HomeGroupActivity) this.getParent();
		// Makes a later resume of the group restart this screen rather than the categories.
		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_SUB_CATEGORY_INDEX;
		
		// Get category ID and name passed in the intent
		Bundle extras = this.getIntent().getExtras();
		// With no extras, the id and name of the previous category stay in use.
		if (extras != null) {
			_categoryId = extras.getCharSequence("CATEGORY_LIST").toString();
			_categoryName = extras.getString("MAIN_CATEGORY_NAME");
			Log.v("Sub", _categoryId);
		}
		setupHeader(_categoryName);
		// Log AT Tracking
		ATUtil.initAT(this);
		// The tracking tag is the category id plus 3; for id "5" the tag is 8. A non-numeric id
		// throws here.
		int lvl2TagId = Integer.parseInt(_categoryId) + 3; 
		ATUtil.sendATTag("SubCategory_Page", 
				lvl2TagId + "", Session.isLogin());
				
		ListView subCategoryList = (ListView) findViewById(R.id.home_subcategory_list);
		adapter = new SubCategoryItemAdapter(this);
		subCategoryList.setAdapter(adapter);

		// Until onPostExecute hands catList to the adapter, the list stays empty; onResume, which
		// runs right after onCreate, starts a second load.
		new FillCatList().execute();

		/*
		 * Listener will be called when user click on a listitem
		 */
		subCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {

				// HOME_SUB_CATEGORY marks the list as opened from here. HomeGroupActivity sends
				// back elsewhere only for SEARCH_HISTORY.
				HomeAdListActivity.CALLING_ACTIVITY_ID = HomeAdListActivity.HOME_SUB_CATEGORY;

				// Go to AdList Activity with param: Advertisement List
				Intent gotoAdListIntent = new Intent(getApplicationContext(),
						HomeAdListActivity.class);
				// Get selected category info 
				SubCategoryContainer categoryItem = (SubCategoryContainer) subCategoryList.getItemAtPosition(position);
				// Both the subcategory id and the main category id (under AT_CAT_ID) are passed,
				// and the search text also goes into the static HomeAdListActivity.searchText.
				gotoAdListIntent.putExtra("CAT_ID", categoryItem.getSubcat().getId());
				gotoAdListIntent.putExtra("AT_CAT_ID", _categoryId);
				gotoAdListIntent.putExtra("MAIN_CATEGORY_NAME", categoryItem.getSubcat().getName());
				gotoAdListIntent.putExtra("SEARCH_TEXT", searchBox.getText().toString());
				HomeAdListActivity.searchText = searchBox.getText().toString();
				// Update selected_index to the ad list
				HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_LIST_INDEX;

				// Call group activity to start ad list activity
				parentGroup.startChildActivity(HomeGroupActivity.HOME_AD_LIST_ID,
						gotoAdListIntent);
			}
		});

		// Needs parentGroup, so it must stay after the getParent cast.
		Utils.onClickLogo(this, parentGroup.getParent());

		// Assigned after the item listener is built; that listener reads it only on a click, by
		// which time it is set.
		searchBox = (EditText) findViewById(R.id.editSearch);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

		searchBox.setOnEditorActionListener(mOnSearchListener);

		btnCancel = (Button) findViewById(R.id.btn_clear_search);
		// Hidden until the watcher from showHideClearButton sees text; that watcher hides it again
		// as INVISIBLE, which keeps its space in the layout.
		btnCancel.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});
		
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// inputManager is assigned later in onCreate and again in onResume, so it is set
				// before any click.
				if (inputManager.isActive()) {
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Only non-empty text is saved to the history table; the ad list opens either way,
				// carrying only the search text.
				if (searchBox.getText().toString().length() > 0) {
					DBAdapter db = new DBAdapter(getApplicationContext());
					db.open();
					db.insertHistory(searchBox.getText().toString());
					db.close();
				}
				HomeAdListActivity.CALLING_ACTIVITY_ID = HomeAdListActivity.HOME_SUB_CATEGORY;
				Intent gotoAdListIntent = new Intent(getApplicationContext(),
						HomeAdListActivity.class);
				gotoAdListIntent.putExtra(
						"SEARCH_TEXT", searchBox
								.getText().toString());
				// Update selected_index to the ad list
				HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_LIST_INDEX;
				parentGroup
				.startChildActivity(HomeGroupActivity.HOME_AD_LIST_ID,
						gotoAdListIntent);				
			}
		});

		showHideClearButton();

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		
		alertDialog = new AlertDialog.Builder(getParent()).create();
		
	}

	////////Get data, setup adapter and show on list view///////////////////////////
	private class FillCatList extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and writes only catList, which onPostExecute then reads on
			// the UI thread.
			fillSubCatList(Integer.valueOf(_categoryId));
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			adapter.setData(catList);
			adapter.notifyDataSetChanged();

		}
	}
	
	@Override
	public void onResume() {
		// Each resume reloads the header and the list and registers the receiver that onPause
		// unregisters; the two calls must stay paired, or unregisterReceiver throws.
		super.onResume();
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setupHeader(_categoryName);
		new FillCatList().execute();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, filter);

	}
	/**
	 * Any broadcast with the shared action replaces this screen with the no-internet screen,
	 * headed by the current category name.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra(
					"NoInternetHeader",
					_categoryName);
			parentGroup.startChildActivity(
					"com.pelrezo.android.shopAds.action",
					startNoInternet);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	public void onBackPressed() {
		// Offline, back shows the no-internet screen; online, it returns to the categories with
		// CLEAR_TOP.
		if (!Utils.isOnline(getApplicationContext())) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra(
					"NoInternetHeader",
					getResources().getText(R.string.home));
			parentGroup.startChildActivity(
					"com.pelrezo.android.shopAds.action",
					startNoInternet);
		} else {
			Intent backToCat = new Intent(getApplicationContext(),
					HomeCategoryActivity.class);
			backToCat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parentGroup.startChildActivity(
					HomeGroupActivity.HOME_CATEGORY_ID, backToCat);
		}
	}

	/**
	 * Runs on every editor action; only IME_NULL, the id sent for the enter key, starts the
	 * search. Unlike the button path, it also clears the session category id. Returning false
	 * leaves the default handling of the action in place.
	 */
	private TextView.OnEditorActionListener mOnSearchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (inputManager.isActive()) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			if (actionId == EditorInfo.IME_NULL) {
				DBAdapter db = new DBAdapter(
						HomeSubCategoryActivity.this.getApplicationContext());
				if (searchBox.getText().toString().length() > 0) {
					db.open();
					db.insertHistory(searchBox.getText()
							.toString());
					db.close();
				}
				HomeAdListActivity.CALLING_ACTIVITY_ID = HomeAdListActivity.HOME_SUB_CATEGORY;
				Intent gotoAdListIntent = new Intent(getApplicationContext(),
						HomeAdListActivity.class);
				gotoAdListIntent.putExtra(
						"SEARCH_TEXT", searchBox
								.getText().toString());
				// Update selected_index to the ad list
				HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_LIST_INDEX;
				Session.setCatID("");
				parentGroup
						.startChildActivity(HomeGroupActivity.HOME_AD_LIST_ID, gotoAdListIntent);
			}
			return false;
		}
	};

	public void setupHeader(String headerLabel) {
		TextView title = (TextView) findViewById(R.id.txtCustomLabel);
		title.setText(headerLabel);
	}

	void showHideClearButton() {
		// Each call adds another watcher, so this is called once, from onCreate.
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					btnCancel.setVisibility(View.VISIBLE);
				} else {
					btnCancel.setVisibility(View.INVISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * The cached preference must hold a category array, otherwise the loop has nothing to iterate.
	 * A category without id matches none. If no category id matches, catList stays an empty list.
	 */
	private void fillSubCatList(int catId) {
		// Reads the category tree cached as JSON in the given preference file under
		// PREF_GSON_CATEGORY.
		Gson gson = new Gson();
		String gsonCat = Utils.getPrefString(getApplicationContext(),
				"vn.com.smartservice.postad",
				"PREF_GSON_CATEGORY");
		CategoryContainer[] catContainer = gson.fromJson(
				gsonCat, CategoryContainer[].class);
		catList = new ArrayList<SubCategoryContainer>();
		for (CategoryContainer c : catContainer) {
			// Ids are compared as integers, so "07" matches catId 7, and the length check skips an
			// empty id before parseInt. The loop stops at the first match, so with duplicate ids
			// the earlier category wins.
			if (c.getCat().getId().length() > 0 && Integer.parseInt(c.getCat().getId()) == catId) {
				catList = c.getSubCat();
				break;
			}
		}
	}

	
	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {	

		@Override
		protected Void doInBackground(Void... params) {

			// Sends a ratings request for this page with the device id, off the UI thread.
			Utils.requestNetRatings(DeviceManager.getmDeviceID(), 
					"ST-CLASSIFIEDS-ANDROID-FEED", "Subcategory");

			return null;
		}
		
	}

}
