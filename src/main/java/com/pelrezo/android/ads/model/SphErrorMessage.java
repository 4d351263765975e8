package com.pelrezo.android.ads.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of an error reply's "error_message" list.
 */
public class SphErrorMessage {
	@SerializedName("error_info")
	private String error_info;

	public String getError_info() {
		return error_info;
	}
}
