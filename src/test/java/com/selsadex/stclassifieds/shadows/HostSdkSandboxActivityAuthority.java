package com.selsadex.stclassifieds.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host setting: SDK 35's ActivityThread asks this, which Robolectric can't answer; no activity is a sandbox one. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class HostSdkSandboxActivityAuthority {

	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
