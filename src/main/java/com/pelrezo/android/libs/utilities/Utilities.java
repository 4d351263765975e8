/*
 * Resolves a content URI to a file path through the media store. It also derives a daily key by
 * MD5-hashing the current date with a fixed suffix.
 */
package com.pelrezo.android.libs.utilities;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.pelrezo.android.libs.security.Security;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

	public static String getPath(Uri contentUri, Activity act) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String capturePath = null;
		// Asks only for the data column, which holds the file path.
		Cursor cursor = act.managedQuery(contentUri, projection, null, null, null);
		if (cursor != null) {
			int column_index_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			capturePath = cursor.getString(column_index_name);
		} else {
			// With no cursor, the URI's own path is used.
			capturePath = contentUri.getPath();
		}
		return capturePath;
	}
	
	/**
	 * Calculate key using md5 method
	 * @return
	 */
	public static String calculateGeneralHashKey() {
		// The date has no time part, so the key stays the same all day in the default time zone
		// and changes at local midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		Log.d("Date", sdf.format(new Date()));
		
		String myKey = Security.md5(sdf.format(new Date()) + "<HASH_KEY_SALT>");
		Log.d("Key", myKey);
		
		return myKey;
	}
}
