package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

/**
 * The registration reply, {"status":"success"} when the account was created.
 */
public class RegisterResultContainer {
	@SerializedName("status")
	private String status;

	public String getStatus() {
		return status;
	}
}
