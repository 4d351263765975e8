/*
 * Holds a page of dashboard ads and their total; with no SerializedName annotations, Gson matches
 * the JSON keys totalAds and shopAdList by field name.
 */
package com.selsadex.stclassifieds.business;

import java.util.ArrayList;

public class DashboadListContainer {

	private int totalAds;

	public int getTotal() {
		return totalAds;
	}

	private ArrayList<ShopAdDashBoard> shopAdList = new ArrayList<ShopAdDashBoard>();

	public ArrayList<ShopAdDashBoard> getShopAdList() {
		return shopAdList;
	}

	public void setShopAdList(ArrayList<ShopAdDashBoard> shopAdList) {
		this.shopAdList = shopAdList;
	}

}
