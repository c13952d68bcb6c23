/*
 * Null-tolerant text checks: empty means no characters, and blank means only whitespace once
 * trimmed. An email is a local part, then @, then a domain whose last label has two or more
 * letters.
 */
package com.syvitia.crm.common.utils;

import java.util.regex.Pattern;

/**
 * Text checks of the forms.
 */
public class StringUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	public static boolean isValidEmail(String text) {
		return isEmail(text);
	}
}
