// Stand-in for the AT Internet analytics library (com.at), written for this project.
// Collects the hit's parameters and logs the hit with android.util.Log; no network, never throws.
package com.at;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ATParams {

	public enum clicType {
		action
	}

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ATParams() {
	}

	public void setPage(String page) {
		params.put("page", page);
	}

	public void setLevel2(String level2) {
		params.put("level2", level2);
	}

	public void setCustomCritera(String index, String value) {
		params.put("custom" + index, value);
	}

	public void xt_click(String level2, String clickName, clicType type) {
		params.put("level2", level2);
		params.put("click", clickName);
		params.put("clicType", String.valueOf(type));
	}

	public void setSearchEngineKeywords(String keywords, String count) {
		params.put("keywords", keywords);
		params.put("results", count);
	}

	/**
	 * "Sends" the hit: writes it to the log.
	 */
	public void xt_sendTag() {
		Log.i(ATTag.TAG, "hit " + params);
	}
}
