/*
 * Gson target that pairs a main category, read from ShopMainCategory, with its subcategory
 * containers, read from ShopCategory; the list starts empty when that field is absent.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoryContainer {

	  @SerializedName("ShopMainCategory")
	  private Category cat;
	
	  @SerializedName("ShopCategory")
	  private ArrayList<SubCategoryContainer> subCat = new ArrayList<SubCategoryContainer>();

	
	  public Category getCat() {
		return cat;
	}
	
	  
	public void setSubCat(ArrayList<SubCategoryContainer> subCat) {
		this.subCat = subCat;
	}
	public ArrayList<SubCategoryContainer> getSubCat() {
		return subCat;
	}
	 
}
