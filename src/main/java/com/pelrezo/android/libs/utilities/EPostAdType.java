package com.pelrezo.android.libs.utilities;

/**
 * Mode indicate if the post ad function is for new ad or editing an existing ad
 * 
 */
public enum EPostAdType {
	ePostNewAd, eEditSavedAd, eEditPublishedAd
}
