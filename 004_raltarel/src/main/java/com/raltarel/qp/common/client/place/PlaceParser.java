package com.raltarel.qp.common.client.place;

import java.util.HashMap;
import java.util.Map;

/**
 * This utility can be used to parse the token given by a place history event.
 * <p>
 * The token received looks something like this:
 * <p>
 * action:attribute1=value1:attribute2=value2
 */
public class PlaceParser {

	/**
	 * The separator used to separate action, attributes and values.
	 */
	private static final String SEPARATOR = ":";

	/**
	 * The separator used between key and value for an attribute.
	 */
	private static final String TUPLE_SEPARATOR = "=";

	/**
	 * Parses a token and extracts the action part.
	 * @param token The token received by place.
	 * @return The action.
	 */
	public static String parseAction(String token) {
		// With no ":" the whole token is the action, so "edit" gives "edit" and "edit:id=5" also
		// gives "edit".
		String action = token;
		int indexOfSeparator = token.indexOf(SEPARATOR);
		if (indexOfSeparator != -1) {
			action = token.substring(0, indexOfSeparator);
		}
		return action;
	}

	/**
	 * Parses the attribute and values part of a token.
	 * @param token The token received from place.
	 * @return A map with attributes as keys and values as values.
	 */
	public static Map<String, String> parseQueryString(String token) {
		Map<String, String> queryMap = new HashMap<String, String>();
		String queryPart = getQueryPartFromToken(token);
		if (!queryPart.isEmpty()) {
			// Tuples are split on ":", so values cannot contain ":"; a repeated key keeps the last
			// value, e.g. "a=1:a=2" gives {a=2}.
			String[] tuples = queryPart.split(SEPARATOR);
			for (String tuple : tuples) {
				String key = getKeyFromTuple(tuple);
				String value = getValueFromTuple(tuple);
				queryMap.put(key, value);
			}
		}
		return queryMap;
	}

	/**
	 * Get the part of the token that contain attributes and values.
	 * @param token The token to be parsed
	 * @return The query part of the token.
	 */
	protected static String getQueryPartFromToken(String token) {
		int indexOfFirstSeparator = token.indexOf(SEPARATOR);
		if (indexOfFirstSeparator == -1) {
			return "";
		}
		// Everything after the first ":" is returned, so "edit:" gives an empty query part and an
		// empty map.
		return token.substring(indexOfFirstSeparator + 1);
	}

	/**
	 * A key value tuple is a string that contain an attribute/key and 
	 * a value separated by a separator.
	 * @param tuple The string containing the attribute and value.
	 * @return The attribute part of the tuple.
	 */
	protected static String getKeyFromTuple(String tuple) {
		int indexOfSeperator = tuple.indexOf(TUPLE_SEPARATOR);
		// Precondition: the tuple contains "="; the key is everything before the first one.
		return tuple.substring(0, indexOfSeperator);
	}

	/**
	 * @see getKeyFromTuple{@link #getKeyFromTuple(String)}
	 * @param tuple The string containing the attribute and value
	 * @return The value part of the tuple.
	 */
	protected static String getValueFromTuple(String tuple) {
		int indexOfSeperator = tuple.indexOf(TUPLE_SEPARATOR);
		// Only the first "=" splits, so "a=b=c" gives value "b=c".
		return tuple.substring(indexOfSeperator + 1);
	}
}
