/*
 * Four stages of posting an ad, declared in order from eStart to eCompleted.
 */
package com.selsadex.stclassifieds.business;

public enum EPostAdStatus {
	eStart, eInProgress, ePreview, eCompleted
}
