/*
 * Shows the stored bookmarks as a checkable list inside the bookmark tab group, reading them from
 * the local database through DBAdapter on creation, on each resume, on a row tap and after a
 * delete. Tapping a row opens that ad's detail by setting static fields on HomeAdDetailActivity
 * and HomeGroupActivity, then switching MainTabActivity to the home tab. Checking rows reveals a
 * button bar, which BookmarkItemAdapter controls through getLlBookmarkBtn. Its delete button
 * removes the checked bookmarks, and its cancel button reloads the list. While resumed, a
 * broadcast receiver can redirect to a no-internet screen; each resume also sends tracking tags
 * and a ratings request.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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
import com.selsadex.stclassifieds.business.Bookmark;

import java.util.ArrayList;

public class BookmarkListActivity extends Activity{
	private ListView bookmarkList;
	private BookmarkItemAdapter adapter;
	private TextView txtBookmark_Note;
	/**
	 * Holds the bookmarks last read from the database. onResume and fillBookmarkList pass this
	 * same list object to the adapter, whose checkbox clicks set the checked flags that the delete
	 * handler reads.
	 */
	ArrayList<Bookmark> listAdForDetails;
	private BookmarkGroupActivity parentGroup;
	private LinearLayout llBookmarkBtn;
	
	
	/**
	 * Used by BookmarkItemAdapter to show or hide the delete/cancel bar. It is null until onCreate
	 * has run.
	 */
	public LinearLayout getLlBookmarkBtn() {
		return llBookmarkBtn;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.bookmark_main);
         // getParent is cast to BookmarkGroupActivity, so this activity must run as a child of
         // that group.
         parentGroup = (BookmarkGroupActivity)getParent();
         llBookmarkBtn = (LinearLayout)findViewById(R.id.BookmarkButtonsLayout);
         llBookmarkBtn.setVisibility(View.GONE);
         
         bookmarkList = (ListView) findViewById(R.id.bookmark_main_list);         
         txtBookmark_Note = (TextView) findViewById(R.id.txtBookmark_note);
         setupHeader();
         
         // Must run after bookmarkList is found, since it sets the adapter on it. It also creates
         // the adapter that onResume later reuses.
         fillBookmarkList();
         
         bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				
				DBAdapter dbadapter = new DBAdapter(getApplicationContext());
				dbadapter.open();   	
				 
				// Re-reads the bookmarks and takes the tapped position as an index into them. This
				// relies on the database returning them in the same order the list shows.
				listAdForDetails = dbadapter.selectAllBookMark();
				dbadapter.close();
				
				Bookmark selectedBookmark = listAdForDetails.get(position);
				
				 // The bookmark id must parse as an integer. The detail view opens through static
				 // fields and a switch to the home tab, with BOOKMARK marking bookmarks as the caller.
				 HomeAdDetailActivity.shopAdID = Integer
						 .parseInt(selectedBookmark.getId());
				 MainTabActivity mainTab = (MainTabActivity) parentGroup.getParent();	    		
					HomeAdDetailActivity.CALLING_ACTIVITY_ID = HomeAdDetailActivity.BOOKMARK;	    		
		    		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_DETAIL_INDEX;
		    		// A preview flag left by a closed contact dialog would keep Home on its current screen.
		    		Session.setPreviewImage(false);
		    		mainTab.switchTab(MainTabActivity.HOME_TAB);
			}
         });
         
         Button btnDelete = (Button)findViewById(R.id.btnDelete);
         btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				
				// Each checked bookmark is deleted by its id, which must parse as an integer. The
				// list is then re-read so the adapter shows only what remains.
				for(Bookmark bm:listAdForDetails){
					if(bm.isChecked()){
						db.deleteBookMarkRecord(Integer.parseInt(bm.getId()));
					}
				}
				
				listAdForDetails = db.selectAllBookMark();
				
				// With no bookmarks left, the bar is hidden and the empty-note text is shown.
				if(listAdForDetails.size() == 0){
					llBookmarkBtn.setVisibility(View.GONE);
					txtBookmark_Note.setVisibility(View.VISIBLE);
				}
				
				adapter.setData(listAdForDetails);
				
				db.close();
				
				llBookmarkBtn.setVisibility(View.GONE);
			}
		});
         
         Button btnCancel = (Button)findViewById(R.id.btnCancel);
         btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// fillBookmarkList re-reads the database and builds a new adapter, so the checks
				// held in the cleared list are lost.
				listAdForDetails.clear();
				fillBookmarkList();								
				llBookmarkBtn.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Tracking tags are sent on every resume. The ratings request at the end runs on a
		// background thread through RequestNetRatings.
		ATUtil.initAT(this);
		ATUtil.sendATTag("Favourites", "22",Session.isLogin());
		
		DBAdapter dbadapter = new DBAdapter(getApplicationContext());
		dbadapter.open();   	
		
		listAdForDetails = dbadapter.selectAllBookMark();
		adapter.setData(listAdForDetails);
        bookmarkList.setAdapter(adapter);
        
        dbadapter.close();
        
        // Any checked bookmark shows the bar. For example, one checked row out of five makes it
        // visible.
        boolean hasCheckedItem = false;
        
        for(Bookmark bm:listAdForDetails){
        	if(bm.isChecked()){
        		hasCheckedItem = true;    			
        	}
        }
        
        if(hasCheckedItem){
        	llBookmarkBtn.setVisibility(View.VISIBLE);
        }else{
        	llBookmarkBtn.setVisibility(View.GONE);
        }
        
        
        
        // This runs after the checked scan, so for an empty list it overrides the bar state, hides
        // the list view and shows the note.
        if(listAdForDetails.size() == 0 ){
        	bookmarkList.setVisibility(View.GONE);
			txtBookmark_Note.setVisibility(View.VISIBLE);
			llBookmarkBtn.setVisibility(View.GONE);
		}else{
			txtBookmark_Note.setVisibility(View.GONE);
			bookmarkList.setVisibility(View.VISIBLE);	
			
		}
        
        // Registered here and unregistered in onPause so the two calls stay paired. A broadcast on
        // this action opens the no-internet screen with the bookmarks header.
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		
		registerReceiver(receiver, filter);
		new RequestNetRatings().execute();
		
	}
	
	@Override
	public void onBackPressed() {
		if (!Utils.isOnline(getApplicationContext())) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra("NoInternetHeader", getResources()
					.getText(R.string.home));
			parentGroup
						.startChildActivity(
								"com.pelrezo.android.shopAds.action", startNoInternet);
		}else if (MainTabActivity.rootTab != MainTabActivity.BOOKMARK_TAB){
			super.onBackPressed();
		}else{
			MainTabActivity mainTab = (MainTabActivity) parentGroup.getParent();	    		
    		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
    		mainTab.switchTab(MainTabActivity.HOME_TAB);
    		MainTabActivity.rootTab = MainTabActivity.HOME_TAB;		
		}
	}
	/**
	 * Its action matches the child id used for the no-internet screens started here and in
	 * BookmarkGroupActivity.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {
				Intent startNoInternet = new Intent(getApplicationContext(),
						NoInternetActivity.class);
				startNoInternet.putExtra("NoInternetHeader", getResources()
						.getText(R.string.bookmarks));
				parentGroup
						.startChildActivity(
								"com.pelrezo.android.shopAds.action", startNoInternet);
		     }
	   };
	   
	   @Override
		protected void onPause() {
			super.onPause();
			unregisterReceiver(receiver);
		}
	

	/**
	 * Creates a new adapter on each call, replacing the one bound before. onResume depends on this
	 * having run once in onCreate, since it calls adapter.setData.
	 */
	public void fillBookmarkList(){
		DBAdapter dbadapter = new DBAdapter(getApplicationContext());
		dbadapter.open();   	
        listAdForDetails = dbadapter.selectAllBookMark();
        dbadapter.close();
      
        adapter = new BookmarkItemAdapter(this);
        adapter.setData(listAdForDetails);
        bookmarkList.setAdapter(adapter);
	}
	
	/**
	 * Needs parentGroup to be set, because the logo handler receives parentGroup.getParent().
	 * onCreate sets it before calling this.
	 */
	public void  setupHeader() {
		TextView lblBookmarkLabel =(TextView) findViewById(R.id.txtCustomLabel);
		lblBookmarkLabel.setText(R.string.bookmarks);
		//Logo click redirect to main screen
		Utils.onClickLogo(this, parentGroup.getParent());
	}
	
	/**
	 * doInBackground returns null, and no result is handled afterwards on the main thread.
	 */
	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED", "Favourites");
			return null;
		}
		
	}

}
