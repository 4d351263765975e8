/*
 * Holds one ad photo: its server id, its URL template, main and deleted markers from JSON, and a
 * local file path and description that carry no @SerializedName. getShopPhotoUrl(ESize) turns the
 * stored template into a size-specific URL by filling in a size letter.
 */
package com.selsadex.stclassifieds.business;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class ShopPhoto {
	private String shopPhotoLocalPath;

	@SerializedName("id")
	private int shopPhotoID;

	@SerializedName("url")
	private String shopPhotoUrl;

	private String shopPhotoDescription;

	@SerializedName("ismain")
	private byte shopPhotoMain;

	/**
	 * Starts at 0 so a photo is not marked deleted unless the JSON or a setter says so.
	 */
	@SerializedName("is_deleted")
	private byte shopPhotoDelete = 0;

	public String getShopPhotoLocalPath() {
		return shopPhotoLocalPath;
	}

	public void setShopPhotoLocalPath(String shopPhotoLocalPath) {
		this.shopPhotoLocalPath = shopPhotoLocalPath;
	}

	public int getShopPhotoID() {
		return shopPhotoID;
	}

	public void setShopPhotoID(int shopPhotoID) {
		this.shopPhotoID = shopPhotoID;
	}

	public String getShopPhotoUrl() {
		return shopPhotoUrl;
	}

	/**
	 * Fills the template's specifier with "t" or "s" for thumbnail or small. For medium it first
	 * swaps "_s." for "_m." and then fills in "m", so "x/%s/a_s.jpg" gives "x/m/a_m.jpg". Any
	 * other size returns the stored string as it is. A null size throws on the switch, and a null
	 * URL throws once formatting or replace is reached.
	 */
	public String getShopPhotoUrl(ESize size) {
        // Logs the raw template at verbose level on every call.
        Log.v("Photo", "" + shopPhotoUrl);
		String strFormat = "";

		switch (size) {
		case eThumbnail:
			strFormat = "t";
            strFormat = String.format(shopPhotoUrl, strFormat);
			break;

		case eSmall:
			strFormat = "s";
            strFormat = String.format(shopPhotoUrl, strFormat);
			break;

		case eMedium:
            // The medium URL has "_m." in place of "_s."; the stored field stays as it is.
            String mediumUrl = shopPhotoUrl.replace("_s.","_m.");
            strFormat = "m";
            strFormat = String.format(mediumUrl, strFormat);
			break;

		default:
            strFormat = shopPhotoUrl;
			break;
		}
        return strFormat;
	}

	public void setShopPhotoUrl(String shopPhotoUrl) {
		this.shopPhotoUrl = shopPhotoUrl;
	}

	public String getShopPhotoDescription() {
		return shopPhotoDescription;
	}

	public void setShopPhotoDescription(String shopPhotoDescription) {
		this.shopPhotoDescription = shopPhotoDescription;
	}

	public byte getShopPhotoMain() {
		return shopPhotoMain;
	}

	public void setShopPhotoMain(byte shopPhotoMain) {
		this.shopPhotoMain = shopPhotoMain;
	}

	public byte getShopPhotoDelete() {
		return shopPhotoDelete;
	}

	public void setShopPhotoDelete(byte shopPhotoDelete) {
		this.shopPhotoDelete = shopPhotoDelete;
	}
}
