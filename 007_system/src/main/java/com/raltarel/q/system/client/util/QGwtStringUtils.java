/*
 * Joins a collection of strings with a delimiter between items.
 */
package com.raltarel.q.system.client.util;

import java.util.Collection;

public class QGwtStringUtils {
	
	public static String join(Collection<String> collection, String delimiter) {
		StringBuilder result = new StringBuilder();
		for(String stringItem : collection) {
			// The delimiter depends on the length built so far, so leading empty strings add none:
			// ["", "a"] gives "a".
			result.append(result.length() > 0 ? delimiter : "").append(stringItem);
		}
		return result.toString();
	}
}
