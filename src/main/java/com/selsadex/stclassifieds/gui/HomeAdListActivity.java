/*
 * Shows a paged list of ads, filtered by a category id or by a search text, as a child screen
 * inside a HomeGroupActivity. Loads go through mHandler: DOWNLOAD_DATA_START shows the parent's
 * progress dialog and hides the list, and DOWNLOAD_DATA starts LoadListTask. LoadListTask fetches
 * page 1 in the background, then posts DOWNLOAD_DATA_END and HAVE_MORE_RESULT to restore the views
 * and pull labels. A pull up runs GetDataTask, which calls loadMoreList to fetch the next page and
 * append it to lstAd. The fields cat_id, searchText, limit and page are read when a request runs,
 * so the search button, keyboard search and intent extras set them before a load starts. Session
 * carries the category id, title and search key between screens.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Constants;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.DAL.DBAdapter;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AdListingContainer;
import com.selsadex.stclassifieds.business.PostAdManager;
import com.selsadex.stclassifieds.business.ShopAd;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;

@SuppressWarnings("unused")
public class HomeAdListActivity extends Activity {

	/**
	 * Message codes for mHandler. START queues DATA, DATA starts LoadListTask, and that task posts
	 * END and HAVE_MORE_RESULT when it succeeds.
	 */
	private final static int DOWNLOAD_DATA_START = 0;
	private final static int DOWNLOAD_DATA_END = 1;
	private final static int DOWNLOAD_DATA = 2;
	private final static int NO_MORE_RESULT = 3;
	private final static int HAVE_MORE_RESULT = 4;
	/**
	 * Codes for the screen that opened this list. CALLING_ACTIVITY_ID is static and is read here
	 * only in onBackPressed, where SEARCH_HISTORY sends the user back to the history tab.
	 */
	public static final int HOME_CATEGORY = 0;
	public static final int HOME_SUB_CATEGORY = 1;
	public static final int SEARCH_HISTORY = 2;
	public static final int OTHER = 3;
	public static int CALLING_ACTIVITY_ID = HOME_CATEGORY;
	/**
	 * True when the latest refresh was a pull up; NO_MORE_RESULT uses it to choose which
	 * direction's labels to change.
	 */
	private boolean isPullUp;
	private AdItemAdapter adapter;
	private ListView actualListView;
	private PullToRefreshListView adList;
	private InputMethodManager inputManager;
	private TextView txtNo_search;

	private AlertDialog alertDialog;
	/**
	 * Starts as an empty container, so size checks in mHandler and loadMoreList have a list to
	 * read before the first load. LoadListTask replaces it with the page 1 result, and
	 * loadMoreList appends to it.
	 */
	private AdListingContainer lstAd = new AdListingContainer();
	private HomeGroupActivity parentGroup;
	private Button btnCancel;
	private Button btnSearch;
	EditText searchBox;
	private TextView title;
	/**
	 * Static, so the value stays from an earlier instance of this screen until a search or
	 * setupHeader replaces it.
	 */
	public static String searchText;
	/**
	 * Empty means no category; both search paths set it to empty before loading, and onBackPressed
	 * goes to sub-categories only when it is non-empty.
	 */
	private String cat_id = "";
	/**
	 * Page size sent with each request; onCreate sets it to 10 before the first load.
	 */
	private int limit = 20;
	/**
	 * One-based page number: LoadListTask resets it to 1 and loadMoreList increments it before
	 * each extra request.
	 */
	private int page = 1;
	
	String catName;

	/**
	 * On the network-status action, replaces this child screen with NoInternetActivity and passes
	 * the category name as its header.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent it = new Intent(getApplicationContext(), NoInternetActivity.class);
			it.putExtra("NoInternetHeader", getIntent().getStringExtra("MAIN_CATEGORY_NAME"));
			parentGroup.startChildActivity("com.pelrezo.android.shopAds.action",it);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No Titlebar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_ad_item_list);

		ATUtil.initAT(this);

		// The screen must run inside HomeGroupActivity; the parent owns the progress dialog and
		// starts the next child screens.
		parentGroup = (HomeGroupActivity) getParent();
		// category name for the header
		catName = getIntent().getStringExtra("MAIN_CATEGORY_NAME");
		
		searchBox = (EditText) findViewById(R.id.editSearch);
		searchBox.setOnEditorActionListener(mOnSearchListener);
		
		// Must come after searchBox is found, because a SEARCH_TEXT extra makes setupHeader write
		// into the box; it also finds title and txtNo_search, which later code uses.
		setupHeader(catName);
		
		// close the keyboard on startup if it is open
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				
		searchBox.setOnEditorActionListener(mOnSearchListener);

		LayoutInflater inflater = getLayoutInflater();

		// pull-to-refresh list
		adList = (PullToRefreshListView) findViewById(R.id.home_ads_list);

		TextView pull2refreshText = (TextView) findViewById(R.id.pull_to_refresh_text);
		pull2refreshText.setTextColor(Color.BLACK);

		TextView pull2SubRefreshText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
		pull2SubRefreshText.setTextColor(Color.BLACK);
		
		adList.setTextColor(Color.BLACK);
		// Labels are kept per mode, so setting the pull-down label does not overwrite the pull-up
		// one.
		adList.setPullLabel("Pull up to load more", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		adList.setPullLabel("Scroll up to refresh", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		adList.setReleaseLabel("Release to load more",PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		adList.setReleaseLabel("Scroll up to refresh",PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

		adList.resetHeader();
		// Pull down calls onPullDownToRefresh, which reloads page 1; pull up calls
		// onPullUpToRefresh, which fetches the next page.
		adList.setMode(PullToRefreshBase.Mode.BOTH); // both directions, pull up loads more

		actualListView = adList.getRefreshableView();
		
		// list header, not selectable
		View view = inflater.inflate(R.layout.postad_list_header, null, false);

		// Passing false makes this header row not selectable, so clicks on it are not handled as
		// ads.
		actualListView.addHeaderView(view, null, false);

		adapter = new AdItemAdapter(this);
		actualListView.setAdapter(adapter);

		adList.setOnRefreshListener(onRefreshListener);
		
		if(getIntent().getStringExtra("CAT_ID")!=null)
		{
			cat_id=getIntent().getStringExtra("CAT_ID");
		}

		// These values are used for the first request, so the first page holds 10 ads.
		limit = 10;
		page = 1;

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent gotoDetailIntent = new Intent(getApplicationContext(),	HomeAdDetailActivity.class);
				// The first two list positions are not ads, so position 2 maps to index 0 of
				// lstAd; for example, position 5 opens the ad at index 3.
				if (position >= 2) {
					ShopAd selectedAd = lstAd.getShopAdList().get(position - 2);
					gotoDetailIntent.putExtra("ShopAdID", selectedAd.getId());

					gotoDetailIntent.putExtra("MAIN_CATEGORY_NAME",selectedAd.getShop_main_category_name() + " > "+ selectedAd.getShop_category_name());

					// Besides the extras, the detail screen also gets the ad id and calling code
					// through its static fields.
					HomeAdDetailActivity.shopAdID = selectedAd.getId();
					HomeAdDetailActivity.CALLING_ACTIVITY_ID = 2;
					HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_DETAIL_INDEX;

					parentGroup.startChildActivity(HomeGroupActivity.HOME_AD_DETAIL_ID, gotoDetailIntent);
				}
			}
		});

		TextView txtDatetime = (TextView) findViewById(R.id.txtDatetime);
		txtDatetime.setText(getResources().getText(R.string.adlist_header_text));

		btnCancel = (Button) findViewById(R.id.btn_clear_search);
		// Hidden at start; the TextWatcher from showHideClearButton shows it once the box has
		// text.
		btnCancel.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the TextWatcher, which hides this button again.
				searchBox.setText("");
			}
		});

		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Any failure while hiding the keyboard is caught and ignored, for example when
				// getCurrentFocus returns null because no view has focus.
				try {
					if (inputManager.isActive())
						inputManager.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception x) {
				}

				// Only non-empty searches go into history; the database is opened and closed
				// around each insert.
				if (searchBox.getText().toString().length() > 0) {
					DBAdapter db = new DBAdapter(getApplicationContext());
					db.open();
					db.insertHistory(searchBox.getText().toString());
					db.close();
				}

				// The search is not limited to the current category; unlike keyboard search, the
				// category id stored in Session is left as it was.
				cat_id = "";
				searchText = searchBox.getText().toString();
				// Goes through mHandler, so the dialog is shown and the list is hidden before
				// LoadListTask starts.
				mHandler.sendEmptyMessage(DOWNLOAD_DATA_START);
			}
		});

		Utils.onClickLogo(this,  parentGroup.getParent());

		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_LIST_INDEX;
		showHideClearButton();

		alertDialog = new AlertDialog.Builder(getParent()).create();
		// Assigned after the listeners that use it are attached, which works because those
		// listeners only run after onCreate returns.
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Session holds the title that setupHeader stored; when neither extra set it, the title
		// from the previous visit is shown.
		title.setText(Session.getTitleHomeAdList());
		
		// Without a CAT_ID extra, the last category id in Session is used, so a return to this
		// screen keeps its filter. After a keyboard search has stored an empty id, the load is not
		// filtered by category.
		if(getIntent().getStringExtra("CAT_ID")!=null)
		{
			cat_id=getIntent().getStringExtra("CAT_ID");
			Log.d(getClass().getName(), "get extra");
			Session.setCatID(cat_id);
			
		} else {
			if (Session.getCatID() != null && Session.getCatID().length() > 0)
				cat_id = Session.getCatID();
		}
		
    	// On a search-results screen, the last search key from Session goes back into the box;
    	// otherwise the box only shows the Search hint.
    	if (!title.getText().equals(getResources().getText(R.string.SearchResults))) 
    		searchBox.setHint(R.string.Search);
    	else
    	// restore the search text from the session
    		searchBox.setText(Session.getSearchKey());
		
		Log.d(getClass().getName(), "Send once shop id " + cat_id + " " + Session.getCatID() + getIntent().getStringExtra("CAT_ID"));
		// First load of page 1 for the cat_id and searchText set above.
		mHandler.sendEmptyMessage(DOWNLOAD_DATA_START);

		// broadcast receiver for network status check
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		// broadcast receiver for network status check for the current activity
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		// Paired with unregisterReceiver in onPause.
		registerReceiver(receiver, filter);

		// only when invoked on the category onclick, arg passed
		if (getIntent().getStringExtra("MAIN_CATEGORY_NAME") != null) {
			// report tagging for AT based on current cat id level 2
			String atCatId = getIntent().getStringExtra("AT_CAT_ID");
			if (atCatId != null)
				Session.setAtTagCatID(atCatId);
			else
				atCatId = Session.getAtTagCatID();

			// The tag id is the stored id plus 3; for example, "5" gives 8.
			int lvl2TagId = Integer.parseInt(atCatId) + 3;

			// Spaces in the title become underscores; a title of "Used Cars" gives
			// "Used_Cars::Listing_Page".
			String tagPage = Session.getTitleHomeAdList().trim().replaceAll(" ","_")+ "::" + "Listing_Page";
			ATUtil.sendATTag(tagPage, lvl2TagId + "", Session.isLogin());

		} else {
			// Internal search - listing
			ATUtil.sendATTag("Internal_Search_Result_Page", "3", Session.isLogin());
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(receiver);
		
	}

	/**
	 * Adds a new watcher on each call; onCreate calls it once. With no text the button becomes
	 * INVISIBLE, which keeps its space in the layout, unlike the GONE it starts with.
	 */
	void showHideClearButton() {

		searchBox.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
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

	@Override
	public void onBackPressed() {
		// check if still got net connection
		if (!Utils.isOnline(getApplicationContext())) {
			Intent it = new Intent(getApplicationContext(), NoInternetActivity.class);
			it.putExtra("NoInternetHeader", getResources().getText(R.string.home));
			parentGroup.startChildActivity("com.pelrezo.android.shopAds.action",	it);
		} else {
			// Checked in order: a search-history caller goes back to the More tab, a set category
			// goes to sub-categories, and anything else goes to the top categories.
			if (CALLING_ACTIVITY_ID == HomeAdListActivity.SEARCH_HISTORY) {
				MainTabActivity mainTab = (MainTabActivity) parentGroup
						.getParent();
				MoreGroupActivity.selected_index = MoreGroupActivity.HISTORY_INDEX;
				mainTab.switchTab(MainTabActivity.MORE_TAB);
			} else if (cat_id != null && cat_id.length() > 0) {
				Log.d("HomeAdList", "Back pressed with cat id " + cat_id);
				Intent subCatIntent = new Intent(getApplicationContext(), HomeSubCategoryActivity.class);
				// CLEAR_TOP makes an existing sub-category screen come to the front instead of a
				// new copy being stacked on it.
				subCatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parentGroup.startChildActivity(HomeGroupActivity.HOME_SUB_CATEGORY_ID, subCatIntent);
			} else {
				Log.d("HomeAdList", "Back pressed with no cat id ");
				Intent homeCatIntent = new Intent(getApplicationContext(),HomeCategoryActivity.class);
				homeCatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parentGroup.startChildActivity(HomeGroupActivity.HOME_CATEGORY_ID, homeCatIntent);
			}
		}
	}

	/**
	 * A MAIN_CATEGORY_NAME extra takes priority over SEARCH_TEXT. A search text of 1 or 2
	 * characters, such as "ab", still sets searchText but leaves the title, the box and Session
	 * unchanged.
	 */
	public void setupHeader(String catName) {
		txtNo_search = (TextView) findViewById(R.id.txtNo_Search);
		title = (TextView) findViewById(R.id.txtCustomLabel);
		
		if (getIntent().getStringExtra("MAIN_CATEGORY_NAME") != null) {
			title.setText(catName);
			Session.setTitleHomeAdList(catName);
			// Saves the tag id in Session so later resumes without this extra can still send it.
			String atCatId = getIntent().getStringExtra("AT_CAT_ID");
			if (atCatId != null)
				Session.setAtTagCatID(atCatId);
			else
				atCatId = Session.getAtTagCatID();
		} else if (getIntent().getStringExtra("SEARCH_TEXT") != null) {
			searchText = getIntent().getStringExtra("SEARCH_TEXT");
			if ((searchText.length() >= 3) || (searchText.length() == 0)) {
			title.setText(R.string.SearchResults);
			Session.setTitleHomeAdList(getResources()
					.getString(R.string.SearchResults));
			
			searchBox.setText(searchText);
			// save the search text in session
			Session.setSearchKey(searchText);
			}
		}
	}

	// =====================================================================================
	// Pull to Refresh
	// =====================================================================================
	
	/**
	 * Reload the list on pull down, load more results on pull up
	 */
	private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

		@Override
		public void onPullDownToRefresh() {
			// A pull down takes the full DOWNLOAD_DATA_START path, so the dialog is shown and page
			// 1 is reloaded.
			adList.setPullLabel("Scroll up to refresh", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			isPullUp = false;
			mHandler.sendEmptyMessage(DOWNLOAD_DATA_START);

		}

		@Override
		public void onPullUpToRefresh() {
			adList.setPullLabel("Pull up to load more", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
			// A pull up skips mHandler and the dialog and fetches the next page in GetDataTask.
			isPullUp = true;
			new GetDataTask().execute();
		}
	};

	// Call search from keyboard
	private TextView.OnEditorActionListener mOnSearchListener = new TextView.OnEditorActionListener() {

		// The keyboard is hidden for any action, but a search runs only when the action id is
		// IME_NULL, as with the Enter key. Returning false lets the default editor handling
		// continue.
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// hide keyboard
			if (inputManager.isActive())
				inputManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			if (actionId == EditorInfo.IME_NULL) {
				if (searchBox.getText().toString().length() > 0) {
					DBAdapter db = new DBAdapter(getApplicationContext());
					db.open();
					db.insertHistory(searchBox.getText().toString());
					db.close();
				}

				cat_id = "";
				// Keyboard search also stores the empty id in Session, so a later visit without a
				// CAT_ID extra is not filtered by category.
				Session.setCatID(cat_id);
				searchText = searchBox.getText().toString();

				mHandler.sendEmptyMessage(DOWNLOAD_DATA_START);
			}
			return false;
		}
	};

	/**
	 * Created while the activity is being built on the main thread, so its messages are handled
	 * there and the background tasks can send to it.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case DOWNLOAD_DATA_START:
				parentGroup.showDialog(HomeGroupActivity.FINISH);
				adList.setVisibility(View.GONE);
				txtNo_search.setVisibility(View.GONE);

				// Queued as a new message instead of starting the task directly from this case.
				mHandler.sendEmptyMessage(DOWNLOAD_DATA);
				break;

			case DOWNLOAD_DATA_END:
				parentGroup.dismissDialog(HomeGroupActivity.FINISH);
				adList.setVisibility(ListView.VISIBLE);
				txtNo_search.setVisibility(View.GONE);
				// An empty result hides the list and shows the no-results text instead.
				if (lstAd.getShopAdList().size() == 0) {
					adList.setVisibility(ListView.GONE);
					txtNo_search.setVisibility(View.VISIBLE);
				}
				break;

			case DOWNLOAD_DATA:
				new LoadListTask().execute("");
				break;
			// Only labels change here: pull-up labels after a pull up, and pull-down labels
			// otherwise.
			case NO_MORE_RESULT:
				// pull-up-to-refresh
				if(isPullUp) {
					adList.setReleaseLabel(Constants.NO_MORE_RESULT, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
					adList.setPullLabel(Constants.NO_MORE_RESULT, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
					adList.setRefreshingLabel(Constants.NO_MORE_RESULT, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				} else {
					adList.setReleaseLabel("Scroll up to refresh", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
					adList.setPullLabel("Scroll up to refresh", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
					adList.setRefreshingLabel("Scroll up to refresh", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

				}
				break;
			// Restores the normal labels for both directions; it is sent after each successful
			// load.
			case HAVE_MORE_RESULT:
				adList.setPullLabel("Pull up to load more", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				adList.setRefreshingLabel("Loading", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				adList.setPullLabel("Scroll up to refresh",	PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				adList.setReleaseLabel("Release to load more",	PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				adList.setReleaseLabel("Scroll up to refresh",	PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				break;

			}
			return false;
		}
	});

	/**
	 * Loads the next page for a pull up; loadMoreList does the request on the background thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {

			// Stays as the result when a TimeoutException is caught, so the alert is still shown.
			String ret = "Timeout exception";

			try {
				loadMoreList();
				ret = "SUCCESS";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				ret = "Our servers are busy. Please try again later.";
			} catch (TimeoutException e) {

			} catch (IOException e) {
				ret = "Our servers are busy. Please try again later.";
			} catch (Exception e) {
				ret = "Server error";
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {

			// Any result other than "SUCCESS" shows the same time_out_msg text; the specific
			// message strings are not shown to the user.
			if (!result.equals("SUCCESS")) {
				AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup).create();
				alertTimeout.setMessage(getResources().getString(R.string.time_out_msg));
				alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertTimeout.show();
				adList.onRefreshComplete();
			} else {
				adList.onRefreshComplete();
				
				// A total of zero hides the list; otherwise the adapter is told to redraw with the
				// appended ads.
				if (lstAd.getTotal() == 0)
					adList.setVisibility(View.GONE);
				else
					adapter.notifyDataSetChanged();
				
				super.onPostExecute(result);
			}
		}
	}	

	private class LoadListTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			adList.setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... params) {
			String ret = "Timeout exception";
			// Resets paging, so later pull ups continue from page 2.
			page = 1;
			try {
				// Replaces lstAd with a new container for page 1 on the background thread.
				lstAd = PostAdManager.requestAdListing(searchText, cat_id,
						limit, page);
				ret = "SUCCESS";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				ret = "Our servers are busy. Please try again later.";
			} catch (TimeoutException e) {

			} catch (IOException e) {
				ret = "Our servers are busy. Please try again later.";
			} catch (Exception e) {
				ret = "Server error";
			}
			return ret;
		}
			
		@Override
		protected void onPostExecute(String result) {
	
			if (!result.equals("SUCCESS")) {
				AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup).create();
				alertTimeout.setMessage(getResources().getString(R.string.time_out_msg));
				alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertTimeout.show();
				// The dialog goes and the list comes back as it was, so a pull can load it again.
				parentGroup.dismissDialog(HomeGroupActivity.FINISH);
				adList.setVisibility(View.VISIBLE);
				adList.onRefreshComplete();
			} else {
															
				// The adapter gets the new list before it is told to redraw.
				adapter.setData(lstAd.getShopAdList());
				
				Date currentDate = new Date();
				// "HH" is the 24-hour clock, so 14:05 shows as 14:05.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				String updatedDate = sdf.format(currentDate);
				
				adList.setSubRefreshText("Updated: " + updatedDate);
				adList.onRefreshComplete();
	
				Log.d("TAG", lstAd.getTotal()+"test");
				// A total of zero shows the no-results text in place of the list.
				if (lstAd.getTotal() == 0) {
					txtNo_search.setVisibility(View.VISIBLE);
					adList.setVisibility(View.GONE);
				} else {
					txtNo_search.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					adList.setVisibility(View.VISIBLE);
					parentGroup.dismissDialog(HomeGroupActivity.FINISH);
				}
				// END restores the views and HAVE_MORE_RESULT resets the labels; both are queued
				// in that order.
				mHandler.sendEmptyMessage(DOWNLOAD_DATA_END);
				mHandler.sendEmptyMessage(HAVE_MORE_RESULT);
	
				// Any non-empty search sets the Search Results title and sends the search tag with
				// the total count.
				if (searchText != null && searchText.length() > 0) {
					title.setText(R.string.SearchResults);
					// search engine tag with the result count
					ATUtil.searchEngineTag(searchText, lstAd.getTotal() + "");
				}
			}
		}
	}

	/**
	 * Runs on GetDataTask's background thread. When the shown count equals the total, it only
	 * posts NO_MORE_RESULT. With a total of 25 and pages of 10, the count goes 10, 20, 25 if each
	 * page adds its ads, and the next pull then posts NO_MORE_RESULT.
	 */
	private boolean loadMoreList() throws ClientProtocolException, TimeoutException, IOException {

		if (lstAd.getShopAdList().size() == lstAd.getTotal())
			mHandler.sendEmptyMessage(NO_MORE_RESULT);
		else {
			// Incremented before the request, so the first pull up asks for page 2.
			page++;
			final AdListingContainer temp = PostAdManager.requestAdListing(searchText,cat_id, limit, page);
			// The shown list changes on the UI thread only, and the adapter is told at once.
			runOnUiThread(new Runnable() {
				public void run() {
					lstAd.addMoreAdToList(temp.getShopAdList(), limit);
					adapter.setData(lstAd.getShopAdList());
					adapter.notifyDataSetChanged();
				}
			});
			// Sending to mHandler from the background thread queues the label reset on the main
			// thread.
			mHandler.sendEmptyMessage(HAVE_MORE_RESULT);
		}
		// Returns true when lstAd holds at least one ad at this point.
		return !lstAd.getShopAdList().isEmpty();
	}
	
	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED", "Search_Results");
			return null;
		}
	}
}
