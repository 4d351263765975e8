package com.selsadex.stclassifieds.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host setting: replaces Robolectric's TabSpec shadow so that real tab content runs. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
