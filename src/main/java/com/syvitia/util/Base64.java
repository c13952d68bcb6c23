package com.syvitia.util;

/**
 * Standard Base64 between bytes and text.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * The MIME decoder skips line breaks and any other characters outside the Base64 alphabet, so
	 * wrapped text decodes as well.
	 */
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
