package com.pelrezo.android.ads.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "st701" object of a shopsPm reply. The message is null when the reply has no "success".
 */
public class SphResultMessage {
	@SerializedName("success")
	private String message;

	public String getMessage() {
		return message;
	}
}
