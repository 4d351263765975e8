/*
 * Builds the form parameters for one page of a user's dashboard ads, filtered by status. The
 * constructor computes the key once from today's date and the username. toMap turns the fields
 * into the string map the server expects, with the status spelled out by statusToString.
 */
package com.selsadex.stclassifieds.business;

import android.util.Log;

import com.pelrezo.android.libs.security.Security;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class AdDashboadRequest {

	private static final String KEY = "key";
	private static final String USERNAME = "username";
	private static final String STATUS = "status";
	private static final String LIMIT = "limit";
	private static final String PAGE = "page";

	private String key;
	private String userName;
	private EDashboadStatus status;
	private int limit = 10;
	private int page = 1;

	/**
	 * The key is fixed here, so changing the username afterwards through setUserName leaves the
	 * key built from the old one.
	 */
	public AdDashboadRequest(String iUserName, EDashboadStatus iStatus, int iLimit,int iPage) {
		this.key = calculateHashKey(iUserName);
		this.userName = iUserName;
		this.status = iStatus;
		this.limit = iLimit;
		this.page = iPage;
	}

	/**
	 * Hashes the date in dd-MM-yyyy form, followed by the fixed salt, followed by the username.
	 * For user bob the input is day, month and year joined by hyphens, then the salt, then bob, so
	 * the key changes whenever the local date does.
	 */
	private String calculateHashKey(String iUserName) {
		// create password key
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		
		Log.d("Date",df.format(new java.util.Date()));
		String hashKey = Security.md5(df.format(new java.util.Date())
				+ "YOUR_API_SALT" + iUserName);
		return hashKey;
	}

	/**
	 * A null status makes the switch in statusToString throw NullPointerException.
	 */
	public Map toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY, key);
		map.put(USERNAME, userName);
		map.put(STATUS, statusToString(status));
		map.put(LIMIT, Integer.toString(limit));
		map.put(PAGE, Integer.toString(page));
		return map;
	}

	/**
	 * ePending is sent as Unvetted; every other value maps to its own name without the e prefix.
	 */
	private String statusToString(EDashboadStatus status) {
		String result = "";
		switch (status) {
		case ePublished:
			result = "Published";
			break;
		case eSaved:
			result = "Saved";
			break;
		case ePending:
			result = "Unvetted";
			break;
		case eRejected:
			result = "Rejected";
			break;
		case eExpired:
			result = "Expired";
			break;
		case eSold:
			result = "Sold";
			break;
		}
		return result;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public EDashboadStatus getStatus() {
		return status;
	}

	public void setStatus(EDashboadStatus status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

}
