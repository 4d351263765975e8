/*
 * Unwraps a subcategory that the JSON nests under the "ShopCategory" key.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

public class SubCategoryContainer {

	@SerializedName("ShopCategory")
	private SubCategory subcat;

	public void setSubcat(SubCategory subcat) {
		this.subcat = subcat;
	}

	public SubCategory getSubcat() {
		return subcat;
	}
	
	

}
