/*
 * Holds the outcome of publishing an ad: the server's new ad id, or -1, and a message.
 */
package com.selsadex.stclassifieds.business;

public class PostAdResult {
	private int shopAdId;
	private String message;
		
	public int getShopAdId() {
		return shopAdId;
	}
	public void setShopAdId(int shopAdId) {
		this.shopAdId = shopAdId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
