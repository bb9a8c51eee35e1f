/*
 * Validates an e-mail address against a pattern and checks a string against a length limit. Both
 * methods return false for null.
 */
package com.ixnonix.app.utils;

import java.util.regex.Pattern;

public class ValidatorUtil {
	/**
	 * Because matches() needs the whole string to fit, "x@" fails: the domain must be followed by
	 * a dot and at least two letters.
	 */
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/*
	 * True when text is longer than count characters.
	 * */
	public static boolean hasMoreThenCharacters(String text, int count) {
		return text != null && text.length() > count;
	}
}
