package com.pelrezo.android.ads.model;

import com.google.gson.annotations.SerializedName;

/**
 * An error reply: {"st701":{"error_message":[{"error_info":"..."}]}}. The getters never return
 * null.
 */
public class SphError {
	@SerializedName("st701")
	private SphErrorContainer errorContainer;

	public SphErrorContainer getErrorContainer() {
		if (errorContainer == null) {
			errorContainer = new SphErrorContainer();
		}
		return errorContainer;
	}
}
