/*
 * Hosts the Home tab's chain of child screens (categories, subcategories, ad list, ad detail)
 * inside one tab group and decides which child to show. The static selected_index is written by
 * the child screens before they start the next one. switchChildActivity reads it on each onResume
 * to pick the child, or shows a no-internet screen when the device is offline. onBackPressed goes
 * back one level, using the last id in mIdList and the static calling-activity markers of the ad
 * list and ad detail screens. onActivityResult finishes sharing the ad held in
 * HomeAdDetailActivity.shopAd after an external share screen returns.
 */
package com.selsadex.stclassifieds.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.pelrezo.android.libs.gui.TabGroupActivity;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.ESize;

public class HomeGroupActivity extends TabGroupActivity {
	/**
	 * Values of selected_index; switchChildActivity maps each of 0 to 3 to a child screen, while
	 * HOME_CONTACT_EMAIL_INDEX has no case there and falls to the default, the categories.
	 */
	public static final int HOME_CATEGORY_INDEX = 0;
	public static final int HOME_SUB_CATEGORY_INDEX = 1;
	public static final int HOME_AD_LIST_INDEX = 2;
	public static final int HOME_AD_DETAIL_INDEX = 3;
	public static final int HOME_CONTACT_EMAIL_INDEX = 4;
	/**
	 * Static, so it outlives this activity and is shared with the child screens that write it; it
	 * only takes effect when switchChildActivity next runs.
	 */
	public static int selected_index = HOME_CATEGORY_INDEX;
	/**
	 * Child ids passed to startChildActivity; onBackPressed compares the last entry of mIdList
	 * against them, so each screen must be started under exactly one of these ids.
	 */
	public static final String HOME_CATEGORY_ID = "HomeActivity";
	public static final String HOME_SUB_CATEGORY_ID = "SubCategory";
	public static final String HOME_AD_LIST_ID = "AdList";
	public static final String HOME_AD_DETAIL_ID = "Listing Detail";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The connection is checked before the index is read. Example: with selected_index 2 and the
	 * device online, the ad list starts under HOME_AD_LIST_ID; any value outside 0 to 3 starts the
	 * categories.
	 */
	public void switchChildActivity() {
		if (!Utils.isOnline(getApplicationContext())) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra(
					"NoInternetHeader", getResources()
							.getText(R.string.home));
			// The no-internet screen is started under the action id that HomeSubCategoryActivity's
			// receiver also uses, and that id matches none of the branches in onBackPressed.
			startChildActivity("com.pelrezo.android.shopAds.action",
					startNoInternet);
		} else {
			switch (selected_index) {
			case HOME_CATEGORY_INDEX:
				startChildActivity(HOME_CATEGORY_ID, new Intent(this,
						HomeCategoryActivity.class));
				break;
			case HOME_SUB_CATEGORY_INDEX:
				startChildActivity(HOME_SUB_CATEGORY_ID, new Intent(this,
						HomeSubCategoryActivity.class));
				break;
			case HOME_AD_LIST_INDEX:
				startChildActivity(HOME_AD_LIST_ID, new Intent(this,
						HomeAdListActivity.class));
				break;
			case HOME_AD_DETAIL_INDEX:
				startChildActivity(HOME_AD_DETAIL_ID, new Intent(this,
						HomeAdDetailActivity.class));
				break;
			default:
				startChildActivity(HOME_CATEGORY_ID, new Intent(this,
						HomeCategoryActivity.class));
			}
		}
	}

	/**
	 * Resets the index. With Home the shown tab the categories appear at once; otherwise on the
	 * next onResume.
	 */
	public void backToCategory() {
		selected_index = HOME_CATEGORY_INDEX;
		// getParent must be a MainTabActivity, or the cast throws.
		if (((MainTabActivity) getParent()).getTabHost().getCurrentTab() == MainTabActivity.HOME_TAB) {
			switchChildActivity();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is chosen per child id; the last entry of mIdList is the child now shown, so
		// mIdList must be non-empty when back is pressed.
		if (!Utils.isOnline(getApplicationContext())) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra(
					"NoInternetHeader", getResources()
							.getText(R.string.home));
			startChildActivity("com.pelrezo.android.shopAds.action",
					startNoInternet);
		} else {
			if (mIdList.get(mIdList.size() - 1).equals(HOME_AD_DETAIL_ID)) {
				// Opened from the bookmarks, back leaves this group for the bookmark tab. Any other
				// caller returns to the ad list as a single-top start.
				if (HomeAdDetailActivity.CALLING_ACTIVITY_ID == HomeAdDetailActivity.BOOKMARK) {
					Log.d("HomeAdList", "Back pressed ok");
					MainTabActivity mainTab = (MainTabActivity) getParent();
					mainTab.switchTab(MainTabActivity.BOOKMARK_TAB);
				} else {
					Intent backToList = new Intent(getApplicationContext(),
							HomeAdListActivity.class);
					// SINGLE_TOP lets an ad list already on top take this intent instead of a new
					// instance being created.
					backToList.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startChildActivity(HOME_AD_LIST_ID, backToList);
				}
			} else if (mIdList.get(mIdList.size() - 1)	.equals(HOME_AD_LIST_ID)) {
				// An ad list opened from the search history returns to the More tab, with the
				// history index set before switchTab is called.
				if (HomeAdListActivity.CALLING_ACTIVITY_ID == HomeAdListActivity.SEARCH_HISTORY) {
					MainTabActivity mainTab = (MainTabActivity) getParent();
					MoreGroupActivity.selected_index = MoreGroupActivity.HISTORY_INDEX;
					mainTab.switchTab(MainTabActivity.MORE_TAB);
				} else {

					// The static category id left by the last subcategory screen picks the target:
					// a non-empty id returns to its subcategories, and null or empty returns to
					// the categories.
					if (HomeSubCategoryActivity._categoryId != null
							&& HomeSubCategoryActivity._categoryId.length() > 0) {
						Intent backToSubCat = new Intent(getApplicationContext(),
								HomeSubCategoryActivity.class);
						// CLEAR_TOP removes any screens above an existing instance of the target.
						backToSubCat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startChildActivity(HOME_SUB_CATEGORY_ID, backToSubCat);
					}else{
						Intent backToCat = new Intent(getApplicationContext(),
								HomeCategoryActivity.class);
						backToCat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startChildActivity(HOME_CATEGORY_ID, backToCat);
					}
				}
			} else if (mIdList.get(mIdList.size() - 1).equals(
					HOME_SUB_CATEGORY_ID)) {
				Intent backToCat = new Intent(getApplicationContext(),
						HomeCategoryActivity.class);
				backToCat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startChildActivity(HOME_CATEGORY_ID, backToCat);
			} else if (mIdList.get(mIdList.size() - 1).equals(HOME_CATEGORY_ID)) {
				// At the root, back asks whether to quit; OK ends the whole process with
				// System.exit, and Cancel only closes the dialog.
				AlertDialog dlg = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.quit_message))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								System.exit(0);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								// Do nothing
							}
						})
						.create();
				dlg.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A return from image preview or sharing keeps the current child. A sharing return also
		// clears its flag so the next resume switches again, while a preview return leaves its
		// flag set.
		if (!Session.isPreviewImage() && !Session.isSharing()) {
			switchChildActivity();
		} else {
			Session.setSharing(false);
		}	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MainTabActivity mainTab = (MainTabActivity) getParent();
		// Set on every result, whatever the request code.
		mainTab.setResumeFromInternalActivity(true);

		/* Close dialog if it's showing */
		if (HomeAdDetailActivity.dlgShare != null
				&& HomeAdDetailActivity.dlgShare.isShowing()) {
			HomeAdDetailActivity.dlgShare.dismiss();
		}
		
		if (HomeAdDetailActivity.dlgContactSeller != null
				&& HomeAdDetailActivity.dlgContactSeller.isShowing()) {
			HomeAdDetailActivity.dlgContactSeller.dismiss();
		}
		// HomeAdDetailActivity.shopAd must hold the shared ad, because its URL is read before any
		// request code is checked.
		String url = HomeAdDetailActivity.shopAd.getPostAd().getShop_url();
		// Request code 21 opens the share dialog on the mobile status page, with the ad URL
		// appended to the status parameter.
		if (requestCode == 21) {
			ShareTwitterDialog	shareTwitterDialog = new ShareTwitterDialog(this,
							"https://mobile.twitter.com/home?status=" + url);
			shareTwitterDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
			shareTwitterDialog.show();					

		} else if (requestCode == 20) {			
			// For code 20 a cancelled result is only logged. Otherwise the sharing flag is set
			// first, so the onResume that follows keeps the current child. The library then
			// completes authorization from the result before the feed dialog opens.
			if (resultCode == RESULT_CANCELED) {
				Log.d("Come here", "share facebook Cancelled");
			} else {
				Session.setSharing(true);
				ShareFacebookActivity.facebook.authorizeCallback(requestCode,
						resultCode, data);
				Bundle parameters = new Bundle();
				parameters.putString("link", url);
				parameters.putString("caption",
						HomeAdDetailActivity.shopAd.getPostAd().getTitle());
				parameters.putString(
						"description",
						HomeAdDetailActivity.shopAd.getPostAd()
								.getDescription());
				String photoUrl;
				// Uses the first shop photo in medium size; a null or empty photo list sends a
				// fixed placeholder image instead.
				if (HomeAdDetailActivity.shopAd.getShopPhoto() != null && HomeAdDetailActivity.shopAd.getShopPhoto().size() != 0) {
					photoUrl = HomeAdDetailActivity.shopAd.getShopPhoto().get(0).getShopPhotoUrl(ESize.eMedium);
				}
				else photoUrl = "http://www.listings.example/images/icons_mobile/no_photo.png";

				Log.d("Shop photo",photoUrl);				
				parameters.putString("picture", photoUrl);
				parameters.putString("name",
						HomeAdDetailActivity.shopAd.getPostAd().getTitle());
				
				// Every listener callback is empty, so the dialog's outcome is not acted on here.
				ShareFacebookActivity.facebook.dialog(this, "feed", parameters,
						new Facebook.DialogListener() {

							@Override
							public void onFacebookError(FacebookError e) {

							}

							@Override
							public void onError(DialogError e) {

							}

							@Override
							public void onComplete(Bundle values) {

							}

							@Override
							public void onCancel() {

							}
						});
			}

		} else if (requestCode == 22) {
			// Code 22 only sets the sharing flag, so the next onResume keeps the current child.
			Session.setSharing(true);
		}
	}
	

	/**
	 * Created by onCreateDialog for id FINISH and held in a static field shared by every instance.
	 */
	public static CustomProgressDialog dialog;
	/**
	 * Dialog ids; only FINISH has a case in onCreateDialog, and every other id yields null.
	 */
	protected static final int CHECKING = 0;
	protected static final int FINISH = 1;
	protected static final int START_VERSION_CHECK = 2;
	protected static final int DO_VERSION_CHECK = 3;
	protected static final int END_VERSION_CHECK = 4;
	protected static final int DO_APP_FINISH_LAUNCH = 5;
	protected static final int START_APP_FINISH_LAUNCH = 6;
	protected static final int END_APP_FINISH_LAUNCH = 7;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog contextDialog = null;
		switch (id) {
		case FINISH:
			HomeGroupActivity.dialog = new CustomProgressDialog(
					this, android.R.style.Theme_Translucent_NoTitleBar);
			HomeGroupActivity.dialog.setCancelable(true);
			contextDialog = HomeGroupActivity.dialog;
			break;
		}
		return contextDialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// One toast is shown on every configuration change, and a second one follows when the hard
		// keyboard state is known.
		Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();

		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
		}

	}
}
