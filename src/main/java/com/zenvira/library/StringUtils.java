package com.zenvira.library;

public class StringUtils {

	/**
	 * A valid string holds something besides white space; null and blank strings are not valid.
	 */
	public static boolean isValid(String value) {
		// Example: " \t" is not valid, " a " is.
		return value != null && value.trim().length() > 0;
	}
}
