/*
 * Keeps one process-wide account session in static fields and uses it to talk to the ad server for
 * registration, username checks, login, logout and session checks. Callers set the username,
 * password and profile through the setters first, because registerNewUser and
 * loginAsRegisteredUser read those fields directly. Each network method posts a form that holds a
 * key from Utils.getMd5Key, the account fields and often a device ID. It then parses the JSON
 * reply and reports success as a boolean, printing any error and returning false.
 * loginAsRegisteredUser saves the username in the preference file Utils manages under user_id;
 * isAuthenticate reads it, and both logOut and isAuthenticate clear it.
 */
package com.selsadex.stclassifieds.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.pelrezo.android.libs.network.http.HttpHelper;
import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.common.Constants;
import com.pelrezo.common.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
	
	/**
	 * Profile sent on registration and replaced by the one the server returns on a successful
	 * registered login; it is null until one of those sets it.
	 */
	private static DeviceProfile mProfile;
	private static String mUsername;
	private static String mPassword;
	 /**
	  * Dashboard filter chosen for the account screen; starts at ePublished.
	  */
	 private static EDashboadStatus _myAccountAction = EDashboadStatus.ePublished;
	 /**
	  * Set to true at the start of every registered login attempt, whatever the outcome; nothing
	  * in this class sets it back to false.
	  */
	 private static boolean mRegisterStatus = false;
	private static String mUserID;
	
	public static DeviceProfile getmProfile() {
		return mProfile;
	}

	public static void setmProfile(DeviceProfile mProfile) {
		AccountManager.mProfile = mProfile;
	}

	public static String getmUsername() {
		return mUsername;
	}

	public static void setmUsername(String mUsername) {
		AccountManager.mUsername = mUsername;
	}

	public static String getmPassword() {
		return mPassword;
	}

	public static void setmPassword(String mPassword) {
		AccountManager.mPassword = mPassword;
	}
	
	public static boolean getmRegisterStatus()
	{
		
			return mRegisterStatus;
		
	}
	
	/**
	 * The Boolean is auto-unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public static void setmRegisterStatus(Boolean iStatus)
	{
		AccountManager.mRegisterStatus = iStatus;
	}
	

	public static EDashboadStatus get_myAccountAction() {
		return _myAccountAction;
	}

	public static void set_myAccountAction(EDashboadStatus _myAccountAction) {
		AccountManager._myAccountAction = _myAccountAction;
	}

	public static String getmUserID() {
		return mUserID;
	}

	public static void setmUserID(String iUserID) {
		AccountManager.mUserID = iUserID;
	}

	/**
	 * Registers the account held in the static fields and returns true only when the reply parses
	 * into a RegisterResultContainer whose status equals "success". The profile lines run outside
	 * any try block, so a null mProfile throws NullPointerException to the caller instead of
	 * returning false.
	 */
	public static boolean  registerNewUser(Context ctx) {
		Map<String, String> map = new HashMap<String, String>();
		String md5 = Utils.getMd5Key();
		
		/*
		 * Creating map for parameters
		 */
		map.put("key", md5);
		String deviceID = DeviceManager.generateDeviceInfo(ctx);
		map.put("deviceuid", deviceID);
		map.put("username",mUsername);
		map.put("password",mPassword);
		map.put("first_name",mProfile.getmFirstName());
		map.put("last_name",mProfile.getmLastName());
		map.put("email",mProfile.getmEmail());
		map.put("mobile_country_code",mProfile.getmMobileCountryCode());
		map.put("mobile",mProfile.getmMobile());
		
		

		/*
		 * dataPost buffer for containing JSON data
		 */
		String dataPost = null;

		// A timeout or any other failure leaves dataPost null, which skips parsing and returns
		// false.
		try {
			dataPost = HttpHelper.executeMultipartPost(
					"http://api.adboard.example/adboard/ml-registration-api.php"
				 ,map);
					
		} catch (TimeoutException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		boolean ack = false;
		if (dataPost != null) {
			
			try {
				
				Log.d("Registration result", dataPost);
				JSONObject jsonResult = new JSONObject(dataPost);
				Gson gson = new Gson();
				// JSONObject parses the reply first, so malformed JSON fails with JSONException
				// before Gson runs. A missing status makes getStatus() null, the equals call then
				// throws, and the last catch turns that into false.
				RegisterResultContainer rContainer = gson.fromJson(jsonResult.toString(), RegisterResultContainer.class);
				if(rContainer.getStatus().equals("success"))
				{
					ack = true;
				}
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
		return ack;
		

		
	}
	
	/**
	 * Posts only the key and mUsername, and returns true when the reply's status is "success".
	 */
	public static boolean  checkUserName() {
		Map<String, String> map = new HashMap<String, String>();
		String md5 = Utils.getMd5Key();
		
		/*
		 * Creating map for parameters
		 */
		map.put("key", md5);
	
		map.put("username",mUsername);
		
		
		
		

		/*
		 * dataPost buffer for containing JSON data
		 */
		String dataPost = null;

		try {
			dataPost = HttpHelper.executeMultipartPost(
					"http://api.adboard.example/adboard/ml-check-username-api.php"
				 ,map);
					
		} catch (TimeoutException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		boolean ack = false;
		if (dataPost != null) {
			
			try {
				JSONObject jsonResult = new JSONObject(dataPost);
										
				// getString throws JSONException when the field is missing, so that case ends in
				// the catch and returns false; only the equals test decides otherwise.
				if(jsonResult.getString("status")!= null && jsonResult.getString("status").equals("success"))
				{
					ack = true;
				}
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ack;
		

		
	}
	
	   /**
	    * Fetches a guest account with a GET request whose query carries the action constant and
	    * the key, then stores the returned username and user_id. Failures are only printed, so the
	    * previous values stay. If username is read but user_id is missing, the username has
	    * already been replaced while the ID keeps its old value.
	    */
	   public static void loginAsNonRegisteredUser()
	    {
	    	
	    	String strAction = "action=" + Constants.GET_NON_REGISTERED_USER;		
	    	String paramSource = "key=" + Utils.getMd5Key();
	    	JSONObject json;
			try {
				json = new JSONObject(HttpHelper.getJSONStringFromURL("http://api.adboard.example/adboard/api/middle-layer.php?" + strAction + "&" + paramSource));
				AccountManager.setmUsername(json.getString("username"));
				AccountManager.setmUserID(json.getString("user_id"));
				Log.d("UserName", AccountManager.getmUsername());
				Log.d("UserID", AccountManager.getmUserID());
				Log.d("Login", "Nonregister "+ AccountManager.getmUsername());
			} catch (Exception e) {
				e.printStackTrace();
			}


	    	

	    	 
	    }
	    /**
	     * Logs in with the stored username and password plus this device's ID, and returns true
	     * when the status is "success". On success the profile is replaced from the reply's
	     * deviceProfile field, and the username is saved under user_id, which isAuthenticate later
	     * sends back.
	     */
	    public static boolean loginAsRegisteredUser(Context ctx)
	    {
	    	
	    	try {
		    	//Login As Register User
	    		AccountManager.setmRegisterStatus(true);
				String hashKeypattern = Utils.getMd5Key() ;
				Map<String, String> credential = new HashMap<String, String>();
				credential.put("key", hashKeypattern);
				credential.put("username", AccountManager.getmUsername());
				credential.put("password", AccountManager.getmPassword());
				DeviceManager dMag = new DeviceManager();
				dMag.generateDeviceInfo(ctx);
				credential.put("deviceuid", dMag.getmDeviceID());
				String response =  HttpHelper.executeMultipartPost(
									"http://api.adboard.example/adboard/ml-login-api.php", credential);
				Log.d("Response", response);
				JSONObject json = new JSONObject(response);
				
				if(json.getString("status").equals("success"))
				{
					Gson gson = new Gson();
					// getString yields the deviceProfile field as text, which Gson then parses
					// into a DeviceProfile.
					AccountManager.setmProfile(gson.fromJson(json.getString("deviceProfile"), DeviceProfile.class));
					// save userID
					Utils.savePref(ctx, "vn.com.smartservice.postad", "user_id",AccountManager.getmUsername());
					
					
					return true;
				}
				
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.d("ShopAds", e.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("ShopAds", e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("ShopAds", e.toString());
			}  
			
			return false;
	    }
	    
	    /**
	     * Logs out the username stored under "Username" in the default shared preferences, falling
	     * back to an empty string. The saved user_id is cleared only when the server answers
	     * "success"; any other answer or any exception returns false and keeps it.
	     */
	    public static boolean logOut(Context ctx) {
			try {
				Map<String, String> credential = new HashMap<String, String>();
				String hashKeypattern = Utils.getMd5Key() ;
				credential.put("key", hashKeypattern);

				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
				String username = preference.getString("Username", "");
				credential.put("username",username);
				DeviceManager dMag = new DeviceManager();
				dMag.generateDeviceInfo(ctx);
				credential.put("deviceuid", dMag.getmDeviceID());
				
				String response = HttpHelper.executeMultipartPost(
						"http://api.adboard.example/adboard/ml-logout-api.php",credential);
				Log.d("Response", response);
				JSONObject json = new JSONObject(response);
					
					if(json.getString("status").equals("success"))
					{
						Utils.clearPref(ctx, "vn.com.smartservice.postad", "user_id");
						return true;
					}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

	    /**
	     * Asks the server whether the saved user_id is still logged in on this device. A "login"
	     * status returns true. Any other status clears the saved user_id and returns false, while
	     * an exception returns false without clearing it.
	     */
	    public static boolean isAuthenticate(Context ctx) {
			try {
				Map<String, String> credential = new HashMap<String, String>();
				String hashKeypattern = Utils.getMd5Key() ;
				credential.put("key", hashKeypattern);

				String username = Utils.getPrefString(ctx.getApplicationContext(), "vn.com.smartservice.postad","user_id");
				credential.put("username",username);
				DeviceManager dMag = new DeviceManager();
				dMag.generateDeviceInfo(ctx);
				credential.put("deviceuid", dMag.getmDeviceID());
				
				String response = HttpHelper.executeMultipartPost(
						"http://api.adboard.example/adboard/ml-is-authenticate-api.php",credential);
				Log.d("Response", response);
				JSONObject json = new JSONObject(response);
					
					if(json.getString("status").equals("login"))
					{
						return true;
					}
					Utils.clearPref(ctx, "vn.com.smartservice.postad", "user_id");
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
}
