/*
 * Sends a private message about an ad as a GET request to the middle-layer API, either with the
 * sender's contact details or with a user id, and returns text to show the user. Neither method
 * throws, because every failure becomes a fixed message.
 */
package com.selsadex.stclassifieds.business;

import android.util.Log;

import com.google.gson.Gson;
import com.pelrezo.android.ads.model.SphResultContainer;
import com.pelrezo.android.libs.network.http.HttpHelper;
import com.pelrezo.common.Utils;

import java.io.IOException;
import java.net.URLEncoder;

public class PrivateMessageEnquiry {
	private static final String NO_CONNECTION = "No internet connection, please try again later";
	private static final String UNKNOWN_ERROR = "Unknown error ! Please try again later";

	/**
	 * Email, name, phone, title and message are encoded with the platform default charset, while
	 * adId is inserted as given; an IOException gives "No internet connection" rather than
	 * NO_CONNECTION.
	 */
	public static String sendEmailNonLoggedIn(String adId, String fullName, String email,
			String phoneNo, String title, String message) {
		StringBuilder pmNonLoggedIn = new StringBuilder("http://api.adsite.example/ads/api/middle-layer.php?")
			.append("action=shopsPm&key=%s&ad_id=%s&email=%s&name=%s&contact=%s&title=%s&message=%s");
		String responseMessage;

		try {
			String response = HttpHelper.getJSONStringFromURL(String.format(pmNonLoggedIn.toString(),
					Utils.getMd5Key(), adId, URLEncoder.encode(email), URLEncoder.encode(fullName),
					URLEncoder.encode(phoneNo), URLEncoder.encode(title), URLEncoder.encode(message)));

			Gson gson = new Gson();
			SphResultContainer result = gson.fromJson(response, SphResultContainer.class);

			// The server's message is used when present, otherwise a success text is assumed; a
			// "fail" status then overrides either one.
			responseMessage = result.getResultMessage().getMessage();

			if(responseMessage == null || responseMessage.equals(""))
				responseMessage = "Sent successfully, user will contact you shortly";

			if(result.getStatus() != null && result.getStatus().equals("fail")) {
				responseMessage = "Fail to send email! Try again later";
			}
		} catch (IOException e) {
			e.printStackTrace();
			responseMessage = "No internet connection";
		} catch (Exception e) {
			// Any other failure, such as a reply that does not map to the expected object, yields
			// UNKNOWN_ERROR.
			responseMessage = UNKNOWN_ERROR;
		}

		return responseMessage;
	}

	public static String sendEmailLoggedIn(String adId, String userId, String title, String message) {
		StringBuilder pmLoggedIn = new StringBuilder("http://api.adsite.example/ads/api/middle-layer.php?")
			.append("action=shopsPm&key=%s&ad_id=%s&user_id=%s&user_name=%s&title=%s&message=%s");
		String responseMessage;

		try {
			// userId fills both user_id and user_name; title and message are encoded as UTF-8.
			String response = HttpHelper.getJSONStringFromURL(String.format(pmLoggedIn.toString(),
					Utils.getMd5Key(), adId, userId, userId, URLEncoder.encode(title, "UTF-8"),
					URLEncoder.encode(message, "UTF-8")));
			Log.d("PrivateMessageEnquiry", "Response " + response);

			Gson gson = new Gson();
			SphResultContainer result = gson.fromJson(response, SphResultContainer.class);

			responseMessage = result.getResultMessage().getMessage();
			if(responseMessage == null || responseMessage.equals(""))
				responseMessage = "Sent successfully, user will contact you shortly";

			if(result.getStatus() != null && result.getStatus().equals("fail")) {
				responseMessage = "Fail to send email! Try again later";
			}
		} catch (IOException e) {
			e.printStackTrace();
			responseMessage = NO_CONNECTION;
		} catch (Exception e) {
			responseMessage = UNKNOWN_ERROR;
		}

		return responseMessage;
	}
}
