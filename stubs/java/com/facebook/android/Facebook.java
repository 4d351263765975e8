// Stand-in for the old Facebook Android SDK (com.facebook.android), written for this project.
// Signs in locally (no network): authorize() makes a session token that expires in the future.
// dialog() logs what it is asked to post and completes at once with a post id.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {

	static final String TAG = "Facebook";

	/** Lifetime of a locally made session: 60 days. */
	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static int postCount = 0;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	/**
	 * Signs in locally and reports the new session to the listener.
	 * The Bundle holds "access_token" and "access_expires" (milliseconds since the epoch).
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "local-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Log.i(TAG, "authorize app=" + appId + " expires=" + accessExpires);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putLong("access_expires", accessExpires);
		if (listener != null)
			listener.onComplete(values);
	}

	/**
	 * authorize() starts no activity, so no result belongs to it: every request code is ignored.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "authorizeCallback ignored: request " + requestCode);
	}

	/**
	 * Logs the action and each parameter ("feed: link=..."), then completes with a Bundle holding
	 * the given parameters plus "post_id".
	 */
	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		Bundle values = params == null ? new Bundle() : new Bundle(params);
		for (String key : values.keySet()) {
			Log.i(TAG, action + ": " + key + "=" + values.get(key));
		}
		String postId;
		synchronized (Facebook.class) {
			postCount++;
			postId = "local_post_" + postCount;
		}
		values.putString("post_id", postId);
		Log.i(TAG, action + " posted: post_id=" + postId);
		if (listener != null)
			listener.onComplete(values);
	}
}
