/*
 * Small static string helpers: UTF-8 form encoding for URL parameters and first-letter
 * capitalisation.
 */
package com.raltarel.qp.calendar.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	/**
	 * Encodes for a URL query or matrix parameter in UTF-8, e.g. "a b&c" gives "a+b%26c".
	 */
	public static String urlEncode(String value) {
		try {
			// The result uses + for spaces, form style, so it suits query and matrix values but
			// not path segments.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this path is not expected.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Upper-cases the first character, e.g. "firstName" gives "FirstName", as in bean accessor
	 * names. Null and empty strings are returned unchanged.
	 */
	public static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
