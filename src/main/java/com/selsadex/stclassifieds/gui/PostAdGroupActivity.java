/*
 * Hosts the post-ad tab as a group of child screens and picks which one to show from shared
 * Session state and saved preferences. onCreate either reopens the creator with an image URI
 * handed back from the camera, or resets the remembered category, sub-category and type. onResume
 * then sends users with a stored user_id to the creator and others to the home screen, unless a
 * post is in progress or an image preview is active. onActivityResult forwards a picked or
 * captured image URI to the creator. The static selected_index and isBackFromActivityResult are
 * shared with other screens and steer which child is started; onResume, switchChildActivity and
 * onBackPressed show a no-connection screen when offline.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.pelrezo.android.libs.gui.TabGroupActivity;
import com.pelrezo.android.libs.utilities.EPostAdType;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.EPostAdStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PostAdGroupActivity extends TabGroupActivity {
	protected static final int CHECKING = 0;
	protected static final int FINISH = 1;
	/**
	 * Child ids passed to startChildActivity; onBackPressed compares the last entry of mIdList
	 * against them to know which screen is on top.
	 */
	public static final String POST_AD_HOME_ID = "PostAdHomeActivity";
	public static final String POST_AD_CREATOR_ID = "PostAdCreatorActivity";
	public static final String POST_AD_PREVIEW_ID = "PostAdPreviewActivity";
	/**
	 * Values for selected_index, mapped by switchChildActivity to the home, creator and preview
	 * screens.
	 */
	public static final int POST_AD_HOME_INDEX = 0;
	public static final int POST_AD_CREATOR_INDEX = 1;
	public static final int POST_AD_PREVIEW_INDEX = 2;
	/**
	 * Static so other screens can set it before asking this group to switch; a value outside 0 to
	 * 2 makes switchChildActivity start nothing.
	 */
	public static int selected_index;

	/**
	 * Set true whenever this group starts the creator itself after an image result; while true,
	 * onResume starts neither a fresh creator nor the home screen over it.
	 */
	public static boolean isBackFromActivityResult = false;
	public static boolean isBackFromPreview = false;
	/**
	 * URI of the image last picked or captured, sent to the creator as the POST_AD_SELECTED_URI
	 * extra; createResizedVersionImage replaces it with the scaled copy's URI.
	 */
	private Uri selectedImageUri;


	public CustomProgressDialog getDialog() {
		return dialog;
	}

	public void setDialog(CustomProgressDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Built in onCreate and rebuilt by onCreateDialog(FINISH); the getter and setter let child
	 * screens reach or swap the current instance.
	 */
	private CustomProgressDialog dialog;

	protected ProgressDialog progressDialog;

	/**
	 * Folder chosen by initCache: a folder on external storage when it is mounted, the app cache
	 * otherwise.
	 */
	private File cacheDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCache();
		dialog = new CustomProgressDialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);

		// A post still in progress with image capture pending must reopen the creator here with
		// the captured image instead of falling through to a fresh start.
		if (Session.getPostAdStatus() == EPostAdStatus.eInProgress
				&& Session.isCaptureImage()) {
			MainTabActivity parent = (MainTabActivity) getParent();
			parent.setResumeFromInternalActivity(true);

			try {
				// Any failure is swallowed: a home-tab progress dialog that was never shown, or a
				// missing activity, must not stop the creator from reopening.
				parent.getLocalActivityManager().getActivity(MainTabActivity.HOME_ID)
						.dismissDialog(HomeGroupActivity.FINISH);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Marks that the creator was started from here, so onResume does not start another
			// creator or home screen on top of it.
			isBackFromActivityResult = true;

			if (PostAdCreatorActivity.dlgGetImage != null
					&& PostAdCreatorActivity.dlgGetImage.isShowing()) {
				try {
					PostAdCreatorActivity.dlgGetImage.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Only the camera URI is used on this path; if GetImageDialog.uriCam is null the
			// creator opens with none of the image extras.
			if (GetImageDialog.uriCam != null) {
				selectedImageUri = GetImageDialog.uriCam;
			}

			Intent intent = new Intent(this, PostAdCreatorActivity.class);

			if (selectedImageUri != null) {
				intent.putExtra("POST_AD_SELECTED_URI",
						selectedImageUri.toString());
				intent.putExtra("IsFromCamera", true);
				intent.putExtra("FromOnCreatePostAdGroup", true);
			}
			isBackFromActivityResult = true;
			startChildActivity(POST_AD_CREATOR_ID, intent);
		} else {
			// Fresh start: the remembered category, sub-category and type are reset to 0.
			prepareCreateAd();
		}

	}

	/**
	 * Stores 0 under PREF_LAST_CATEGORY and PREF_LAST_SUB_CATEGORY as strings and under
	 * PREF_LAST_TYPE as an int, so the stored last selection does not carry over.
	 */
	private void prepareCreateAd() {
		Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
				"PREF_LAST_CATEGORY", "0");
		Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
				"PREF_LAST_SUB_CATEGORY", "0");
		Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
				"PREF_LAST_TYPE", 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(getClass().getName(), "resume");
		// Offline, the no-connection screen is started as a child under the shared action id, with
		// the post-ad header, instead of any post-ad screen.
		if (!Utils.isOnline(getApplicationContext())) {
			Intent mIntent = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			mIntent.putExtra("NoInternetHeader",
					getResources().getText(R.string.postad));
			startChildActivity("com.pelrezo.android.shopAds.action", mIntent);
		} else if (!Session.isPreviewImage()) {
			// A finished post is reset to eStart with its image list cleared before a screen is
			// chosen; a post in progress keeps its current child and returns here.
			if (Session.getPostAdStatus() == EPostAdStatus.eCompleted) {
				Session.setPostAdStatus(EPostAdStatus.eStart);
				Session.clearImgList();
			} else if (Session.getPostAdStatus() == EPostAdStatus.eInProgress) {

				return;

			}

			// A non-null, non-empty stored user_id picks the creator; a missing or empty one picks
			// the home screen, where the user chooses to log in or post without an account.
			if (Utils.getPrefString(getApplicationContext(),
					"vn.com.smartservice.postad", "user_id") != null
					&& Utils.getPrefString(getApplicationContext(),
							"vn.com.smartservice.postad",
							"user_id").length() > 0) {
				if (!isBackFromActivityResult) {
					Intent intent = new Intent(getApplicationContext(),
							PostAdCreatorActivity.class);
					startChildActivity(POST_AD_CREATOR_ID, intent);
				}

			} else {
				if (!isBackFromActivityResult) {
					Intent intent = new Intent(getApplicationContext(),
							PostAdHomeActivity.class);
					startChildActivity(POST_AD_HOME_ID, intent);
				}

			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		MainTabActivity parent = (MainTabActivity) getParent();
		parent.setResumeFromInternalActivity(true);

		// Only RESULT_OK results reach the creator; any other result leaves the current child as
		// it is.
		if (resultCode == RESULT_OK) {
			if (PostAdCreatorActivity.dlgGetImage != null
					&& PostAdCreatorActivity.dlgGetImage.isShowing()) {
				try {
					PostAdCreatorActivity.dlgGetImage.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			Intent intent = new Intent(this, PostAdCreatorActivity.class);
			// Request code 9 takes the URI from the returned data; 6 takes it from
			// GetImageDialog.uriCam.
			if (requestCode == 9) {
				selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					intent.setData(selectedImageUri);
				}

			} else if (requestCode == 6) {
				if (GetImageDialog.uriCam != null) {
					selectedImageUri = GetImageDialog.uriCam;
					intent.setData(selectedImageUri);
				}
			}

			// Example: request code 6 with a URI gives IsFromCamera true and
			// FromOnCreatePostAdGroup false, which separates this path from the one in onCreate,
			// where that flag is true.
			if (selectedImageUri != null) {
				intent.putExtra("POST_AD_SELECTED_URI",
						selectedImageUri.toString());
				intent.putExtra("IsFromCamera",
						requestCode == 6);
				intent.putExtra("FromOnCreatePostAdGroup", false);
			}

			isBackFromActivityResult = true;
			startChildActivity(POST_AD_CREATOR_ID, intent);
		}
	}

	/**
	 * Starts the child named by the static selected_index, which callers set first; offline it
	 * shows the no-connection screen with the home header instead.
	 */
	public void switchChildActivity() {
		if (!Utils.isOnline(getApplicationContext())) {
			Intent mIntent = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			mIntent.putExtra("NoInternetHeader",
					getResources().getText(R.string.home));
			startChildActivity("com.pelrezo.android.shopAds.action", mIntent);
		} else {
			switch (selected_index) {
			case POST_AD_HOME_INDEX:
				startChildActivity(POST_AD_HOME_ID, new Intent(this,
						PostAdHomeActivity.class));
				break;
			case POST_AD_CREATOR_INDEX:
				startChildActivity(POST_AD_CREATOR_ID, new Intent(this,
						PostAdCreatorActivity.class));
				break;
			case POST_AD_PREVIEW_INDEX:
				startChildActivity(POST_AD_PREVIEW_ID, new Intent(this,
						PostAdPreviewActivity.class));
				break;

			}
		}
	}

	/**
	 * Uses st701/cache under external storage when it is mounted, else the app's private cache
	 * directory, and creates the folder if missing; a failed mkdirs is not reported.
	 */
	private void initCache() {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			cacheDir = new File(
					Environment.getExternalStorageDirectory()
							+ "/st701/cache/");
		} else {
			cacheDir = getCacheDir();
		}

		if (!cacheDir.exists())
			cacheDir.mkdirs();

	}

	/* On back press handling */
	@Override
	public void onBackPressed() {
		if (!Utils.isOnline(getApplicationContext())) {
			Intent mIntent = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			mIntent.putExtra("NoInternetHeader",
					getResources().getText(R.string.home));
			startChildActivity("com.pelrezo.android.shopAds.action", mIntent);
		}

		else if ((mIdList.get(mIdList.size() - 1))
				.equals(PostAdGroupActivity.POST_AD_PREVIEW_ID)) {

			// These checks rely on mIdList holding at least one id, its last entry being the
			// screen on top; from the preview, back returns to the creator with
			// FLAG_ACTIVITY_CLEAR_TOP set.
			Intent mIntent = new Intent(getApplicationContext(),
					PostAdCreatorActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startChildActivity(PostAdGroupActivity.POST_AD_CREATOR_ID, mIntent);
		} else if ((Session.getPostAdType() == EPostAdType.eEditPublishedAd || Session
				.getPostAdType() == EPostAdType.eEditSavedAd)) {

			// In edit modes, back leaves for the ad detail in the My Account tab. While in preview
			// it does nothing.
			if (Session.getPostAdStatus() != EPostAdStatus.ePreview) {
				MainTabActivity mainTab = (MainTabActivity) getParent();
				MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_DETAIL_INDEX;
				mainTab.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
			}

		} else if (!Session.isLogin()
				&& (mIdList.get(mIdList.size() - 1))
						.equals(PostAdGroupActivity.POST_AD_CREATOR_ID)) {
			// A user who is not logged in and backs out of the creator lands on this tab's home
			// screen.
			Intent mIntent = new Intent(getApplicationContext(),
					PostAdHomeActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startChildActivity(PostAdGroupActivity.POST_AD_HOME_ID, mIntent);

		} else {

			// From the post ad tab as root, go back to the home tab
			if (MainTabActivity.rootTab == MainTabActivity.POST_AD_TAB) {
				MainTabActivity mainTab = (MainTabActivity) getParent();
				HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
				mainTab.switchTab(MainTabActivity.HOME_TAB);
				MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
			} else {
				// Otherwise the group's own back handling runs.
				super.onBackPressed();
			}
		}
	}

	/**
	 * Resolves the source path (a gallery URI through getRealPathFromURI, or GetImageDialog.path
	 * for the camera), then points selectedImageUri at the scaled copy from Utils.getScaledBitmap;
	 * on a file or I/O error the old URI stays.
	 */
	private void createResizedVersionImage(boolean isFromCamera) {
		Utils.makeTempFolder();
		String filePath;
		if (!isFromCamera) {
			filePath = Utils.getRealPathFromURI(selectedImageUri, this);
		} else {
			filePath = GetImageDialog.path;
		}

		File inputFile = new File(filePath);
		try {
			selectedImageUri = Utils.getScaledBitmap(inputFile, this);
		}

		// catch exception in case file not found
		catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}

		// catch exception in case there is input/output exception
		catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only FINISH builds a dialog, which is non-cancelable and replaces the field. Other ids
		// return null.
		Dialog dialog = null;
		switch (id) {

		case FINISH:
			this.dialog = new CustomProgressDialog(PostAdGroupActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar);
			this.dialog.setCancelable(false);
			dialog = this.dialog;
			break;

		}
		return dialog;
	}
}
