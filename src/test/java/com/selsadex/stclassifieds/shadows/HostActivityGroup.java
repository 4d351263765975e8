package com.selsadex.stclassifieds.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host setting: replaces Robolectric's ActivityGroup shadow so that LocalActivityManager children run. */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class HostActivityGroup extends HostActivity {
}
