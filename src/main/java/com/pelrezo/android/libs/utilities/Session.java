package com.pelrezo.android.libs.utilities;

import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.pelrezo.android.libs.network.http.HttpHelper;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.business.EDashboadStatus;
import com.selsadex.stclassifieds.business.EPostAdStatus;
import com.selsadex.stclassifieds.business.PostAd;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Session extends Application {
	private static PostAd postAd;
	private static ArrayList<Uri> postAdListImage = new ArrayList<Uri>();
	private static boolean isPreviewImage;
	private static TabActivity tabHost;
	private static boolean isSharing;
	private static boolean isFirstStart;
	private static boolean isLogin = false; 
	private static int _tabGroup;
	private static int _screenPosition;
	private static EDashboadStatus _myAccountAction;
	private static boolean isViewTermOfService;
	private static boolean isRequireStandBy = false;
	private static String catID;
	private static String titleHomeAdList;
	private static String searchKey;
	private static EPostAdType postAdType = EPostAdType.ePostNewAd;
	private static EPostAdStatus postAdStatus = EPostAdStatus.eStart;
	private static boolean isNeedUpdate;
	private static String atTagCatID;
	private static boolean isCaptureImage = false;
	
	public static String getAtTagCatID() {
		return atTagCatID;
	}

	public static void setAtTagCatID(String catID) {
		atTagCatID = catID;
	}
	
	public static boolean isFirstStart() {
		return isFirstStart;
	}
	public static void setFirstStart(boolean isFirstStart) {
		Session.isFirstStart = isFirstStart;
	}
	public static boolean isSharing() {
		return isSharing;
	}
	public static void setSharing(boolean isSharing) {
		Session.isSharing = isSharing;
	}
	public static boolean isPreviewImage() {
		return isPreviewImage;
	}
	public static void setPreviewImage(boolean isPreviewImage) {
		Session.isPreviewImage = isPreviewImage;
	}
	public static PostAd getPostAd() {
		return postAd;
	}
	public static void setPostAd(PostAd postAd) {
		Session.postAd = postAd;
	}
	public static ArrayList<Uri> getPostAdListImage() {
		return postAdListImage;
	}
	public static void setPostAdListImage(ArrayList<Uri> postAdListImage) {
		Session.postAdListImage = postAdListImage;
	}
	public static void clearImgList() {
		postAdListImage.clear();
		Log.e("Sesion", "Image list after del " + postAdListImage.size());
	}
	
	public static TabActivity getTabHost() {
		return tabHost;
	}
	
	public static void setTabHost(TabActivity tabHost) {
		Session.tabHost = tabHost;
	}
	public static boolean isLogin() {
		return isLogin;
	}
	public static void setLogin(boolean isLogin) {
		Session.isLogin = isLogin;
	}
	
	public static int get_tabGroup() {
		return _tabGroup;
	}

	public static void set_tabGroup(int _tabGroup) {
		Session._tabGroup = _tabGroup;
	}

	public static int get_screenPosition() {
		return _screenPosition;
	}

	public static void set_screenPosition(int _screenPosition) {
		Session._screenPosition = _screenPosition;
	}

	public static EDashboadStatus get_myAccountAction() {
		return _myAccountAction;
	}

	public static void set_myAccountAction(EDashboadStatus _myAccountAction) {
		Session._myAccountAction = _myAccountAction;
	}
	
	/*
	 * Function to check app version
	 */
	public static boolean versionCheck(Context ctx) {
		boolean needUpdate = false;
		StringBuilder linkBuilder = new StringBuilder("http://api.classifieds.example/api/middle-layer.php?");
		linkBuilder.append("action=chkVer");
		linkBuilder.append("&device=android");
		linkBuilder.append("&ver=%s");
		linkBuilder.append("&key=%s");

		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String version = pInfo.versionName;

			String url = String.format(linkBuilder.toString(), version, Utils.getMd5Key());

			// Retrieve from server
			String response = HttpHelper.getJSONStringFromURL(url);

			JSONObject json = new JSONObject(response);

			// check update
			if (json.has("update") && json.getString("update").equals("true")) {
				needUpdate = true;
			}
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return needUpdate;
	}
	
	/**
	 *	Decide if view term of service upon launching application
	 *  
	 * @param isViewTermOfService
	 */
	public static void setViewTermOfService(boolean isViewTermOfService) {
		Session.isViewTermOfService = isViewTermOfService;
	}
	
	/**
	 * Indicate if a term of service view have been shown before. Useful for
	 * determining if view term of service on launching application
	 * 
	 * @return
	 */
	public static boolean isViewTermOfService() {
		return Session.isViewTermOfService;
	}
	
	/**
	 * Set the post-ad standby mode
	 * 
	 * @param isRequireStandBy
	 */
	public static void setRequireStandBy(boolean isRequireStandBy) {
		Session.isRequireStandBy = isRequireStandBy;
	}
	
	/**
	 * Indicate whether post-ad should use standby mode
	 * 
	 * @return
	 */
	public static boolean isRequireStandBy() {
		return Session.isRequireStandBy;
	}
	
	/**
	 * Indicate post-ad type: whether for posting ad fresh or for
	 * editing existed ad
	 * 
	 * @param postAdType
	 *            (POST | EDIT)
	 */
	public static void setPostAdType(EPostAdType postAdType) {
		Session.postAdType = postAdType;
	}
	
	/**
	 * Get post-ad type: whether for posting new ad or for editing existed ad
	 * 
	 * @return (POST | EDIT)
	 */
	public static EPostAdType getPostAdType() {
		return Session.postAdType;
	}
	
	/**
	 * Set the title for ad list
	 * 
	 * @param titleHomeAdList
	 */
	public static void setTitleHomeAdList(String titleHomeAdList) {
		Session.titleHomeAdList = titleHomeAdList;
	}
	
	/**
	 * Get the title for ad list
	 * 
	 * @return String
	 */
	public static String getTitleHomeAdList() {
		return titleHomeAdList;
	}
	
	/**
	 * Set search key
	 * 
	 * @param searchKey
	 */
	public static void setSearchKey(String searchKey) {
		Session.searchKey = searchKey;
	}
	
	/**
	 * Get search key
	 * 
	 * @return String
	 */
	public static String getSearchKey() {
		return searchKey;
	}
	
	/**
	 * Set category id for ad list
	 * 
	 * @param catID
	 */
	public static void setCatID(String catID) {
		Session.catID = catID;
	}
	
	/**
	 * Get category id for ad list
	 * 
	 * @return String
	 */
	public static String getCatID() {
		return catID;
	}
	
	/**
	 * Set post ad status
	 * 
	 * @param postAdStatus
	 */
	public static void setPostAdStatus(EPostAdStatus postAdStatus) {
		Session.postAdStatus = postAdStatus;
		Log.d("Session", "Status "+postAdStatus);
	}
	
	/**
	 * Get post ad status
	 * 
	 * @return EPostAdStatus
	 */
	public static EPostAdStatus getPostAdStatus() {
		return postAdStatus;
	}
	
	/**
	 * Set boolean if update app
	 * 
	 * @param update
	 */
	public static void setNeedUpdate(boolean update) {
		Session.isNeedUpdate = update;
	}
	
	/**
	 * Get boolean if update app
	 * 
	 * @return boolean
	 */
	public static boolean isNeedUpdate() {
		return isNeedUpdate;
	}
	
	/**
	 * Set boolean if capture image
	 * 
	 * @param capture
	 */
	public static void setCaptureImage(boolean capture) {
		Session.isCaptureImage = capture;
	}
	
	/**
	 * Get boolean if capture image
	 * 
	 * @return boolean
	 */
	public static boolean isCaptureImage() {
		return isCaptureImage;
	}
}
