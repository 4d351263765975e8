package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

/**
 * Main category as received under ShopMainCategory, with the id held as a String.
 */
public class Category {
	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
