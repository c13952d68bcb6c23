/*
 * Converts between Java strings and byte buffers, both zero-terminated single-byte and two-byte
 * little-endian. Also normalises image URLs, creates directories and XORs Base64 text with a
 * password.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.util.Log;

import com.syvitia.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class StringUtil {
	/**
	 * Normalizes an image URL to plain http; gif images yield an empty string.
	 */
	public static String formatImageUrl(String imageURL) {
		if (imageURL != null && imageURL.length() > 0) {
			// The suffix check is case-sensitive and looks at the last four characters.
			String imageSuffix = imageURL.substring(Math.max(0, imageURL.length() - 4),
					imageURL.length());
			if (imageSuffix.equals(".gif")) {
				return "";
			}

			String pre7 = imageURL.substring(0, Math.min(7, imageURL.length()));
			String pre8 = imageURL.substring(0, Math.min(8, imageURL.length()));
			if (pre7.equals("http://") || pre8.equals("https://")) {
				imageURL = imageURL.replace("https://", "http://");
			} else {
				imageURL = "http:" + imageURL;
			}
		} else {
			imageURL = "";
		}

		return imageURL;
	}
	
	/**
	 * Decodes bytes up to the first zero, or the whole array if there is none, with the platform
	 * default charset.
	 */
	public static String convertBytesToString(byte [] bytes) {
		int len = 0;
		int i;
		for (i=0; i<bytes.length; i++) {
			if (bytes[i] == 0)
				break;
		}
		len = i;
		return new String(bytes, 0, len);
	}
	
	/**
	 * Copies at most bytes.length bytes and adds a zero only if room remains. It returns the count
	 * copied, so a 4-byte buffer takes 'abc' and returns 3, but takes 'abcdef' as abcd with no
	 * terminator and returns 4.
	 */
	public static int convertStringToBytes(byte [] bytes, String string) {
		byte [] byteTmp = string.getBytes();
		int i = 0;
		for (i=0; i<bytes.length; i++) {
			if (i < byteTmp.length)
				bytes[i] = byteTmp[i];
			else
				break;
		}
		if (i < bytes.length)
			bytes[i] = 0;
		return i;
	}

	public static String convertUtf8BytesToString(byte [] bytes) {
		String result = null;
		try {
			int len = 0;
			int i;
			for (i=0; i<bytes.length; i++) {
				if (bytes[i] == 0)
					break;
			}
			len = i;
			result = new String(bytes, 0, len, "utf-8");
			result = result.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = new String("");
		}
		return result;
	}
	
	public static String convertWideCharBytesToString(byte [] bytes) {
		// Empty or odd-length input yields ''. Otherwise pairs are read low byte first, so 41 00
		// 42 00 gives 'AB'.
		if (bytes.length <= 0 || bytes.length % 2 != 0)
			return "";
		
		String string = new String();
		for (int i=0; i<bytes.length; i+=2) {
			char c = 0;
			c = (char)(c | (bytes[i+0] & 0xff) << 0);
			c = (char)(c | (bytes[i+1] & 0xff) << 8);
			
			string += c;
			
			// The zero char is appended before stopping, and the final trim removes it.
			if (c == 0)
				break;
		}
		
		return string.trim();
	}
	
	public static int convertStringToWideCharBytes(byte [] bytes, String string) {
		char [] chars = string.toCharArray();
		// Returns 0 and writes nothing if the buffer is too small. No terminator is added.
		if (bytes.length < chars.length * 2)
			return 0;
		
		for (int i=0; i<chars.length; ++i) {
			bytes[i * 2 + 0] = (byte)((chars[i] >> 0) & 0xff);
			bytes[i * 2 + 1] = (byte)((chars[i] >> 8) & 0xff);
		}
		
		return chars.length*2;
	}
	
	public static void mkdir(String path) {
		try {
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each decoded byte is XORed with the password's UTF-8 bytes, cycled by index, so a second run
	 * with the same password restores the input. Returns null if anything throws.
	 */
	public static String xorBase64String(String base64string, String strPass) {
		String xorValue = null;
		try {
	        //base64 decode
	        byte[] bytes = Base64.decode(base64string);
	 
	        byte[] pwd_bytes = strPass.getBytes("UTF-8");  //强制转换为UTF-8
	        //xor 
	        for (int i = 0; i < bytes.length; i++) {  
	            bytes[i] = (byte)(bytes[i] ^ (pwd_bytes[i % pwd_bytes.length]));
	        }
	        xorValue = Base64.encode(bytes);
		} catch (Exception ex) {
			String strException ="convert base64 failed";
			strException +=ex.toString();
			Log.e("Exception", strException);
		}
		return xorValue;
	}

}
