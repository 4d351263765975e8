package com.selsadex.stclassifieds.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host setting: replaces Robolectric's TabHost shadow so that real tab content runs. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
