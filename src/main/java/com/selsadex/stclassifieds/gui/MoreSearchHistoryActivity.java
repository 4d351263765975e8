package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.DAL.DBAdapter;
import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

/***
 * This activity will display the list of search history
 */
public class MoreSearchHistoryActivity extends Activity {

  MoreSearchHistoryAdapter adapter;
  ArrayList<String> data;
  private ListView list;
  private TextView btnClear;
  private LinearLayout llNoSearch;
  private LinearLayout llClear;
  MoreGroupActivity parentGroup;
  /**
   * Runs on any "com.pelrezo.android.shopAds.action" broadcast. It replaces this screen
   * inside the parent group with NoInternetActivity, headed with the search history title. The
   * receiver is registered only between onResume and onPause.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Intent i = new Intent(getApplicationContext(), //
                            NoInternetActivity.class);
      i.putExtra("NoInternetHeader", //
                 getResources().getText(R.string.search_history));
      parentGroup.startChildActivity("com.pelrezo.android.shopAds.action", i);
    }
  };

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.more_search_history_list);
    // init analytics
    ATUtil.initAT(this);
    // send screen
    ATUtil.sendATTag("Search_History", "22", Session.isLogin());

    // This screen runs inside a MoreGroupActivity. The receiver, item clicks, back handling and
    // setUpHeader all use parentGroup, so it must be set before setUpHeader runs.
    parentGroup = (MoreGroupActivity) this.getParent();
    list = (ListView) findViewById(R.id.listSearchHistory);
    adapter = new MoreSearchHistoryAdapter(this);

    // The history is loaded here so that setUpHeader can choose list or empty-panel visibility
    // from data.size().
    DBAdapter db = new DBAdapter(getApplicationContext());
    db.open();
    data = db.selectAllHistory();
    db.close();

    adapter.setData(data);
    list.setAdapter(adapter);
    list.setOnItemClickListener(mOnItemSelectedListener);

    setUpHeader();

  }// end onCreate

  @Override
  public void onResume() {
    super.onResume();
    // The history is read again on every resume, so entries added while this screen was paused are
    // shown, and setUpHeader shows the list or the empty panel for it.
    DBAdapter db = new DBAdapter(getApplicationContext());
    db.open();
    data = db.selectAllHistory();
    db.close();
    adapter.setData(data);
    setUpHeader();

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.pelrezo.android.shopAds.action");
    // This pairs with unregisterReceiver in onPause. The two calls must stay balanced, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    registerReceiver(receiver, filter);

    new RequestNetRatings().execute();
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(receiver);

  }

  /**
   * Item click listener, runs a search for the selected history entry
   */
  private AdapterView.OnItemClickListener mOnItemSelectedListener = new AdapterView.OnItemClickListener() {

    // index points into data, so data must always be the same list the adapter shows. Load and
    // clear both assign the two together.
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int index, long rowId) {

      // These static and session values are set before the switch to the home tab, so that tab
      // can read them when it shows the results.
      HomeAdListActivity.searchText = data.get(index);
      Session.setSearchKey(data.get(index));
      HomeAdListActivity.CALLING_ACTIVITY_ID = HomeAdListActivity.SEARCH_HISTORY;
      // The cast assumes the parent group itself sits inside a MainTabActivity.
      MainTabActivity parentTab = (MainTabActivity) parentGroup.getParent();
      HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_LIST_INDEX;
      // A preview flag left by a closed contact dialog would keep Home on its current screen.
      Session.setPreviewImage(false);
      Session.setTitleHomeAdList(getResources().getString(R.string.SearchResults));
      parentTab.switchTab(MainTabActivity.HOME_TAB);
    }
  };

  @Override
  public void onBackPressed() {
    MoreGroupActivity.selected_index = MoreGroupActivity.MORE_HOME_INDEX;
    parentGroup.startChildActivity(MoreGroupActivity.MORE_MAIN_ID,//
                                   new Intent(MoreSearchHistoryActivity.this, MoreMainActivity.class));
  }

  /**
   * Click handler for button clear
   */
  private View.OnClickListener mOnClickClearListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The rows are deleted and the in-memory list is emptied together, so a later click cannot
      // index an entry that was removed.
      DBAdapter database = new DBAdapter(getApplicationContext());
      database.open();
      database.deleteAllHistory();
      data.clear();
      database.close();
      adapter.setData(data);
      if (btnClear != null) {
        btnClear.setVisibility(View.GONE);
        llClear.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        llNoSearch.setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * Set up custom header GUI for this activity
   */
  private void setUpHeader() {
    ((TextView) findViewById(R.id.txtCustomLabel)).setText(R.string.search_history);

    btnClear = (Button) findViewById(R.id.btnClear);
    btnClear.setText(R.string.Clear);
    btnClear.setOnClickListener(mOnClickClearListener);

    llNoSearch = (LinearLayout) findViewById(R.id.ll_no_search);
    llClear = (LinearLayout) findViewById(R.id.ll_btnClear);
    // An empty history hides the list and the clear controls and shows the no-search panel
    // instead.
    if (data.size() > 0) {
      list.setVisibility(View.VISIBLE);
      btnClear.setVisibility(View.VISIBLE);
      llClear.setVisibility(View.VISIBLE);
      llNoSearch.setVisibility(View.GONE);
    } else {
      list.setVisibility(View.GONE);
      btnClear.setVisibility(View.GONE);
      llClear.setVisibility(View.GONE);
      llNoSearch.setVisibility(View.VISIBLE);
    }
    Utils.onClickLogo(MoreSearchHistoryActivity.this, parentGroup.getParent());

  }

  /**
   * Sends the ratings request off the main thread on every resume. Its result is not used.
   */
  private class RequestNetRatings extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED", "Search_History");
      return null;
    }
  }
}
