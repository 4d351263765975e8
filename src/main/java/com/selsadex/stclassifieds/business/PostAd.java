/*
 * PostAd holds one ad's fields under Gson field names and turns them into a flat parameter map
 * through toMap. toMap reads every field, but it also writes back to username and condition when
 * they need normalising. Its isNew flag decides whether edit-only keys (shopsAdId and per-photo
 * delete flags) are included. Photos from lstPhoto become numbered key groups starting at 1, and
 * seller contact fields are appended last.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;
import com.pelrezo.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostAd {

	@SerializedName("action")
	private String action = "adEdit";

	@SerializedName("key")
	private String key = "";

	@SerializedName("username")
	private String username;

	@SerializedName("shopsAdId")
	private int shopsAdId;

	/**
	 * toMap sends "save" only when this is eSave; any other value, including null, is sent as
	 * "publish".
	 */
	@SerializedName("flag_status")
	private EFlag flag_status;

	@SerializedName("ad_main_category_id")
	private int ad_main_category_id;

	@SerializedName("shop_category_id")
	private int shop_category_id;

	@SerializedName("shop_type")
	private String shop_type;

	@SerializedName("title")
	private String title;

	@SerializedName("description")
	private String description;

	/**
	 * Must not be null when toMap runs, because toMap reads its length.
	 */
	@SerializedName("condition")
	private String condition = "";

	@SerializedName("price")
	private double price = 0.0f;

	@SerializedName("tags")
	private String tags;
	// Remember ShopPhotoUrl1, ShopPhotoUrl2 ..., ShopPhotoMain1, main photo and
	// delete photoID1, photoID2,... delete photo only in edit ,photoID: ad have
	// exist

	@SerializedName("first_Name")
	private String first_Name;

	@SerializedName("last_Name")
	private String last_Name;

	@SerializedName("display_name")
	private String display_name;

	@SerializedName("email")
	private String email;

	/**
	 * toMap sends this value as given, without checking it against the size of lstPhoto; zero or a
	 * negative value skips every photo key.
	 */
	@SerializedName("shopPhotoTotal")
	private int shopPhotoTotal;

	@SerializedName("phone")
	private String phone = "";

	@SerializedName("shopVideoUrl")
	private String shopVideoUrl;

	@SerializedName("lstPhoto")
	private ArrayList<ShopPhoto> lstPhoto = new ArrayList<ShopPhoto>();

	public PostAd() {

	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getShopsAdId() {
		return shopsAdId;
	}

	public void setShopsAdId(int shopsAdId) {
		this.shopsAdId = shopsAdId;
	}

	public EFlag getFlag_status() {
		return flag_status;
	}

	public void setFlag_status(EFlag flag_status) {
		this.flag_status = flag_status;
	}

	/**
	 * isNew true leaves out shopsAdId and every ShopPhotoDeleteN key, so an edit must pass false
	 * for those to be sent.
	 */
	public Map<String, Object> toMap(boolean isNew) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("action", this.action);
		map.put("key", Utils.getMd5Key());

		// Null, empty and the literal text "null" all become "", and that value is stored back in
		// the field, so it stays "" after the call.
		if ((this.username == null) || (this.username.length() == 0) || (this.username.equals("null"))) {
			this.username = "";
		}
		map.put("username", this.username);

		if (!isNew) {
			map.put("shopsAdId", this.shopsAdId);
		}

		if (this.flag_status == EFlag.eSave) {
			map.put("flag_status", statusToString(EFlag.eSave));
		} else {
			map.put("flag_status", statusToString(EFlag.ePublish));
		}

		map.put("ad_main_category_id", this.ad_main_category_id);
		map.put("shop_category_id", this.shop_category_id);
		map.put("shop_type", this.shop_type);
		map.put("title", this.title);
		map.put("description", this.description);

		// Empty is replaced with "N/A" and written back to the field, so a later getCondition
		// returns "N/A".
		if (this.condition.length() == 0) {
			this.condition = "N/A";
		}
		map.put("condition", this.condition);

		map.put("price", this.price);

		// photos are sent only when shopPhotoTotal is set
		if (shopPhotoTotal > 0) {

			map.put("shopPhotoTotal", this.shopPhotoTotal);

			// The number no is shared by every key of one photo. For example, three photos with no
			// main flag produce ShopPhotoMain1=1 and then ShopPhotoMain2 and ShopPhotoMain3 with
			// their own flags.
			int no = 1;
			boolean hasMainPhoto = false;

			// check main
			for (ShopPhoto shoPt : lstPhoto) {
				// This loop runs before the numbering loop so the fallback below knows whether any
				// photo already has main flag 1.
				if (shoPt.getShopPhotoMain() == 1) {
					hasMainPhoto = true;
				}
			}

			// Assign shop photo
			for (ShopPhoto shopPhoto : lstPhoto) {
				map.put("ShopPhotoUrl" + no, shopPhoto.getShopPhotoUrl());

				// When no photo has main flag 1, the first photo is marked main.
				if (!hasMainPhoto && no == 1) {// assume first photo is main
					map.put("ShopPhotoMain" + no, 1);
				} else {
					// otherwise send the photo's own main flag
					map.put("ShopPhotoMain" + no, shopPhoto.getShopPhotoMain());
				}

				// check photo: delete , id
				if (!isNew) {
					map.put("ShopPhotoDelete" + no, shopPhoto.getShopPhotoDelete());
				}

				// A photo whose ID is 0 gets no ShopPhotoID key, while its URL and main keys are
				// still sent.
				if (shopPhoto.getShopPhotoID() != 0) {
					map.put("ShopPhotoID" + no, shopPhoto.getShopPhotoID());
				}
				no++;
			}
		}

		// seller attributes
		map.put("first_name", this.first_Name);
		// The map uses the lowercase keys "first_name" and "last_name", while the Gson names are
		// "first_Name" and "last_Name", so Gson output and this map differ for these two fields.
		map.put("last_name", this.last_Name);
		map.put("display_name", this.display_name);
		map.put("email", this.email);
		map.put("phone", this.phone);

		return map;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAd_main_category_id() {
		return ad_main_category_id;
	}

	public void setAd_main_category_id(int ad_main_category_id) {
		this.ad_main_category_id = ad_main_category_id;
	}

	public int getShop_category_id() {
		return shop_category_id;
	}

	public void setShop_category_id(int shop_category_id) {
		this.shop_category_id = shop_category_id;
	}

	public String getShop_type() {
		return shop_type;
	}

	public void setShop_type(String shop_type) {
		this.shop_type = shop_type;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getCondition() {
		return this.condition;
	}

	public String getDisplay_Name() {
		return display_name;
	}

	public void setDisplay_Name(String display_Name) {
		this.display_name = display_Name;
	}

	public String getFirst_Name() {
		return first_Name;
	}

	public void setFirst_Name(String first_Name) {
		this.first_Name = first_Name;
	}

	public String getLast_Name() {
		return last_Name;
	}

	public void setLast_Name(String last_Name) {
		this.last_Name = last_Name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getShopVideoUrl() {
		return shopVideoUrl;
	}

	public void setShopVideoUrl(String shopVideoUrl) {
		this.shopVideoUrl = shopVideoUrl;
	}

	public int getShopPhotoTotal() {
		return shopPhotoTotal;
	}

	public void setShopPhotoTotal(int shopPhotoTotal) {
		this.shopPhotoTotal = shopPhotoTotal;
	}

	public ArrayList<ShopPhoto> getLstPhoto() {
		return lstPhoto;
	}

	public void setLstPhoto(ArrayList<ShopPhoto> lstPhoto) {
		this.lstPhoto = lstPhoto;
	}
	
	/**
	 * Only ePublish maps to "publish"; every other value maps to "save". toMap passes nothing but
	 * eSave or ePublish.
	 */
	private String statusToString(EFlag status) {
		String value = "";

		if (status == EFlag.ePublish) {
			value = "publish";
		} else {
			value = "save";
		}

		return value;
	}

}
