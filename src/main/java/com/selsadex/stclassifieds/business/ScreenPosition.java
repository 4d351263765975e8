/*
 * Lists seven screen positions, grouped by prefix into home, post-ad and account areas.
 */
package com.selsadex.stclassifieds.business;

public enum ScreenPosition {
	HOME_CATEGORY,
	HOME_SUBCATEGORY,
	HOME_POSTAD_LIST,
	HOME_POSTAD_DETAIL,
	
	POSTAD_HOME,
	
	MYACCOUNT_REGISTRATION,
	MYACCOUNT_LOGIN,
}
