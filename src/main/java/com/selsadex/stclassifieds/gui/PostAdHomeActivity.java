/*
 * Shows the post-ad entry screen, which lets a user either go to the login screen of the My
 * Account tab or start the ad creator without logging in. It runs as a child of
 * PostAdGroupActivity and reaches the tab host through that group's parent. While resumed it
 * listens for the shop-ads broadcast action and then asks the group to show the no-connection
 * screen; the receiver is registered in onResume and removed in onPause, so the two calls must
 * stay paired.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelrezo.android.libs.gui.TabGroupActivity;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EPostAdStatus;

public class PostAdHomeActivity extends Activity {
	private AlertDialog errorDialog;
	/**
	 * Set in onCreate from getParent(); the logo handler is wired only when it is non-null.
	 */
	private PostAdGroupActivity parentGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.postad_home);
		ATUtil.initAT(PostAdHomeActivity.this);
		ATUtil.sendATTag("Post_Ad", "20", Session.isLogin());
		parentGroup = (PostAdGroupActivity) getParent();
		((TextView) findViewById(R.id.txtCustomLabel))
				.setText(R.string.postad);
		Button btnRegisterUser = (Button) findViewById(R.id.btnRegisteredUser);
		btnRegisterUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isOnline(getApplicationContext())) {
					errorDialog = Utils.makeMessageBox(getParent(),
							getString(R.string.error_no_connection),
							getString(R.string.btn_ok));
					errorDialog.show();
				} else {
					// Registered users go to the login screen of the My Account tab. When offline,
					// only an error box is shown.
					MainTabActivity mainTab = (MainTabActivity) parentGroup.getParent();
					MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_LOGIN_INDEX;
					mainTab.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
					AccountManager.setmRegisterStatus(true);
				}
			}
		});

		Button btnNonRegisterUser = (Button) findViewById(R.id.btnNonRegisteredUser);
		btnNonRegisterUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						PostAdCreatorActivity.class);
				((TabGroupActivity) getParent()).startChildActivity(
						PostAdGroupActivity.POST_AD_CREATOR_ID, intent);
				// The creator is started first, then a completed post is reset to eStart and the
				// session is marked as not logged in.
				if (Session.getPostAdStatus() == EPostAdStatus.eCompleted) {
					Session.setPostAdStatus(EPostAdStatus.eStart);
				}
				Session.setLogin(false);
			}
		});
		if (parentGroup != null) {
			Utils.onClickLogo(PostAdHomeActivity.this, parentGroup.getParent());
		}

	}

	@Override
	public void onBackPressed() {
		// When the root tab is the home tab, back switches to it instead of closing.
		if (MainTabActivity.rootTab != MainTabActivity.HOME_TAB) {
			super.onBackPressed();
		} else {
			MainTabActivity mainTab = (MainTabActivity) parentGroup.getParent();
			HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
			mainTab.switchTab(MainTabActivity.HOME_TAB);
			MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume; Android throws when unregistering a receiver
		// that is not registered, so both calls must stay in these two callbacks.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, mIntentFilter);
	}

	/**
	 * Any broadcast with the shop-ads action that arrives while this screen is resumed replaces
	 * the current child with the no-connection screen under the post-ad header.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent mIntent = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			mIntent.putExtra("NoInternetHeader",
					getResources().getText(R.string.postad));
			parentGroup.startChildActivity("com.pelrezo.android.shopAds.action", mIntent);
		}
	};
}
