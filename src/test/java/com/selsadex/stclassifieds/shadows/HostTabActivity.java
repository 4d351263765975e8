package com.selsadex.stclassifieds.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host setting: replaces Robolectric's TabActivity shadow so that real tab content runs. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class HostTabActivity extends HostActivity {
}
