/*
 * Dashboard filters for a user's ads, which AdDashboadRequest turns into the status text sent to
 * the server.
 */
package com.selsadex.stclassifieds.business;

public enum EDashboadStatus {

	ePublished, eSaved, ePending, eRejected, eExpired, eSold;

}
