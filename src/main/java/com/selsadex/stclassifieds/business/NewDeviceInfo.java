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
	    	  Map<String,String> mapFB =   new HashMap<String, String>();
				mapFB.put("key", Utils.getMd5Key());
				mapFB.put("appname", ctx.getResources().getString(R.string.app_name));
				mapFB.put("appversion", pInfo.versionName);
				String deviceid = DeviceManager.generateDeviceInfo(ctx);
				while (deviceid.length()<40)
				{
					deviceid = "0" + deviceid;
				}
				mapFB.put("deviceuid", deviceid);
				
				String devicetoken = DeviceManager.generateDeviceInfo(ctx);
				
				while (devicetoken.length()<64)
				{
					devicetoken = "0" + devicetoken;
				}
				mapFB.put("devicetoken", devicetoken);

				
				mapFB.put("devicename", android.os.Build.MODEL);
				mapFB.put("devicemodel", android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT);
				mapFB.put("deviceversion",""+android.os.Build.VERSION.SDK_INT);
				mapFB.put("pushbadge", "enabled");
				mapFB.put("pushalert", "enabled");
				mapFB.put("pushsound", "enabled");
				
				String response = HttpHelper.executeMultipartPost("http://api.adboard.example/adboard/ml-app-launch-api.php", mapFB);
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
