/*
 * Keeps device identifiers in static fields shared by every instance. generateDeviceInfo fills
 * them from the telephony service and secure settings, then replaces the device ID with a UUID
 * built from their hash codes. Constructing an instance resets the stored device ID to a fixed
 * value, which generateDeviceInfo falls back to if any step throws.
 */
package com.pelrezo.android.libs.security;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class DeviceManager {
	private static String mDeviceID;
	private static String mSerial;
	private static int mPhoneType;
	private static String mAndroidID;

	public DeviceManager() {
		mDeviceID = "e018c2e46efe185d6b1107aa942085a59bb865d9";
	}

	public static String getmDeviceID() {
		return mDeviceID;
	}

	public static void setmDeviceID(String mDevice) {
		DeviceManager.mDeviceID = mDevice;
	}

	public String getmSerial() {
		return mSerial;
	}

	public static void setmSerial(String serial) {
		DeviceManager.mSerial = serial;
	}

	public static int getmPhoneType() {
		return mPhoneType;
	}

	public static void setmPhoneType(int mPhone) {
		DeviceManager.mPhoneType = mPhone;
	}

	public static String getmAndroidID() {
		return mAndroidID;
	}

	public static void setmAndroidID(String androidID) {
		DeviceManager.mAndroidID = androidID;
	}

	/*
	 * Builds a device UUID from the Android ID, the device ID (IMEI) and the SIM serial number.
	 * On any failure the previously stored device ID is returned.
	 */
	public static String generateDeviceInfo(Context c) {

		TelephonyManager tm;
		// Kept so the catch can restore the device ID held before this call.
		String previousID = mDeviceID;
        try {
        	tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        	DeviceManager.setmDeviceID(tm.getDeviceId());
   	        setmPhoneType(tm.getPhoneType());
   	        DeviceManager.setmAndroidID(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
   	        setmSerial(tm.getSimSerialNumber());
   	        
   	        Log.d("Some ID","AndroidID "+mAndroidID.hashCode()+" DeviceID "+mDeviceID+" Serial "+mSerial);
	        UUID deviceUuid ;
	        if (mSerial!=null){
	        	// The high 64 bits are the sign-extended Android ID hash. In the low 64 bits, the
	        	// device ID hash fills the upper half and the serial hash is ORed in, so hashes 1
	        	// and 2 give 0x0000000100000002.
	        	deviceUuid = new UUID (mAndroidID.hashCode(), ((long)mDeviceID.hashCode() << 32) | mSerial.hashCode());
	        }
	        else{
	        	// Without a SIM serial, the low 32 bits stay zero.
	        	deviceUuid = new UUID (mAndroidID.hashCode(), ((long)mDeviceID.hashCode() << 32));
	        }
	        // Overwrites the raw device ID, so later getmDeviceID calls return this UUID string.
	        setmDeviceID(deviceUuid.toString());
		} catch(Exception ex){ex.printStackTrace(); setmDeviceID(previousID);}
		
    	return mDeviceID;
	}

}
