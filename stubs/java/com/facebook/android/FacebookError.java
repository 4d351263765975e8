// Stand-in for the old Facebook Android SDK (com.facebook.android), written for this project.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
