/*
 * Computes the MD5 digest of a string's default-charset bytes as 32 lowercase hex digits, or
 * returns an empty string if MD5 is unavailable.
 */
package com.pelrezo.android.libs.security;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {
	public static String md5 (String s) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        byte[] bytes = s.getBytes();
	        digest.update(bytes,0,bytes.length);
	        // Signum 1 keeps the value positive, but toString(16) drops leading zeros, so a digest
	        // starting with byte 0x0f yields 31 digits.
	        String hash = new BigInteger(1, digest.digest()).toString(16);
	        
	        Log.v("hash", hash+" "+hash.length());
	        // pad with leading zeros to 32 hex digits
	        for (;hash.length()<32;){
	        	hash="0"+hash;
	        }
	        Log.v("hash", hash+" "+hash.length());
	        return hash;
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}

}
