package com.selsadex.stclassifieds.gui;

/**
 * Enum of Main Menu item
 */
public enum EMoreType {
	/**
	 * Declaration order fixes each constant's ordinal().
	 */
	eViewProfile, eSearchHistory, eAboutUs, eFeedback, eSignout, eSignin
}
