package com.pelrezo.android.ads.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The "error_message" list of an error reply.
 */
public class SphErrorContainer {
	@SerializedName("error_message")
	private List<SphErrorMessage> errorMessages;

	/**
	 * Never empty: a missing list reads as one message without text.
	 */
	public List<SphErrorMessage> getErrorMessages() {
		if (errorMessages == null || errorMessages.isEmpty()) {
			errorMessages = new ArrayList<SphErrorMessage>();
			errorMessages.add(new SphErrorMessage());
		}
		return errorMessages;
	}
}
