/*
 * Image sizes a caller can ask for, from thumbnail up to medium.
 */
package com.selsadex.stclassifieds.business;

public enum ESize {
	eThumbnail, eSmall, eMedium
}
