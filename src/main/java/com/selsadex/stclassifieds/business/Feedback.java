/*
 * Carries one feedback message, with a key the caller supplies rather than one from Utils.
 * sendFeedback posts it to the server as a multipart form and returns true only when the JSON
 * reply's status is success.
 */
package com.selsadex.stclassifieds.business;

import com.pelrezo.android.libs.network.http.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {
	private String key;
	private String name;
	private String email;
	private String contact;
	private String comment;

	public Feedback(String iKey, String iName, String iEmail, String iContact,
			String iComment) {
		this.key = iKey;
		this.name = iName;
		this.email = iEmail;
		this.contact = iContact;
		this.comment = iComment;

	}

	/**
	 * A null or non-JSON response, or a missing status field, throws inside the try and ends as
	 * false.
	 */
	public boolean sendFeedback() {
		
		try {
			Map<String,String> mapFB =   new HashMap<String, String>();
			mapFB.put("key", key);
			mapFB.put("name", name);
			mapFB.put("email", email);
			mapFB.put("contact", contact);
			mapFB.put("comment", comment);
			
			String response = HttpHelper.executeMultipartPost("http://api.adboard.example/adboard/ml-feedback-api.php", mapFB);
			JSONObject json = new JSONObject(response);
			if(json.getString("status").equals("success"))
			{
				return true;
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

}
