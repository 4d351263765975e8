/*
 * Wraps the ad, its main and sub category, its shop URL and its photo URL templates as they arrive
 * from JSON. The photo list is stored as format templates and handed out with the thumbnail letter
 * "t" filled in.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShopAdDashBoard {
	@SerializedName("ShopAd")
	private PostAd postAd;
	@SerializedName("ShopUrl")
	private String shopUrl;
	@SerializedName("ShopMainCategory")
	private Category shop_mainCategory;
	@SerializedName("ShopCategory")
	private Category shop_Category;
	
	@SerializedName("ShopPhotoUrl")
	private ArrayList<String> lstPhotoUrl = new ArrayList<String>();

	public PostAd getPostAd() {
		return postAd;
	}

	public void setPostAd(PostAd postAd) {
		this.postAd = postAd;
	}

	public Category getShop_mainCategory() {
		return shop_mainCategory;
	}

	public void setShop_mainCategory(Category shop_mainCategory) {
		this.shop_mainCategory = shop_mainCategory;
	}

	public void setShop_Category(Category shop_Category) {
		this.shop_Category = shop_Category;
	}

	public Category getShop_Category() {
		return shop_Category;
	}

	/**
	 * Builds a fresh list on every call, so edits to the result never reach the stored list. A
	 * null or empty field gives an empty list.
	 */
	public ArrayList<String> getLstPhotoUrl() {
		ArrayList<String> tempList = new ArrayList<String>();
		if( null !=lstPhotoUrl && !lstPhotoUrl.isEmpty()) {
			for(String string :lstPhotoUrl){
				tempList.add(String.format(string, "t"));
			}
		}
		return tempList;
	}

	/**
	 * Appends to the existing list instead of replacing it, and formats each entry with "t" on the
	 * way in. The later format in the getter then finds no specifier and leaves the entry
	 * unchanged. A null argument throws in the for-each loop.
	 */
	public void setLstPhotoUrl(ArrayList<String> lstPhotoUrl) {
		for(String string :lstPhotoUrl){
			this.lstPhotoUrl.add(String.format(string, "t"));
		}
	}

	public String getShopUrl() {
		return shopUrl;
	}

	public void setShopUrl(String shopUrl) {
		this.shopUrl = shopUrl;
	}
	
	

}
