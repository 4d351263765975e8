/*
 * Holds one page of ads that Gson reads from the ads and TotalAds fields. Callers can filter out
 * sold ads or append further pages without repeating an ad ID.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

public class AdListingContainer {

	
	 @SerializedName("ads")
	  private ArrayList<ShopAd> shopAdList = new ArrayList<ShopAd>();
	
	 @SerializedName("TotalAds")
	 private int totalAds;

	public int getTotal() {
		return totalAds;
	}
	
	
	 public void setShopAdList(ArrayList<ShopAd> shopAdList) {
		this.shopAdList = shopAdList;
	}
	
	  public ArrayList<ShopAd> getShopAdList() {
		  return shopAdList;
	  }
	  
	  /**
	   * Returns a new list of the ads whose sold value is anything other than 1.
	   */
	  public ArrayList<ShopAd> getNotSoldAdList() {
		 ArrayList<ShopAd> notSoldList = new ArrayList<ShopAd>();
		 for(ShopAd shopAd:shopAdList)
		 {
			 if(shopAd.getSold()!=1)
			 {
				 notSoldList.add(shopAd);
			 }
		 }
		return notSoldList;
	  }
	  
	  
	  /**
	   * Appends at most iLimitAd ads whose IDs are not yet present. Because the list grows as it
	   * goes, duplicates inside the imported list are skipped too. With IDs 1 and 2 held,
	   * importing 2, 3 and 4 with a limit of 1 adds only 3.
	   */
	  public void addMoreAdToList(ArrayList<ShopAd> listAdToImport,int iLimitAd)
	  {
		 int count = 0;
		  for (ShopAd ad:listAdToImport)
		  {

			  
			  if(!checkAdExistingInList(ad.getId()) && (count <iLimitAd))
			  {
				  shopAdList.add(ad);
				  count ++;
			  }
		  }
	  }
	  
	  /**
	   * Linear scan by ID that stops at the first match.
	   */
	  public boolean checkAdExistingInList(int iId)
	  {
		 boolean flag = false;
		  // check if ad already existing in list. Then we will ignore that adId 
		  Iterator<ShopAd> it = shopAdList.iterator();
		  while(it.hasNext())
		  {
			  ShopAd s = it.next();
			  if(s.getId()==iId)
			  {
				  
				  flag = true;
				  break;
			  }
		  }
		return flag;
	  }
	

}
