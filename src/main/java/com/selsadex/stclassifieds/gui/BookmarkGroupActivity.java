/*
 * Hosts the bookmark tab as a tab group. On creation it starts the bookmark list as its child, or
 * starts a no-internet screen with the bookmark header when Utils.isOnline reports no connection.
 * Back presses check the static MainTabActivity.rootTab and may move the user to the home tab
 * through switchTab, while resetting HomeGroupActivity.selected_index.
 */
package com.selsadex.stclassifieds.gui;

import android.content.Intent;
import android.os.Bundle;

import com.pelrezo.android.libs.gui.TabGroupActivity;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

public class BookmarkGroupActivity extends TabGroupActivity {
	
    public static final int POST_AD_HOME_INDEX= 0;   
    public static final int POST_AD_CREATOR_INDEX= 1;
	public static final int POST_AD_PREVIEW_INDEX= 2;
	
	 public static final String HOME_CATEGORY_ID = "HomeActivity";
	 public static final String HOME_SUB_CATEGORY_ID = "SubCategory";
	 public static final String HOME_AD_LIST_ID = "AdList";
	 public static final String HOME_AD_DETAIL_ID = "Listing Detail";
	
	 
	 
	 @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// When offline at creation, only the no-internet screen is started, under the same
			// action string that BookmarkListActivity's receiver listens for. The bookmark list is
			// not created in that case.
			if (!Utils.isOnline(getApplicationContext())) {
				Intent startNoInternet = new Intent(getApplicationContext(),
						NoInternetActivity.class);
				startNoInternet.putExtra("NoInternetHeader", getResources()
						.getText(R.string.bookmark));
				startChildActivity(
						"com.pelrezo.android.shopAds.action", startNoInternet);
			} else {
				startChildActivity("BookmarkMainActivity",
						new Intent(this, BookmarkListActivity.class));
			}
		}
	 
	 
	 @Override
		public void onBackPressed() {
			// When offline, back shows the no-internet screen. When the bookmark tab is the root
			// tab, back goes to the home tab and resets rootTab and the home index instead of
			// leaving the group.
			if (!Utils.isOnline(getApplicationContext())) {
				Intent startNoInternet = new Intent(getApplicationContext(),
						NoInternetActivity.class);
				startNoInternet.putExtra("NoInternetHeader", getResources()
						.getText(R.string.home));
				startChildActivity(
						"com.pelrezo.android.shopAds.action", startNoInternet);
			}else if (MainTabActivity.rootTab != MainTabActivity.BOOKMARK_TAB){
				super.onBackPressed();
			}else{
				// The parent is cast to MainTabActivity, so this group must be hosted inside that
				// tab activity, or a ClassCastException is thrown.
				MainTabActivity mainTab = (MainTabActivity) this.getParent();	    		
	    		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
	    		mainTab.switchTab(MainTabActivity.HOME_TAB);
	    		MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
			}
		}
	 
}
