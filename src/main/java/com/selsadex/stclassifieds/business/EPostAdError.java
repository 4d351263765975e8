/*
 * Outcomes of checking an ad form: a missing field, an invalid value, or eValid when nothing is
 * wrong.
 */
package com.selsadex.stclassifieds.business;

public enum EPostAdError {
	eNoCategory, eNoSubCategory, eNoAdType,

	eNoTitle, eNoDescription, eNoCondition, eNoPrice,

	eNoLastName, eNoPhone, eNoEmail,

	eInvalidPrice, eInvalidEmail, eInvalidPhone,

	eValid

}
