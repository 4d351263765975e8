/*
 * Two choices for an ad: save it or publish it.
 */
package com.selsadex.stclassifieds.business;

public enum EFlag {

	eSave, ePublish

}
