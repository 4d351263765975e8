/*
 * Talks to the classified-ads middle-layer API. It builds GET URLs carrying Utils.getMd5Key() for
 * categories, listings, latest ads and ad details, and sends multipart POSTs for dashboard
 * listings, marking an ad sold, deleting, copying and editing ads. The JSON replies become model
 * objects through Gson or org.json. The static request methods keep no state apart from the shared
 * isErrorResponsed flag. An instance holds one PostAd being composed: validatePostAd and toString
 * turn its problems into user text, uploadPostAdImages uploads new pictures and appends them to
 * its photo list, and publishPostAd sends it and reads the new ad id from the reply.
 */
package com.selsadex.stclassifieds.business;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.pelrezo.android.ads.model.ShopAdList;
import com.pelrezo.android.ads.model.SphError;
import com.pelrezo.android.libs.network.http.HttpHelper;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.android.libs.utilities.Utilities;
import com.pelrezo.common.ServerErrorException;
import com.pelrezo.common.Utils;

import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdManager {
	/**
	 * Image list held by the manager; uploadPostAdImages reads its images from Session, not from
	 * this list.
	 */
	ArrayList<Uri> mListImage = new ArrayList<Uri>();
	/**
	 * Threshold on the text form of the "user" value in getAdDetail: only values longer than 10
	 * characters are parsed as seller info, so short placeholders are skipped.
	 */
	private static final int SELLER_INFO_MIN_LENGTH = 10;

	/**
	 * Static, so one value is shared by every caller in the process; requestCategories sets it to
	 * true on an error reply and nothing in this class sets it back to false.
	 */
	private static boolean isErrorResponsed = false;
	public static boolean isErrorResponsed() {
		return isErrorResponsed;
	}

	public static void setErrorResponsed(boolean isErrored) {
		isErrorResponsed = isErrored;
	}

	public ArrayList<Uri> getListImage() {
		return mListImage;
	}

	/**
	 * Empties the current list in place before keeping the caller's list by reference, so anyone
	 * still holding the old list sees it emptied.
	 */
	public void setListImage(ArrayList<Uri> listImage) {
		mListImage.clear();
		this.mListImage = listImage;
	}

	/**
	 * The ad being composed; publishPostAd and uploadPostAdImages both read and change this same
	 * instance, so setPostAd swaps what they act on.
	 */
	private PostAd postAd = new PostAd();

	public PostAd getPostAd() {
		return postAd;
	}

	public void setPostAd(PostAd postAd) {
		this.postAd = postAd;
	}

	/**
	 * Fetches the children of the given category as an array; on an error reply it returns null
	 * and only raises the shared error flag, so callers must check both.
	 */
	public static CategoryContainer[] requestCategories(String idOfCategoryToGet)
			throws ClientProtocolException, TimeoutException, IOException {
		Gson gson = new Gson();
		CategoryContainer[] ccList = null;

		String responseJson = getJsonCategory(idOfCategoryToGet);

		// Any reply whose text contains "error_message", even inside a value, is treated as an
		// error.
		if (responseJson.contains("error_message")) {
			setErrorResponsed(true);
			SphError error = gson.fromJson(responseJson, SphError.class);

			// Logs only the first error's info.
			Log.i("SPH",
					"Server return error: "
							+ error.getErrorContainer().getErrorMessages()
									.get(0).getError_info());

		} else {
			ccList = gson.fromJson(responseJson, CategoryContainer[].class);

		}

		return ccList;
	}

	/**
	 * Reads the same category endpoint as one object rather than an array, then flattens each
	 * container's subcat into a single list; network and JSON failures propagate.
	 */
	public static ArrayList<SubCategory> requestSubCategories(String categoryId)
			throws JsonSyntaxException, ClientProtocolException,
			TimeoutException, IOException {
		ArrayList<SubCategory> returnList = new ArrayList<SubCategory>();

		Gson gson = new Gson();
		CategoryContainer ccList = gson.fromJson(
				getJsonCategory(categoryId), CategoryContainer.class);

		for (SubCategoryContainer cc : ccList.getSubCat()) {
			returnList.add(cc.getSubcat());
		}

		return returnList;
	}

	/**
	 * Shared by both category requests; the id is inserted as given, without URL encoding.
	 */
	public static String getJsonCategory(String categoryId)
			throws ClientProtocolException, TimeoutException, IOException {
		return HttpHelper
				.getJSONStringFromURL(String.format(
						(new StringBuilder("http://api.adsite.example/ads/api/middle-layer.php?"))
								.append("action=shopsCategory&key=%s&categoryId=%s").toString(),
						Utils.getMd5Key(), categoryId));
	}

	/**
	 * Same request as getShopsAdList, but mapped onto AdListingContainer by a Gson that keeps
	 * nulls and complex map keys, and the raw reply is logged.
	 */
	public static AdListingContainer requestAdListing(String searchText, String mainCatId,
			int limit, int page) throws ClientProtocolException,
			TimeoutException, IOException {
		Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
				.serializeNulls().create();

		String jsonString = getJsonAdListing(searchText, mainCatId, limit, page);
		Log.d("AdListing", jsonString);

		return gson.fromJson(jsonString,
				AdListingContainer.class);
	}

	public static ShopAdList getShopsAdList(String searchText, String mainCatId, int limit, int page)
			throws ClientProtocolException, IOException {
		Gson gson = new Gson();

		String jsonString = getJsonAdListing(searchText, mainCatId, limit, page);

		return gson.fromJson(jsonString, ShopAdList.class);
	}

	/**
	 * Chooses one of two query shapes: a non-empty search text wins and the category id is then
	 * ignored, while null or empty text lists by mainCatId, sent as shop_sub_category_id. Example:
	 * ("bike", "5", 20, 2) gives search_text=bike&limit=20&page=2.
	 */
	public static String getJsonAdListing(String searchText, String mainCatId, int limit, int page)
			throws ClientProtocolException, IOException {
		String jsonStringFromURL = null;

		//If a search text is given, list ads matching it
		if(searchText != null && searchText.length() != 0) {
			// The one-argument encode uses the platform default charset; a space becomes "+".
			searchText = URLEncoder.encode(searchText);
			StringBuilder getAdListingUrl = new StringBuilder("http://api.adsite.example/ads/api/middle-layer.php?")
					.append("action=shopsAdList&key=%s&search_text=%s&limit=%s&page=%s");

			jsonStringFromURL = HttpHelper.getJSONStringFromURL(
					String.format(getAdListingUrl.toString(), Utils.getMd5Key(),
					searchText, limit + "", page + ""));

		} else {
			//Otherwise list ads by sub category id
			StringBuilder getAdListingUrl = new StringBuilder("http://api.adsite.example/ads/api/middle-layer.php?")
					.append("action=shopsAdList&key=%s&shop_sub_category_id=%s&limit=%s&page=%s");

			// A null mainCatId becomes the text "null" through the string concatenation.
			jsonStringFromURL = HttpHelper.getJSONStringFromURL(
					String.format(getAdListingUrl.toString(), Utils.getMd5Key(),
					mainCatId + "", limit + "", page + ""));

		}
		return jsonStringFromURL;
	}

	/**
	 * Maps the latest-ads reply onto an array; JSON that is not an array throws
	 * JsonSyntaxException.
	 */
	public static ShopAd[] getLatestPosting()
			throws JsonSyntaxException, ClientProtocolException, IOException {
		Gson gson = new Gson();
		ShopAd latestList[] = gson.fromJson(getLatestPostString(), ShopAd[].class);

		return latestList;
	}

	public static String getLatestPostString() throws ClientProtocolException,
			IOException {
		StringBuilder getAdListingUrl = new StringBuilder("http://api.adsite.example/ads/api/middle-layer.php?")
			.append("action=shopsLatestAds&key=%s");
		return HttpHelper.getJSONStringFromURL(
				String.format(getAdListingUrl.toString(),
						Utils.getMd5Key()));
	}

	/**
	 * Tries the whole reply as ShopAdForDetail first; when Gson rejects its shape, it rebuilds the
	 * object by hand from the "ads", "user" and "shopphoto" parts. Each getAdJsonString call
	 * issues a separate request.
	 */
	public static ShopAdForDetail getAdDetail(int shopAdID)
			throws ClientProtocolException, TimeoutException, IOException,
			ServerErrorException, JSONException {
		ShopAdForDetail postAdContainer = new ShopAdForDetail();
		Gson gson = new Gson();

		try {
			String result = getAdJsonString(shopAdID);
			Log.d("result", result);

			JSONObject jsObjResult = new JSONObject(result);
			// A reply whose "stshops" equals "fail" becomes a ServerErrorException before any
			// mapping, and the handlers below do not catch it.
			if (jsObjResult.has("stshops")
					&& jsObjResult.get("stshops").equals("fail"))
				throw new ServerErrorException("Server error");

			postAdContainer = gson.fromJson(
					getAdJsonString(shopAdID),
					ShopAdForDetail.class);
		} catch (JsonSyntaxException e) {
			// Fallback path; a JSONException thrown in here is not caught by the sibling
			// JSONException handler and leaves the method unchanged.
			JSONObject json = new JSONObject(getAdJsonString(shopAdID));
			Log.d("result", json.getJSONObject("ads").toString());
			postAdContainer.setPostAd(gson.fromJson(json.getJSONObject("ads")
					.toString(), ShopAd.class));

			// Example: a "user" value whose text is "[]" or "false" is at most 10 characters, so
			// it is skipped and seller info stays unset.
			if (json.get("user").toString().length() > SELLER_INFO_MIN_LENGTH)
				postAdContainer.setSellerInfo(gson.fromJson(json
						.getJSONObject("user").toString(), SellerInfo.class));

			if (json.has("shopphoto")) {
				// Any failure while reading photos is ignored, so the ad is returned without
				// photos instead of the call failing.
				try {
					JSONArray shopPhotoUrl = json.getJSONArray("shopphoto");
					ArrayList<ShopPhoto> lst = new ArrayList<ShopPhoto>();
					for (int i = 0; i < shopPhotoUrl.length(); i++) {
						ShopPhoto pt = gson.fromJson(shopPhotoUrl
								.getJSONObject(i).toString(), ShopPhoto.class);
						lst.add(pt);
					}
					postAdContainer.setShopPhoto(lst);
				} catch (Exception jsEx) {

				}
			}
		} catch (JSONException e) {
			// Malformed JSON on the main path, including the first parse, is reported as
			// ServerErrorException.
			e.printStackTrace();
			throw new ServerErrorException("Server error");
		}

		return postAdContainer;
	}

	public static String getAdJsonString(int shopID)
			throws ClientProtocolException, IOException {
		StringBuilder getAdDetail = new StringBuilder("http://api.adsite.example/ads/api/middle-layer.php?")
			.append("action=shopsAdDetails&key=%s&shopsAdId=%s");

		return HttpHelper.getJSONStringFromURL(
				String.format(getAdDetail.toString(),
						Utils.getMd5Key(), shopID));
	}

	/**
	 * Posts the request map and returns its ads; every failure, including a reply without ads, is
	 * logged and rethrown rather than turned into an empty list.
	 */
	public static ArrayList<ShopAd> getDashboadListing(AdDashboadRequest rq)
			throws TimeoutException, Exception {
		ArrayList<ShopAd> lstAd = new ArrayList<ShopAd>();

		String returnedJson = HttpHelper.executeMultipartPost(
				"http://api.adsite.example/ads/api/middle-layer.php?action=ads",
				rq.toMap());

		Gson gson = new Gson();

		Log.d("result", returnedJson);
		try {

			// Mapping runs first, so malformed JSON fails in Gson before the "ads" check; isNull
			// is true both for a missing key and for a JSON null.
			AdListingContainer adContainer = gson.fromJson(returnedJson,
					AdListingContainer.class);
			// An error reply has no "ads": it is no empty listing
			if (new JSONObject(returnedJson).isNull("ads"))
				throw new JSONException("No ads in the reply");
			lstAd = adContainer.getShopAdList();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return lstAd;
	}

	/**
	 * Returns "SUCCESS" when st701.success is non-empty, "FAILED" when it is empty, and "Server
	 * error" when the reply is not JSON or lacks st701 or success; network exceptions propagate.
	 * The mark is sent as decimal text, so 1 becomes "1".
	 */
	public static String markAdSold(String key, String userName, String shopAdId,
			int mark) throws TimeoutException, Exception {
		String message;

		Map<String, String> map = new HashMap<String, String>();

		map.put("action", "adMarkSold");
		map.put("key", key);
		map.put("username", userName);
		map.put("shopsAdId", shopAdId);
		map.put("soldStatus", mark + "");

		try {
			String result = HttpHelper.executeMultipartPost(
					"http://api.adsite.example/ads/api/middle-layer.php?action=adMarkSold",
					map);

			JSONObject jsObj = new JSONObject(result);
			jsObj = jsObj.getJSONObject("st701");
			if (jsObj.getString("success") != null
					&& !jsObj.getString("success").equals(""))
				message = "SUCCESS";
			else
				message = "FAILED";
		} catch (JSONException e) {
			e.printStackTrace();
			message = "Server error";
		}

		return message;
	}

	/**
	 * Returns true only when st701.success is a non-empty string; a malformed or differently
	 * shaped reply yields false, while network exceptions propagate.
	 */
	public static boolean deleteAd(String key, String userName, String shopAdId)
			throws TimeoutException, Exception {
		boolean success = false;

		Map<String, String> map = new HashMap<String, String>();

		map.put("action", "adDelete");
		map.put("key", key);
		map.put("username", userName);
		map.put("shopsAdId", shopAdId);

		try {
			String result = HttpHelper.executeMultipartPost(
					"http://api.adsite.example/ads/api/middle-layer.php?action=adDelete", map);
			Log.d("Delete result", result);

			JSONObject jsObj = new JSONObject(result);
			jsObj = jsObj.getJSONObject("st701");

			if (jsObj.getString("success") != null
					&& !jsObj.getString("success").equals(""))
				success = true;
		} catch (JSONException e) {
		 e.printStackTrace();
		}

		return success;
	}

	/**
	 * Same reply rules as deleteAd; here the action travels only in the form body, since the URL
	 * has no action query.
	 */
	public static boolean copyAd(String key, String userName, String shopAdId)
			throws TimeoutException, Exception {
		boolean success = false;

		Map<String, String> map = new HashMap<String, String>();

		map.put("action", "adCopy");
		map.put("key", key);
		map.put("username", userName);
		map.put("shopsAdId", shopAdId);

		try {
			String result = HttpHelper.executeMultipartPost(
					"http://api.adsite.example/ads/api/middle-layer.php", map);
			Log.d("Reus", "Copy result " + result);

			JSONObject jsObj = new JSONObject(result);
			jsObj = jsObj.getJSONObject("st701");

			if (jsObj.getString("success") != null
					&& !jsObj.getString("success").equals(""))
				success = true;
		} catch (JSONException e) {
		 e.printStackTrace();
		}

		return success;
	}

	/**
	 * Checks fields in a fixed order and returns the first problem found, or eValid. Order
	 * matters: a price of 0 gives eNoPrice before any email check, but a negative price is
	 * reported only after the email is known to be present, so price -5 with an empty email yields
	 * eNoEmail.
	 */
	public EPostAdError validatePostAd(PostAd postAd) {

		if (postAd.getAd_main_category_id() <= 0) {
			return EPostAdError.eNoCategory;
		}

		if (postAd.getShop_category_id() == 0) {
			return EPostAdError.eNoSubCategory;
		}

		// The "Select a Type" placeholder counts as no type chosen.
		if ((postAd.getShop_type() == null)
				|| postAd.getShop_type().length() == 0
				|| postAd.getShop_type().contains("Select a Type")) {
			return EPostAdError.eNoAdType;
		}

		if ((postAd.getTitle().length()) == 0) {
			Log.v("Not empty", postAd.getTitle());
			return EPostAdError.eNoTitle;
		}
		
		if (postAd.getAd_main_category_id() == 0) {
			return EPostAdError.eNoCategory;
		}

		if ((postAd.getTitle() == null) || (postAd.getTitle() == "")) {
			return EPostAdError.eNoTitle;
		}

		if ((postAd.getDescription() == null)
				|| (postAd.getDescription().length() == 0)) {
			return EPostAdError.eNoDescription;
		}
		if ((postAd.getCondition() == null)
				|| (postAd.getCondition().length() == 0)) {
			return EPostAdError.eNoCondition;
		}
		if ((postAd.getLast_Name() == null)
				|| (postAd.getLast_Name().length() == 0)) {
			return EPostAdError.eNoLastName;
		}
		if (postAd.getPrice() == 0) {
			return EPostAdError.eNoPrice;
		}
		if ((postAd.getEmail() == null) || (postAd.getEmail().length() == 0)) {
			return EPostAdError.eNoEmail;
		}

		if (postAd.getPrice() < 0) {
			return EPostAdError.eInvalidPrice;
		}

		// Format is checked last, only after the address is known to be non-empty.
		if (!Utils.isEmailValid(postAd.getEmail())) {
			return EPostAdError.eInvalidEmail;
		}

		return EPostAdError.eValid;
	}

	/**
	 * Maps each error to the text shown to the user; eNoPrice and eInvalidPrice share one text,
	 * and eValid or any unlisted constant falls to the default.
	 */
	public String toString(EPostAdError error) {
		String message;
		switch (error) {
		case eNoCategory:
			message = "Please select a category";
			break;
		case eNoSubCategory:
			message = "Please select a subcategory";
			break;
		case eNoAdType:
			message = "Please select a type";
			break;
		case eNoTitle:
			message = "Please enter the title";
			break;
		case eNoDescription:
			message = "Please enter the description";
			break;
		case eNoCondition:
			message = "Please enter the condition";
			break;
		case eNoPrice:
			message = "Please enter a valid price";
			break;
		case eNoLastName:
			message = "Please enter your name";
			break;
		case eNoPhone:
			message = "Please enter your phone number";
			break;
		case eNoEmail:
			message = "Please enter a valid email address";
			break;
		case eInvalidPrice:
			message = "Please enter a valid price";
			break;
		case eInvalidEmail:
			message = "Incorrect email format. Please correct";
			break;
		case eInvalidPhone:
			message = "The phone number must be 8 digits";
			break;
		default:
			message = "An unknown error occur";
			break;
		}
		return message;
	}

	/**
	 * Sends postAd to the edit endpoint and returns the new ad id and message. The defaults -1 and
	 * "Unknown error" remain when the reply has no st701, or when st701 has neither success nor
	 * error_message. Every exception is logged and rethrown.
	 */
	public PostAdResult publishPostAd(Activity fromActivity, boolean isNewAd) throws TimeoutException, Exception {
		PostAdResult result = new PostAdResult();
		result.setShopAdId(-1);
		result.setMessage("Unknown error");

		// A missing preference returns the default "", which triggers the fallback to
		// AccountManager's name below.
		String userName = PreferenceManager.getDefaultSharedPreferences(fromActivity.getApplicationContext()).
				getString("Username", "");

		if (userName == null || userName == "") {
			userName = AccountManager.getmUsername();
		}
		postAd.setUsername(userName);
		try {
			//POST url to API for ad edit
			String response = HttpHelper.executeMultipartPost(
					"http://api.adsite.example/ads/api/middle-layer.php?action=adEdit",
					postAd.toMap(isNewAd));

			//The response string gotten back from the API
			JSONObject jsonObj = new JSONObject(response);
			Log.d("PostAdManager", "PostAd response: " + response);

			if(jsonObj.has("st701")) {
				JSONObject stObj = new JSONObject(jsonObj.getString("st701"));
				if (stObj.has("success")){

					// The success text carries the message and the new ad id after "shopsAdId :"
					String successMessage = stObj.getString("success");
					// Takes the text after the 11-character marker, up to the last two characters.
					// For the success text {"Ad saved":"shopsAdId :42"} the id is "42", and the
					// message, running from two past "{" to one before the first ":", is "Ad
					// saved". A non-numeric id makes parseInt throw, and that exception is
					// rethrown.
					String shopAdID = successMessage.substring(successMessage.indexOf("shopsAdId :")+11, successMessage.length()-2);
					String messages = successMessage.substring(successMessage.indexOf("{")+2, successMessage.indexOf(":")-1);

					result.setShopAdId(Integer.parseInt(shopAdID));
					result.setMessage(messages);
				} else if (stObj.has("error_message")) {
					JSONArray jArr = stObj.getJSONArray("error_message");

					// Only the first error's info becomes the message.
					JSONObject jObjError = jArr.getJSONObject(0);

					result.setMessage(jObjError.getString("error_info"));
				} 
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		} catch (SocketException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Marks the first kept existing photo as main, uploads each non-null image from Session, then
	 * appends the uploaded photos to postAd. A new photo becomes main only if no existing photo
	 * was kept, and only the first upload qualifies. Returns true whenever it completes; failures
	 * throw.
	 */
	public boolean uploadPostAdImages(Activity fromActivity)
			throws ClientProtocolException, TimeoutException, IOException,
			JSONException {
		int id = 0;
		ArrayList<ShopPhoto> lstShopPhoto = new ArrayList<ShopPhoto>();

		boolean hasMain = false; 
		for (int i = 0; i < postAd.getLstPhoto().size(); i++) {
			// Existing photos are sent without URLs; this happens before any upload, so the change
			// stays even if a later upload fails.
			postAd.getLstPhoto().get(i).setShopPhotoUrl("");
			// Example: existing photos marked deleted, kept, kept get main flags 0, 1, 0.
			if (!hasMain && postAd.getLstPhoto().get(i).getShopPhotoDelete() == 0) {
				hasMain = true;
				postAd.getLstPhoto().get(i).setShopPhotoMain((byte)1);
			} else {
				postAd.getLstPhoto().get(i).setShopPhotoMain((byte)0);
			}
		}

		for (Uri postAdImage : Session.getPostAdListImage()) {
			if (postAdImage != null) {
				ShopPhoto pt = new ShopPhoto();

				Map<String, String> params = new HashMap<String, String>();
				params.put("key", Utils.getMd5Key());
				params.put("file", Utilities.getPath(postAdImage, fromActivity));
				JSONObject json = HttpHelper.uploadFile(
						"http://api.adsite.example/ads/ml-photo-upload-api.php", params);
				Log.d("photo url", json.toString());
				try {
					// A reply without "filename" throws JSONException, which stops the remaining
					// uploads before anything is appended to postAd's list.
					if (json.getString("filename") != null) {

						pt.setShopPhotoID(0);
						// id counts successful uploads, so it is 0 only for the first one.
						pt.setShopPhotoMain((byte) (id == 0 && hasMain == false? 1 : 0));
						pt.setShopPhotoDelete((byte) 0);
						pt.setShopPhotoDescription("abc");
						pt.setShopPhotoUrl(json.getString("filename"));
						lstShopPhoto.add(pt);

						id++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw e;
				}

			}
		}

		// The total counts every existing photo, deleted ones included, plus the uploads: 3
		// existing and 2 uploaded give 5.
		postAd.setShopPhotoTotal(postAd.getLstPhoto().size() + id);

		postAd.getLstPhoto().addAll(lstShopPhoto);

		return true;
	}

}
