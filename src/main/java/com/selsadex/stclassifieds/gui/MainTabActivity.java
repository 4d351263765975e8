/*
 * Hosts five tabs (Home, Post Ad, My Account, Bookmarks, More), each running its own group
 * activity, behind a row of custom footer FrameLayouts. Every footer click sets the static rootTab
 * and calls switchTab. switchTab moves the TabHost, stores the index in the static mSelectedTab
 * and highlights the matching footer. Because mSelectedTab is static, a recreated instance reopens
 * Post Ad if that was the last tab and otherwise falls back to Home. Shared Session state (the
 * current PostAd, its type, status and image list) is reset from here when Post Ad is opened, and
 * ConnectivityReceiver.isAppRunning follows this activity's lifetime.
 */
package com.selsadex.stclassifieds.gui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.pelrezo.android.libs.utilities.EPostAdType;
import com.pelrezo.android.libs.utilities.Session;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.EPostAdStatus;
import com.selsadex.stclassifieds.business.PostAd;
import com.selsadex.stclassifieds.receiver.ConnectivityReceiver;

public class MainTabActivity extends TabActivity{

	TabHost tabHost;
	public static final String HOME_ID = "TAB_HOME";
	/**
	 * Indexes 0 to 4 must match the order of the addTab calls in onCreate, because switchTab hands
	 * them straight to setCurrentTab.
	 */
	public static final int HOME_TAB = 0;
	static final String POSTAD_ID = "TAB_POSTAD";
	public static final int POST_AD_TAB = 1;
	private static final String MYACCOUNT_ID = "TAB_MYACCOUNT";
	public static final int MY_ACCOUNT_TAB = 2;
	private static final String BOOKMARK_ID = "TAB_BOOKMARK";
	public static final int BOOKMARK_TAB = 3;
	private static final String MORE_ID = "TAB_MORE";
	public static final int MORE_TAB = 4;
	/**
	 * Static, so it is shared across instances and survives recreation; each footer click sets it
	 * to the tapped tab, and onCreate resets it to Home unless Post Ad is being restored.
	 */
	public static int rootTab = HOME_TAB;

	private FrameLayout flTabHome, flTabPostAd, flTabMyAccount, flTabBookmark, flTabMore;

	protected static final int CHECKING = 0;
	protected static final int FINISH = 1;
	protected static final int START_VERSION_CHECK = 2;
	protected static final int DO_VERSION_CHECK = 3;
	protected static final int END_VERSION_CHECK = 4;
	protected static final int DO_APP_FINISH_LAUNCH = 5;
	protected static final int START_APP_FINISH_LAUNCH = 6;
	protected static final int END_APP_FINISH_LAUNCH = 7;
	private static final int STANBY_RQ = 5;
	
	/**
	 * Set to true by onActivityResult; apart from that it changes only through the public setter.
	 */
	private boolean isResumeFromInternalActivity = false;
	private boolean isFirstLaunch = true;
	/**
	 * Written by every switchTab call and read in onCreate to decide which tab to reopen.
	 */
	private static int mSelectedTab = HOME_TAB;

	public boolean isResumeFromInternalActivity() {
		return isResumeFromInternalActivity;
	}

	public void setResumeFromInternalActivity(boolean isResumeFromInternalActivity) {
		this.isResumeFromInternalActivity = isResumeFromInternalActivity;
	}

	/**
	 * Each tab's content is an Intent, so its activity runs in this activity's
	 * LocalActivityManager under the given tag, which is how the click handlers look it up with
	 * getActivity(tag).
	 */
	private void addTab(String tag, String label, int icon, Intent content) {
		tabHost = getTabHost(); 

		TabHost.TabSpec tabspec = tabHost.newTabSpec(tag).setContent(content);
		tabspec.setIndicator(label, getResources().getDrawable(icon));
		tabHost.addTab(tabspec);
		tabHost.setOnTabChangedListener(mOnTabChangedListener);
	}

	private void setupTabHost() {
		flTabHome = (FrameLayout) findViewById(R.id.flTabHome);
		flTabHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping Home returns the home group to its category screen even when Home is
				// already showing.
				HomeGroupActivity homeGroup = (HomeGroupActivity) MainTabActivity.this.getLocalActivityManager().getActivity(HOME_ID);
				homeGroup.backToCategory();
				MainTabActivity.rootTab = HOME_TAB;
				switchTab(HOME_TAB);
			}
		});

		flTabPostAd = (FrameLayout) findViewById(R.id.flTabPostAd);
		flTabPostAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts a fresh PostAd. The image list is cleared only if the previous status was
				// completed or just started, and that status is checked before it is reset. For
				// example, an unfinished edit (type not ePostNewAd, status neither value) keeps
				// its images but becomes a new ad at eStart.
				Session.setPostAd(new PostAd());
				MainTabActivity.rootTab = POST_AD_TAB;
				if (Session.getPostAdStatus() == EPostAdStatus.eCompleted || Session.getPostAdStatus() == EPostAdStatus.eStart){
					Session.clearImgList();
				}
				if (Session.getPostAdType() != EPostAdType.ePostNewAd){
					Session.setPostAdType(EPostAdType.ePostNewAd);
					Session.setPostAdStatus(EPostAdStatus.eStart);
				}
				switchTab(POST_AD_TAB);
			}
		});

		flTabMyAccount = (FrameLayout) findViewById(R.id.flTabMyAccount);
		flTabMyAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity.rootTab = MY_ACCOUNT_TAB;
				switchTab(MY_ACCOUNT_TAB);
			}
		});

		flTabBookmark = (FrameLayout) findViewById(R.id.flTabBookmark);
		flTabBookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity.rootTab = BOOKMARK_TAB;
				switchTab(BOOKMARK_TAB);
			}
		});

		flTabMore = (FrameLayout) findViewById(R.id.flTabMore);
		flTabMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity.rootTab = MORE_TAB;
				switchTab(MORE_TAB);
				// The tab is switched first, so the More group's activity has been started before
				// it is fetched by MORE_ID and sent back to its main screen.
				MoreGroupActivity moreGroup = (MoreGroupActivity) MainTabActivity.this.getLocalActivityManager().getActivity(MORE_ID);
				moreGroup.backToMain();
			}
		});

	}

	/**
	 * super is not called, so Back never closes this activity; it only logs whether the ad-detail
	 * child is finishing.
	 */
	public void onBackPressed(){
		HomeAdDetailActivity homeDetail = (HomeAdDetailActivity) this.getLocalActivityManager().getActivity(HomeGroupActivity.HOME_AD_DETAIL_ID);
		if (homeDetail != null && homeDetail.isFinishing()){
			Log.d("MainTab", "home detail is finishing");
		}else {
			Log.d("MainTab", "home detail is not finishing");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_footer);
		// Must run before any switchTab call, because switchTab uses all five footer fields.
		setupTabHost();
		addTab(HOME_ID, getString(R.string.home), R.drawable.ic_home, new Intent(this, HomeGroupActivity.class));
		addTab(POSTAD_ID, getString(R.string.postad), R.drawable.ic_postad, new Intent(this, PostAdGroupActivity.class));
		addTab(MYACCOUNT_ID, getString(R.string.myaccount), R.drawable.ic_my_account, new Intent(this, MyAccountGroupActivity.class));
		addTab(BOOKMARK_ID, getString(R.string.bookmarks), R.drawable.ic_favourite, new Intent(this, BookmarkGroupActivity.class));
		addTab(MORE_ID, getString(R.string.more), R.drawable.ic_more, new Intent(this, MoreGroupActivity.class));
		// The first-start flag is cleared before the dialog is shown, so the update prompt appears
		// once per start even if this activity is recreated.
		if (Session.isNeedUpdate() && Session.isFirstStart()){
			Session.setFirstStart(false);
			UpdateDialog dialog = new UpdateDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.show();
		}

		Log.i(getClass().getName(), "Selected tab "+mSelectedTab);
		// Only Post Ad is restored; any other saved tab goes back to Home, and only that branch
		// marks the app as running.
		if (mSelectedTab == POST_AD_TAB){
			switchTab(mSelectedTab);
		}else {
			rootTab = HOME_TAB;
			switchTab(HOME_TAB);
			ConnectivityReceiver.isAppRunning = true;
		}


	}

	public void onResume(){
		super.onResume();
		// A resume after an image preview just consumes the preview flag, and a resume while terms
		// of service are being viewed changes nothing; any other resume marks the app as running.
		if (Session.isPreviewImage()){
			Log.d("Come here MainTab", "previewing images");
			Session.setPreviewImage(false);
		}else if (!Session.isViewTermOfService()) {
			ConnectivityReceiver.isAppRunning = true;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isResumeFromInternalActivity = true;
	}

	/**
	 * Unlike the Post Ad footer click, this listener clears the image list on Post Ad but does not
	 * replace the PostAd or reset its type.
	 */
	TabHost.OnTabChangeListener mOnTabChangedListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			if (tabId == HOME_ID){
				switchTab(HOME_TAB);
			}
			if (tabId.equals(POSTAD_ID)){
				if (Session.getPostAdStatus() == EPostAdStatus.eCompleted || Session.getPostAdStatus() == EPostAdStatus.eStart){
					Session.clearImgList();
				}
				switchTab(POST_AD_TAB);
			}
			if (tabId == MYACCOUNT_ID){
				switchTab(MY_ACCOUNT_TAB);
			}
			if (tabId == BOOKMARK_ID){
				switchTab(BOOKMARK_TAB);
			}
			if (tabId == MORE_ID){
				switchTab(MORE_TAB);
			}
		}
	};

	/**
	 * Highlights the selected footer and sets the other four to the unselected background.
	 */
	public void switchTab(int selectedTab){
		getTabHost().setCurrentTab(selectedTab);
		mSelectedTab = selectedTab;
		switch (selectedTab){
		case HOME_TAB:
			flTabHome.setBackgroundResource(R.drawable.selected_background_footer);
			flTabPostAd.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMyAccount.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabBookmark.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMore.setBackgroundResource(R.drawable.tab_bg_unselected);
			break;
		case POST_AD_TAB:
			flTabPostAd.setBackgroundResource(R.drawable.selected_background_footer);
			flTabHome.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMyAccount.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabBookmark.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMore.setBackgroundResource(R.drawable.tab_bg_unselected);
			break;
		case MY_ACCOUNT_TAB:
			flTabMyAccount.setBackgroundResource(R.drawable.selected_background_footer);
			flTabHome.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabPostAd.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabBookmark.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMore.setBackgroundResource(R.drawable.tab_bg_unselected);
			break;
		case BOOKMARK_TAB:
			flTabBookmark.setBackgroundResource(R.drawable.selected_background_footer);
			flTabHome.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabPostAd.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMyAccount.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMore.setBackgroundResource(R.drawable.tab_bg_unselected);
			break;
		case MORE_TAB:
			flTabMore.setBackgroundResource(R.drawable.selected_background_footer);
			flTabHome.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabPostAd.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabMyAccount.setBackgroundResource(R.drawable.tab_bg_unselected);
			flTabBookmark.setBackgroundResource(R.drawable.tab_bg_unselected);
			break;
		// An index outside 0 to 4 still reaches setCurrentTab and mSelectedTab, but no footer
		// background changes.
		default:
			break;
		}
	}


	/**
	 * Shows the update dialog with an opaque black theme whenever Session.versionCheck reports a
	 * newer version.
	 */
	public void doVersionCheck(){
		if (Session.versionCheck(getApplicationContext())){
			UpdateDialog dialog = new UpdateDialog(this, android.R.style.Theme_Black_NoTitleBar);
			dialog.show();
		}	
	}

 @Override
 protected void onDestroy() {
 	super.onDestroy();
 	// Clears the flag set in onCreate and onResume once this activity is gone.
 	ConnectivityReceiver.isAppRunning = false;
 }

}
