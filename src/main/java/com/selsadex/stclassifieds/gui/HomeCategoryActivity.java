/*
 * Shows the home tab's top-level category list inside a HomeGroupActivity and opens either the
 * sub-category screen for a tapped category or the ad list for a search. The list loads through
 * FillCatList, and only when the tab host's current tab is the home tab. The loader reads a
 * category JSON string cached in preferences, and first fetches and caches it from PostAdManager
 * when the cache is missing or empty. It parses the string into lstCat on the background thread
 * and passes the list to the adapter on the main thread. Before starting each child screen, the
 * code sets the shared statics HomeGroupActivity.selected_index and
 * HomeAdListActivity.CALLING_ACTIVITY_ID. A broadcast receiver, live only between onResume and
 * onPause, switches the group to a no-internet screen.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.selsadex.stclassifieds.business.Category;
import com.selsadex.stclassifieds.business.CategoryContainer;
import com.selsadex.stclassifieds.business.PostAdManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;

/**
 * Category List
 */
public class HomeCategoryActivity extends Activity {
	/**
	 * Only fillCategoryList adds to this list, and nothing in this class clears it, so each load
	 * appends the parsed categories to whatever is already there.
	 */
	private ArrayList<Category> lstCat = new ArrayList<Category>();
	private CategoryItemAdapter adapter;

	/**
	 * Taken from getParent(). The cast means this screen must run inside a HomeGroupActivity,
	 * which starts the child screens and owns the progress dialog.
	 */
	private HomeGroupActivity parentGroup;
	private EditText searchBox;
	private InputMethodManager inputManager;

	private Button btnCancel;

	/**
	 * Message codes for mHandler.
	 */
	private static final int DOWNLOAD_DATA_START = 0;
	private static final int DOWNLOAD_DATA_END = 1;
	private static final int DOWNLOAD_DATA = 2;
	/**
	 * Handling UPDATE_SEARCH_BOX empties the search box, and the text watcher then makes the clear
	 * button INVISIBLE.
	 */
	protected static final int UPDATE_SEARCH_BOX = 3;

	private Button btnSearch;
	private AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_category_list);

		ATUtil.initAT(this);
		ATUtil.sendATTag("Home", "2", Session.isLogin());

		parentGroup = (HomeGroupActivity) getParent();
		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
		setupHeader();

		ListView categoryList = (ListView) findViewById(R.id.home_category_list);
		adapter = new CategoryItemAdapter(this);
		categoryList.setAdapter(adapter);

		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent gotoSubCategoryIntent = new Intent(getApplicationContext(),
						HomeSubCategoryActivity.class);

				// The item comes from the adapter. Only its id and name are passed on, as the
				// CATEGORY_LIST and MAIN_CATEGORY_NAME extras.
				Category categoryItem = (Category) categoryList
						.getItemAtPosition(position);

				gotoSubCategoryIntent.putExtra("CATEGORY_LIST", categoryItem.getId());
				gotoSubCategoryIntent.putExtra("MAIN_CATEGORY_NAME",
						categoryItem.getName());

				// Set before each child screen starts: the sub-category index when opening the
				// sub-category list, the ad list index when opening the ad list.
				HomeGroupActivity.selected_index = HomeGroupActivity.HOME_SUB_CATEGORY_INDEX;
				parentGroup.startChildActivity(HomeGroupActivity.HOME_SUB_CATEGORY_ID, gotoSubCategoryIntent);
			}
		});

		// parentGroup.getParent() is the tab activity that holds the group.
		Utils.onClickLogo(this, parentGroup.getParent());

		searchBox = (EditText) findViewById(R.id.editSearch);
		searchBox.setOnEditorActionListener(mOnSearchListener);

		btnCancel = (Button) findViewById(R.id.btn_clear_search);
		// The button starts GONE. After the first edit, the watcher switches it between VISIBLE
		// and INVISIBLE, so from then on it keeps its space in the layout.
		btnCancel.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(UPDATE_SEARCH_BOX);
			}
		});

		alertDialog = new AlertDialog.Builder(getParent()).create();

		btnSearch = (Button) findViewById(R.id.btn_search);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// inputManager is assigned later in onCreate and again in onResume. It is
				// therefore set by the time a click can arrive.
				if (inputManager.isActive()) {
					inputManager
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// Only non-empty text is saved to the history table. The ad list still opens for
				// an empty box, with SEARCH_TEXT set to "". Unlike the keyboard path, this path
				// leaves the session category id as it is.
				if (searchBox.getText().toString().length() > 0) {
					DBAdapter db = new DBAdapter(getApplicationContext());
					db.open();
					db.insertHistory(searchBox.getText().toString());
					db.close();
				}

				// Start next activity
				HomeAdListActivity.CALLING_ACTIVITY_ID = HomeAdListActivity.HOME_CATEGORY;
				Intent gotoAdListIntent = new Intent(getApplicationContext(),
						HomeAdListActivity.class);

				gotoAdListIntent.putExtra("SEARCH_TEXT", searchBox.getText()
						.toString());
				HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_LIST_INDEX;
				parentGroup.startChildActivity(HomeGroupActivity.HOME_AD_LIST_ID, gotoAdListIntent);
			}
		});

		showHideClearButton();

		inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The group's parent is the MainTabActivity. Categories load automatically only when its
		// current tab is HOME_TAB.
		MainTabActivity mainTab = (MainTabActivity) parentGroup.getParent();
		int currentID = mainTab.getTabHost().getCurrentTab();
		Log.d(getClass().getName(), "Current ID : " + currentID);

		// Auto load category
		if (currentID == MainTabActivity.HOME_TAB) {
			new FillCatList().execute();
		}
	}

	private TextView.OnEditorActionListener mOnSearchListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (inputManager.isActive()) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

			// The platform passes IME_NULL when the Enter key is pressed. Only that case starts a
			// search; any other action just hides the keyboard. Returning false lets the editor's
			// default handling run as well.
			if (actionId == EditorInfo.IME_NULL) {
				DBAdapter db = new DBAdapter(getApplicationContext());

				if (searchBox.getText().toString().length() > 0) {
					db.open();
					db.insertHistory(searchBox.getText().toString());
					db.close();
				}
				// Start next activity
				HomeAdListActivity.CALLING_ACTIVITY_ID = HomeAdListActivity.HOME_CATEGORY;
				Intent gotoAdListIntent = new Intent(getApplicationContext(),
						HomeAdListActivity.class);
				gotoAdListIntent.putExtra("SEARCH_TEXT", searchBox.getText()
						.toString());
				// Clears the session category id before the ad list opens.
				Session.setCatID("");
				HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_LIST_INDEX;
				parentGroup.startChildActivity(HomeGroupActivity.HOME_AD_LIST_ID, gotoAdListIntent);
			}
			return false;
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		// Pairs with unregisterReceiver in onPause, so the receiver listens only while this screen
		// is resumed.
		registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra("NoInternetHeader",
					getResources().getText(R.string.home));
			// The action string doubles as the child id for the no-internet screen inside the
			// group.
			parentGroup.startChildActivity("com.pelrezo.android.shopAds.action",
					startNoInternet);
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		// Back behaves normally except when the home tab is the root tab. There it asks to quit,
		// and OK ends the whole process.
		if (MainTabActivity.rootTab != MainTabActivity.HOME_TAB) {
			super.onBackPressed();

		} else {
			AlertDialog dlg = new AlertDialog.Builder(getParent())
					.setMessage(
							getResources().getString(R.string.quit_message))
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Ends the whole process, not just this activity or the tab
									// group.
									System.exit(0);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dlg.show();
		}
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// START shows the group's dialog and queues DOWNLOAD_DATA. That step starts a
			// FillCatList and queues END, which dismisses the dialog. execute returns at once, so
			// END is handled without waiting for the load to finish.
			case DOWNLOAD_DATA_START:
				parentGroup.showDialog(HomeGroupActivity.FINISH);
				mHandler.sendEmptyMessage(DOWNLOAD_DATA);
				break;

			case DOWNLOAD_DATA_END:
				parentGroup.dismissDialog(HomeGroupActivity.FINISH);
				break;

			case DOWNLOAD_DATA:
				new FillCatList().execute();
				mHandler.sendEmptyMessage(DOWNLOAD_DATA_END);
				break;

			case UPDATE_SEARCH_BOX:
				searchBox.setText("");
				break;
			default:
				break;
			}

			return true;
		}
	});

	/**
	 * Setup screen's header content
	 */
	public void setupHeader() {
		TextView title = (TextView) findViewById(R.id.txtCustomLabel);

		title.setText(R.string.home);

	}

	void showHideClearButton() {
		searchBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: typing "a" makes the button VISIBLE, and deleting it again makes it
				// INVISIBLE.
				if (s.length() > 0)
					btnCancel.setVisibility(View.VISIBLE);
				else
					btnCancel.setVisibility(View.INVISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED",
					"Category");

			return null;
		}
	}

	private class FillCatList extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// A null value and "" both count as no cache, and either one triggers a network fetch
			// with the argument "0".
			if (Utils.getPrefString(getApplicationContext(), "vn.com.smartservice.postad",
					"PREF_GSON_CATEGORY") == null
					|| Utils.getPrefString(getApplicationContext(),
							"vn.com.smartservice.postad", "PREF_GSON_CATEGORY").equals("")) {
				CategoryContainer[] lstCategory;
				try {

					lstCategory = PostAdManager.requestCategories("0");
				} catch (ClientProtocolException e) {

					// Each failure returns some text other than "SUCCESS". onPostExecute shows the
					// same time-out message for all of them and never displays this text.
					return "Our servers are busy. Please try again later.";
				} catch (TimeoutException e) {
					return "Timeout exception";
				} catch (IOException e) {
					return "com.pelrezo.android.shopAds.action";
				} catch (Exception e) {
					return "Server error";
				}

				Gson gson = new Gson();

				String gsonCat = gson.toJson(lstCategory);

				// The fetched array is stored as JSON, so later loads skip the network and only
				// parse.
				Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
						"PREF_GSON_CATEGORY", gsonCat);

			}
			// Runs on the background thread and fills lstCat. The adapter receives the list only
			// in onPostExecute, on the main thread.
			fillCategoryList();
			return "SUCCESS";
		}

		@Override
		protected void onPostExecute(String param) {

			if (!param.equals("SUCCESS")) {
				final AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup).create();
				alertTimeout.setMessage(getResources().getString(
						R.string.time_out_msg));
				alertTimeout.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertTimeout.show();
			} else {
				// setData alone does not redraw the list; notifyDataSetChanged makes the ListView
				// refresh.
				adapter.setData(lstCat);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void fillCategoryList() {
		/* Get Categories from the cached preference */
		String jsonCategory = Utils.getPrefString(getApplicationContext(),
				"vn.com.smartservice.postad", "PREF_GSON_CATEGORY");

		Gson gson = new Gson();

		// Parse the categories from the given JSON string

		CategoryContainer[] categoryList = gson.fromJson(jsonCategory,
				CategoryContainer[].class);

		// Gson returns null for a null or empty string, and in that case lstCat is left unchanged.
		if (categoryList != null) {

			for (CategoryContainer categoryContainer : categoryList) {
				lstCat.add(categoryContainer.getCat());
			}
		}
	}
}
