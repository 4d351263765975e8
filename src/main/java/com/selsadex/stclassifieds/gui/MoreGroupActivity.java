/*
 * Chooses and restores the child screen of the More tab. Screens are started through
 * startChildActivity under string ids, and each method reads the last entry of mIdList (a list
 * this class uses but does not declare) to know which one is current. onResume starts that screen
 * again, or the main list when the list is empty or its last id is unknown. Back goes to
 * MoreMainActivity, and at the main list it either leaves through the superclass or switches to
 * Home, using static fields shared with MainTabActivity and HomeGroupActivity. Each path first
 * checks the network and shows NoInternetActivity when offline.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.pelrezo.android.libs.gui.TabGroupActivity;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

public class MoreGroupActivity extends TabGroupActivity {
	/**
	 * The index constants are values for selected_index. selected_index and
	 * previous_selected_index are mutable statics, shared by every instance and open to other
	 * classes.
	 */
	public static final int MORE_HOME_INDEX = 0;
	public static int selected_index = MORE_HOME_INDEX;
	public static int previous_selected_index = MORE_HOME_INDEX;
	public static final int MORE_MY_PROFILE_INDEX = 1;
	public static final int HISTORY_INDEX = 2;

	/**
	 * These are the child ids given to startChildActivity and matched against the last entry of
	 * mIdList. Each value must stay distinct, or onResume would start the wrong screen.
	 */
	public static final String MORE_ABOUT_US = "MoreAboutUsActivity";
	public static final String MORE_FEEDBACK = "MoreFeedBackActivity";
	public static final String MORE_MAIN_ID = "MoreMainActivity";
	public static final String MORE_MY_PROFILE = "MoreMyProfileActivity";
	public static final String MORE_HISTORY = "MoreHistoryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onBackPressed() {

		// When offline, back does not navigate. It opens the no-internet screen instead, under the
		// More header, as on the other More offline paths.
		if (!Utils.isOnline(getApplicationContext())) {
			Intent intentNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			intentNoInternet.putExtra("NoInternetHeader", getResources()
					.getText(R.string.more));
			// The id here is the same action string the More screens register their network
			// receivers for.
			startChildActivity("com.pelrezo.android.shopAds.action",
					intentNoInternet);
		} else if (mIdList.size() > 0) {
			// At the More main list, back leaves the tab group by default. Only when More was the
			// entry tab (the root tab) does it switch to Home instead.
			if (mIdList.get(mIdList.size() - 1).equals(MORE_MAIN_ID)) {
				if (MainTabActivity.rootTab != MainTabActivity.MORE_TAB) {
					super.onBackPressed();
				} else {
					MainTabActivity parentTab = (MainTabActivity) getParent();
					// Home's selected_index is set before the switch so HomeGroupActivity opens
					// its category screen. rootTab then becomes HOME_TAB, so the next back at the
					// More main list takes the super path.
					HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
					parentTab.switchTab(MainTabActivity.HOME_TAB);
					MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
				}
			} else {
				// Any other child, such as profile, history, about or feedback, goes straight to
				// the main list.
				backToMain();
			}
		} else {
			// With no ids recorded, backToMain opens the main list.
			backToMain();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (!Utils.isOnline(getApplicationContext())) {
			Intent intentNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			intentNoInternet.putExtra("NoInternetHeader", getResources()
					.getText(R.string.more));
			startChildActivity("com.pelrezo.android.shopAds.action",
					intentNoInternet);
		} else {

			// The screen matching the last id is started again. For example, a last id of
			// MORE_ABOUT_US starts MoreAboutUsActivity under that id. Any id not matched here,
			// such as the action string used for the offline screen, falls back to
			// MoreMainActivity.
			if (mIdList.size() > 0) {
				if (mIdList.get(mIdList.size() - 1).equals(MORE_HISTORY)) {
					startChildActivity(MORE_HISTORY, new Intent(this,
							MoreSearchHistoryActivity.class));
				} else if (mIdList.get(mIdList.size() - 1)
						.equals(MORE_ABOUT_US)) {
					startChildActivity(MORE_ABOUT_US, new Intent(this,
							MoreAboutUsActivity.class));
				} else if (mIdList.get(mIdList.size() - 1)
						.equals(MORE_FEEDBACK)) {
					startChildActivity(MORE_FEEDBACK, new Intent(this,
							MoreFeedbackActivity.class));
				} else if (mIdList.get(mIdList.size() - 1).equals(
						MORE_MY_PROFILE)) {
					startChildActivity(MORE_MY_PROFILE, new Intent(this,
							MoreMyProfileActivity.class));
				} else {
					startChildActivity(MORE_MAIN_ID, new Intent(this,
							MoreMainActivity.class));
				}
			} else {
				startChildActivity(MORE_MAIN_ID, new Intent(this,
						MoreMainActivity.class));
			}
		}
	}

	public void backToMain() {
		if (!Utils.isOnline(getApplicationContext())) {

			Intent intentNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			intentNoInternet.putExtra("NoInternetHeader", getResources()
					.getText(R.string.more));
			startChildActivity("com.pelrezo.android.shopAds.action",
					intentNoInternet);
		} else {
			MoreGroupActivity.selected_index = MoreGroupActivity.HISTORY_INDEX;
			// The main list is started only when it is not already last, so back pressed on it
			// does not start it again. isEmpty is tested first so get(size() - 1) never runs on an
			// empty list.
			if (mIdList.isEmpty() || !mIdList.get(mIdList.size() - 1).equals(MORE_MAIN_ID)) {
				startChildActivity(MORE_MAIN_ID, new Intent(this,
						MoreMainActivity.class));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomProgressDialog dialog = null;
		switch (id) {

		// Id 1 is the progress dialog that MoreMainActivity's LogoutTask shows and dismisses
		// through this group. Every other id returns null.
		case 1:
			dialog = new CustomProgressDialog(this,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setCancelable(true);
			break;

		
		default:
			dialog = null;
			
		}
		return dialog;
	}

}
