package com.pelrezo.android.libs.utilities;

/**
 * The list of EScreen indicate the post ad screens
 * 
 */
public enum EScreen {
	POSTAD_HOME, POSTAD_CREATE, POSTAD_PREVIEW
}
