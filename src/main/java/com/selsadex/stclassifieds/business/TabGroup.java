/*
 * Lists the app's five tab groups as fixed enum constants.
 */
package com.selsadex.stclassifieds.business;

public enum TabGroup {
	HOME_TAB, POSTAD_TAB, MYACCOUNT_TAB, BOOKMARKS_TAB, MORE_TAB
}
