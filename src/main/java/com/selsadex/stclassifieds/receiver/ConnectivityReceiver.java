/*
 * Sends a broadcast with a custom action when a broadcast arrives while the app is flagged as
 * running and the device is not online, so parts of the app can react to losing the connection.
 */
package com.selsadex.stclassifieds.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrezo.common.Utils;

public class ConnectivityReceiver extends BroadcastReceiver {
	
	/**
	 * Static flag checked on every broadcast; while it is false the receiver does nothing.
	 */
	public static boolean isAppRunning = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (ConnectivityReceiver.isAppRunning && !Utils.isOnline(context.getApplicationContext())) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("com.pelrezo.android.shopAds.action");
	        
	        context.sendBroadcast(broadcastIntent);
		}	
	}	
}
