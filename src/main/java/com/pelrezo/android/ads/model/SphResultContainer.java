/*
 * Gson fills both fields from a shopsPm reply; status is returned exactly as read, while a missing
 * "st701" object is created, empty, the first time it is asked for.
 */
package com.pelrezo.android.ads.model;

import com.google.gson.annotations.SerializedName;

/**
 * The shopsPm reply: {"status":"success","st701":{"success":"..."}}. getResultMessage() never
 * returns null.
 */
public class SphResultContainer {
	@SerializedName("status")
	private String status;

	@SerializedName("st701")
	private SphResultMessage resultMessage;

	public String getStatus() {
		return status;
	}

	public SphResultMessage getResultMessage() {
		if (resultMessage == null) {
			resultMessage = new SphResultMessage();
		}
		return resultMessage;
	}
}
