package com.pelrezo.common;

import android.app.Activity;
import android.util.Log;

import com.at.ATParams;
import com.at.ATTag;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ATUtil {
	
	/**
	 * Init AT library
	 */
	public static void initAT(Activity act){
		ATTag attag = ATTag.init(
				act,
				"<AT_LOG_ID>",
				"<AT_SITE_ID>",
				"");
		
		attag.setLogDomain(".ati-host.net");
	}
	
	/**
	 * Tag transmission on a page
	 * @param page
	 * @param level2ID
	 */
	public static void sendATTag(String page, String level2ID, boolean isLogin) {
		// Encode page
		try {
			page = URLEncoder.encode(page, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		Log.d("tagAT", page + " " + level2ID);

		ATParams atp = new ATParams();
		
		// page
		atp.setPage(page);
		
		// site ID (level 2)
		atp.setLevel2(level2ID);
		
		// custom criteria 1: "1" for logged-in members, "2" otherwise
		if (isLogin)
			atp.setCustomCritera("1", "1");
		else
			atp.setCustomCritera("1", "2");
		
		atp.xt_sendTag();
	}
	
	/**
	 * Detect a click operation
	 * 
	 * @param level2ID
	 * @param clickName
	 * @param type
	 */
	public static void clickEvent(String level2ID, String clickName, ATParams.clicType type) {
		// Encode click name
		try {
			clickName = URLEncoder.encode(clickName, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); 
		}
		
		Log.d("tagAT",clickName + " " + level2ID);

		ATParams atp = new ATParams();
		
		// A click operation
		atp.xt_click(level2ID, clickName, type);
		atp.xt_sendTag();
	}
	
	/**
	 * Perform a tagging for external search engines
	 * 
	 * @param keywords
	 * @param number
	 */
	public static void searchEngineTag(String keywords, String number) {
		Log.d("tagAT",keywords + " " + number);

		// Search engine
		ATParams atp = new ATParams();
		atp.setSearchEngineKeywords(keywords, number);
		atp.xt_sendTag();
	}
}
