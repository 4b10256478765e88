/*
 * Turns a string into the lowercase 32-character hexadecimal MD5 digest of its UTF-8 bytes, which
 * serves as a cache file name. If the algorithm or encoding is unavailable, it logs the error and
 * returns null.
 */
package jp.cyriria.unity.plugin;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MD5Hash {
	
	public static String md5Java(String input){
		String result = null;
	    try {
	        MessageDigest algorithm = MessageDigest.getInstance("MD5");
	        byte[] messageDigest = algorithm.digest(input.getBytes("UTF-8"));

	        StringBuilder hexString = new StringBuilder(messageDigest.length*2);
	        for (byte b: messageDigest) {
	            // Masking makes the byte unsigned so "%02x" always gives two digits; e.g. -1
	            // becomes "ff".
	            hexString.append(String.format("%02x", b & 0xFF));
	        }
	        result = hexString.toString().toLowerCase(Locale.US).replace("-","");

	    } catch (NoSuchAlgorithmException e) {
	        Log.e("Unity", e.getMessage());
	    } catch (UnsupportedEncodingException e) {
	        Log.e("Unity", e.getMessage());
	    }
	    return result;

	}
}
