package com.pelrezo.android.ads.model;

import com.google.gson.annotations.SerializedName;
import com.selsadex.stclassifieds.business.ShopAd;

import java.util.ArrayList;

/**
 * The shopsAdList reply: one page of ads and the total count.
 */
public class ShopAdList {
	@SerializedName("ads")
	private ArrayList<ShopAd> shopAdList = new ArrayList<ShopAd>();

	@SerializedName("TotalAds")
	private int totalAds;

	public ShopAdList() {
	}

	public ArrayList<ShopAd> getShopAdList() {
		return shopAdList;
	}

	public int getTotalAds() {
		return totalAds;
	}
}
