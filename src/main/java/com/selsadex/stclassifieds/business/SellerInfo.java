package com.selsadex.stclassifieds.business;

/**
 * The "user" object of an ad detail reply. No field of it is read, so none is mapped.
 */
public class SellerInfo {
	public SellerInfo() {
	}
}
