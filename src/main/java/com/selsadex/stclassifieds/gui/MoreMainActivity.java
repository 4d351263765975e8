/*
 * Shows the More menu as a list of MoreItem entries and acts on taps, running as a child of
 * MoreGroupActivity, whose startChildActivity opens each sub-screen. The list always holds
 * profile, search history, about and feedback, then ends with sign out when Session reports a
 * login and with sign in otherwise. It is rebuilt in onCreate, in onResume and after logout. Sign
 * out clears the session and a stored edit-ad preference, then LogoutTask calls
 * AccountManager.logOut off the UI thread while the group's dialog 1 is shown. The sign-in paths
 * set MyAccountGroupActivity.selected_index and then switch MainTabActivity to the My Account tab.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EPostAdStatus;

import java.util.ArrayList;

public class MoreMainActivity extends Activity {
	MoreItem itemViewMyProfile;
	MoreItem itemSearchHistory;
	MoreItem itemAboutUs;
	MoreItem itemFeedback;
	MoreItem itemSignOut;
	MoreItem itemSignIn;
	LinearLayout lLoadProgress;
	private static final int LOGOUT_START = 0;
	private static final int LOGOUT = 1;
	private static final int LOGOUT_END = 2;
	private MoreItemAdapter adapter;
	private MoreGroupActivity parentGroup;
	ArrayList<MoreItem> listOption;

	/**
	 * ALERT_MESSAGE is the prompt shown when the profile entry is tapped while logged out.
	 */
	protected static final CharSequence ALERT_MESSAGE = "Please sign in to your account to view this page";
	protected static final CharSequence SIGNOUT_MESSAGE = "Do you want to sign out?";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_item_list);
		ATUtil.initAT(this);
		ATUtil.sendATTag("More", "22", Session.isLogin());
		// getParent() must be a MoreGroupActivity, or this cast throws ClassCastException. It has
		// to run before setupHeader, which reads parentGroup.
		parentGroup = (MoreGroupActivity) getParent();

		setupHeader();
		ListView lstMore = (ListView) findViewById(R.id.more_main_list);
		adapter = new MoreItemAdapter(this);

		// All six items are built once and reused. Only listOption decides which five are shown.
		itemViewMyProfile = new MoreItem(EMoreType.eViewProfile);
		itemViewMyProfile.setImgSourceId(R.drawable.ic_view_profile);
		itemViewMyProfile.setTxtLabel(getResources().getString(
				R.string.view_my_profile));
		itemSearchHistory = new MoreItem(EMoreType.eSearchHistory);
		itemSearchHistory.setImgSourceId(R.drawable.ic_search_history);
		itemSearchHistory.setTxtLabel(getResources().getString(
				R.string.search_history));

		itemAboutUs = new MoreItem(EMoreType.eAboutUs);
		itemAboutUs.setImgSourceId(R.drawable.ic_about);
		itemAboutUs.setTxtLabel(getResources().getString(R.string.about_us));

		itemFeedback = new MoreItem(EMoreType.eFeedback);
		itemFeedback.setImgSourceId(R.drawable.ic_feedback);
		itemFeedback.setTxtLabel(getResources().getString(R.string.feedback));

		itemSignOut = new MoreItem(EMoreType.eSignout);
		itemSignOut.setImgSourceId(R.drawable.ic_signout);
		itemSignOut.setTxtLabel(getResources().getString(R.string.sign_out));

		itemSignIn = new MoreItem(EMoreType.eSignin);
		itemSignIn.setImgSourceId(R.drawable.ic_signin);
		itemSignIn.setTxtLabel(getResources().getString(R.string.sign_in));

		lLoadProgress = (LinearLayout) findViewById(R.id.llLoadProgress);

		listOption = new ArrayList<MoreItem>();
		// The last of the five entries depends on login. When logged in, positions 0 to 4 are
		// profile, history, about, feedback and sign out. When logged out, position 4 is sign in.
		if (Session.isLogin()) {
			listOption.add(itemViewMyProfile);
			listOption.add(itemSearchHistory);
			listOption.add(itemAboutUs);
			listOption.add(itemFeedback);
			listOption.add(itemSignOut);
		} else {
			listOption.add(itemViewMyProfile);
			listOption.add(itemSearchHistory);
			listOption.add(itemAboutUs);
			listOption.add(itemFeedback);
			listOption.add(itemSignIn);
		}

		adapter.setData(listOption);

		lstMore.setAdapter(adapter);
		lstMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes listOption, so listOption must be the same list last handed
				// to the adapter, or a tap would act on the wrong item.
				MoreItem item = listOption.get(position);
				switch (item.geteType()) {
				case eViewProfile:
					// When logged in, the profile opens as the MORE_MY_PROFILE child. Otherwise a
					// dialog offers sign-in or registration.
					if (Session.isLogin())
						parentGroup.startChildActivity(
								MoreGroupActivity.MORE_MY_PROFILE, new Intent(
										getApplicationContext(),
										MoreMyProfileActivity.class));
					else {
						// Sign In and Register both switch to the My Account tab. They differ only
						// in the selected_index set beforehand: login or registration.
						final AlertDialog alertDialog = new AlertDialog.Builder(
								getParent()).create();
						// The dialog is built with the group activity as its context.
						alertDialog.setMessage(ALERT_MESSAGE);
						alertDialog.setButton("Sign In",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										MainTabActivity parentTab = (MainTabActivity) parentGroup
												.getParent();
										MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_LOGIN_INDEX;
										parentTab
												.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
										
										alertDialog.dismiss();
									}
								});
						alertDialog.setButton2("Register",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										MainTabActivity parentTab = (MainTabActivity) parentGroup
												.getParent();
										MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_REGISTRATION_INDEX;
										parentTab
												.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
										
										alertDialog.dismiss();
									}
								});
						alertDialog.show();
					}

					break;
				case eSearchHistory:
					parentGroup.startChildActivity(
							MoreGroupActivity.MORE_HISTORY, new Intent(
									getApplicationContext(),
									MoreSearchHistoryActivity.class));

					break;
				case eAboutUs:
					parentGroup.startChildActivity(
							MoreGroupActivity.MORE_ABOUT_US, new Intent(
									getApplicationContext(),
									MoreAboutUsActivity.class));

					break;
				case eFeedback:
					parentGroup.startChildActivity(
							MoreGroupActivity.MORE_FEEDBACK, new Intent(
									getApplicationContext(),
									MoreFeedbackActivity.class));

					break;
				case eSignout:  
					final AlertDialog alertDialog = new AlertDialog.Builder(
							getParent()).create();
					alertDialog.setMessage(SIGNOUT_MESSAGE);
					alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Login is set false at once and the stored edit-ad value is cleared,
							// then rewritten as the string "empty". LogoutTask later sets the
							// final login state from the server result.
							Session.setLogin(false);
							Session.setPostAdStatus(EPostAdStatus.eStart);
							Utils.clearPref(getApplicationContext(), "vn.com.smartservice.postad", "EDIT_AD_GSON");
							Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad", "EDIT_AD_GSON", "empty");
							new LogoutTask().execute();
							alertDialog.dismiss();

						}
					});
					// "No" only dismisses the dialog. Login state and the list stay unchanged.
					alertDialog.setButton2("No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

						}
					});
					alertDialog.show();
					break;
					
				case eSignin:
					MainTabActivity parentTab = (MainTabActivity) parentGroup
							.getParent();
					// Sign in skips the dialog: it selects the login screen of My Account and
					// switches tab directly.
					MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_LOGIN_INDEX;
					parentTab.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
				default:
					break;
				}

			}

		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt on every resume, so a login state changed elsewhere shows in the
		// last entry.
		listOption = new ArrayList<MoreItem>();
		if (Session.isLogin()) {
			listOption.add(itemViewMyProfile);
			listOption.add(itemSearchHistory);
			listOption.add(itemAboutUs);
			listOption.add(itemFeedback);
			listOption.add(itemSignOut);
		} else {
			listOption.add(itemViewMyProfile);
			listOption.add(itemSearchHistory);
			listOption.add(itemAboutUs);
			listOption.add(itemFeedback);
			listOption.add(itemSignIn);
		}

		adapter.setData(listOption);

		// The receiver is registered here and unregistered in onPause. The pair must stay
		// balanced, because unregisterReceiver throws IllegalArgumentException for a receiver that
		// is not registered.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(broadcastReceiverNetwork, filter);
	}

	/**
	 * onPreExecute shows dialog 1 on the group, doInBackground runs the network logout, and
	 * onPostExecute hands the list to the adapter and dismisses the dialog.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			parentGroup.showDialog(1);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// logOut returning true means the logout worked, so login is set to its negation. For
			// example, true gives isLogin false and a list ending in sign in. On false the user
			// stays logged in and the list keeps sign out.
			Session.setLogin(!AccountManager
					.logOut(getApplicationContext()));
			if (!Session.isLogin()) {
				// A new list, so the one the adapter shows changes on the UI thread only.
				listOption = new ArrayList<MoreItem>();
				listOption.add(itemViewMyProfile);
				listOption.add(itemSearchHistory);
				listOption.add(itemAboutUs);
				listOption.add(itemFeedback);
				listOption.add(itemSignIn);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// The adapter gets the list built in the background, then notifyDataSetChanged redraws
			// the rows.
			adapter.setData(listOption);
			adapter.notifyDataSetChanged();
			try {
				// dismissDialog throws IllegalArgumentException if dialog 1 was never shown
				// through showDialog. The catch only logs it, so the list update above still
				// stands.
				parentGroup.dismissDialog(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LOGOUT_START:
				if (lLoadProgress.getVisibility() == View.GONE) {
					lLoadProgress.setVisibility(View.VISIBLE);
				}
				break;
			case LOGOUT:

				mHandler.sendEmptyMessage(LOGOUT_START);
				Session.setLogin(!AccountManager
						.logOut(getApplicationContext()));
				if (!Session.isLogin()) {
					listOption.clear();

					listOption.add(itemViewMyProfile);
					listOption.add(itemSearchHistory);
					listOption.add(itemAboutUs);
					listOption.add(itemFeedback);
					listOption.add(itemSignIn);
				}
				adapter.setData(listOption);
				mHandler.sendEmptyMessage(LOGOUT_END);
				break;
			case LOGOUT_END:
				if (lLoadProgress.getVisibility() == View.VISIBLE) {
					lLoadProgress.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}

			return true;
		}
	});

	@Override
	public void onBackPressed() {
		// When the More tab is the root, go back to the Home tab
		if (MainTabActivity.rootTab != MainTabActivity.MORE_TAB) {
			super.onBackPressed();
		} else {
			// This is the same tab switch the group makes when back is pressed at the main list.
			// rootTab is reset so the next back from More leaves normally.
			MainTabActivity parentTab = (MainTabActivity) parentGroup
					.getParent();
			HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
			parentTab.switchTab(MainTabActivity.HOME_TAB);
			MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
		}

	}

	// listen network
	private BroadcastReceiver broadcastReceiverNetwork = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent intentNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			// This string is passed to NoInternetActivity as its header
			intentNoInternet.putExtra("NoInternetHeader", getResources()
					.getText(R.string.more));
			// Any broadcast with the registered action opens the no-internet screen as a child of
			// the group. The intent's content is not read.
			parentGroup.startChildActivity(
					"com.pelrezo.android.shopAds.action",
					intentNoInternet);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiverNetwork);
	}

	public void setupHeader() {
		TextView txtTitle = (TextView) findViewById(R.id.txtCustomLabel);
		txtTitle.setText(R.string.more);

		// The logo handler is given the group's own parent, so parentGroup must already be set.
		Utils.onClickLogo(this, parentGroup.getParent());
	}

}
