// Stand-in for the AT Internet analytics library (com.at), written for this project.
// Only the members the app calls; nothing is sent anywhere, the setup is logged.
package com.at;

import android.content.Context;
import android.util.Log;

public class ATTag {

	static final String TAG = "ATTag";

	private static ATTag instance;

	private ATTag() {
	}

	/**
	 * Returns the process-wide tagger (never null), logging the ids it is given.
	 */
	public static synchronized ATTag init(Context ctx, String logId, String siteId, String third) {
		if (instance == null) {
			instance = new ATTag();
			Log.d(TAG, "init log=" + logId + " site=" + siteId);
		}
		return instance;
	}

	public void setLogDomain(String domain) {
		Log.d(TAG, "log domain " + domain);
	}
}
