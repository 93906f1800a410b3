/*
 * Tests whether an object is null or prints as an empty string.
 */
package com.veldania.priritor.utils;

public class StringUtils {
	public static boolean isEmpty(Object o) {
		// Only length counts, so a string of spaces is not empty.
		return o == null || o.toString().length() == 0;
	}
}
