/*
 * Reports the app's name and version together with device details to the server's app-launch
 * endpoint. It returns true only when the JSON reply's status is success; any exception, including
 * a missing package entry, yields false.
 */
package com.selsadex.stclassifieds.business;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.pelrezo.android.libs.network.http.HttpHelper;
import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceInfo {

	public static boolean sendDeviceInfo(Context ctx)
	{
		
	      try{
	    	 PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	    	  Map<String,String> params =   new HashMap<String, String>();
				params.put("key", Utils.getMd5Key());
				params.put("appname", ctx.getResources().getString(R.string.app_name));
				params.put("appversion", pInfo.versionName);
				String deviceid = DeviceManager.generateDeviceInfo(ctx);
				// Left-pads the ID with zeros to at least 40 characters. A 36-character ID becomes
				// four zeros plus the ID, and longer IDs pass unchanged.
				while (deviceid.length()<40)
				{
					deviceid = "0" + deviceid;
				}
				params.put("deviceuid", deviceid);
				
				// The token comes from a second generateDeviceInfo call and is padded the same way
				// to at least 64 characters.
				String devicetoken = DeviceManager.generateDeviceInfo(ctx);
				
				while (devicetoken.length()<64)
				{
					devicetoken = "0" + devicetoken;
				}
				params.put("devicetoken", devicetoken);

				
				params.put("devicename", android.os.Build.MODEL);
				params.put("devicemodel", android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT);
				// deviceversion is the SDK level as text, and the three push settings are always
				// sent as enabled.
				params.put("deviceversion",""+android.os.Build.VERSION.SDK_INT);
				params.put("pushbadge", "enabled");
				params.put("pushalert", "enabled");
				params.put("pushsound", "enabled");
				
				String response = HttpHelper.executeMultipartPost("http://api.adboard.example/adboard/ml-app-launch-api.php", params);
				Log.d("App Launch",response);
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
