package com.raltarel.qp.notification.integration.sms.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Implement the Interface for Plain Old Java Object array

/**
 * Swap specially coded placemarkers in a target string with field values from
 * a source list of comma separated name=value fields:
 * 
 * <p>
 * Additionally, if the field value is an empty string but the method call
 * included an optional backup text segment, use the backup
 * 
 */

public class SplicerSystemArray implements Splicer {

	private final Logger log = LoggerFactory.getLogger(getClass());

	// Private constants for syndax definition
	// 'Token' Defined beginning of a field marker in the source text
	private final String TOKEN_IN = "{{";
	// 'Token' node defining the end of an encoded filed marker
	private final String TOKEN_OUT = "}}";
	// 'Token' node indentifying a backup value
	private final String TOKEN_MID = "\\|\\|";

	// Map of the field names to their values from the source text
	private Map<String, String> sysArrayDataMap = new HashMap<String, String>();

	/**
	 * * Central parsing method, parses the inbound text, and swap out any tokens
	 * it finds with the field value
	 * 
	 * <p>
	 * Recursively calling upon it self until there are no more tokens to parse
	 * 
	 * @param src:
	 *            inbound source string
	 */
	@Override
	public String replaceAll(String src) {

		// This is the same scan as SplicerPojo.replaceAll, with values looked up in
		// sysArrayDataMap.
		int openMark = src.indexOf(TOKEN_IN);
		int closeMark = src.indexOf(TOKEN_OUT);

		boolean loop = true;
		String output = "";

		while (loop) {

			if (closeMark < 0) {
				// No tokens left..
				output = src;
				loop = false;

			} else if (openMark < closeMark && openMark >= 0) {
				// A token segment begun, recursively search & resolve from here
				// we'll resolve it first
				output += src.substring(0, openMark);
				output += replaceAll(src.substring(openMark + TOKEN_IN.length()));

			} else if (closeMark >= 0 && (openMark < 0 || openMark > closeMark)) {
				// begin token not found before end token, now we rip token
				// text out of the middle and resolve

				// Retrieve the token content from source.
				String tokenContent = src.substring(0, closeMark);

				// First process the token content and see if it contains any
				// default data
				String[] elements = tokenContent.split(TOKEN_MID);

				// First element will always be the fieldname (tag)
				String fName = elements[0];

				// Last element will always be the default value for the field
				// (if there is one)
				String value = sysArrayDataMap.get(fName);
				
				// Unknown names give null, so both missing and blank fields fall back to the
				// backup text when one is given.
				if ( value == null ) {
					// The value is missing from the resposne
					if ( elements.length >= 2) {
						value = elements[1];
					} else {
						value = "";
					}
				} else {
					// Field is present. What about the backup value? This is what the user want converted to spaces (removing a portion of the messag text)
					if ( elements.length > 1 && value.trim().length() == 0) value = elements[1];
				}

				// Crate the output (back from the recursive tunnel.. We'll now
				// append whatever was sent back with the value we found (if
				// any)
				output += value + src.substring(closeMark + TOKEN_OUT.length());
				// Resolves one token and returns; the caller's loop rescans for the rest.
				loop = false;
			}
			// Either continue in the token replacement loop or be done with it
			src = output;
			output = "";
			openMark = src.indexOf(TOKEN_IN);
			closeMark = src.indexOf(TOKEN_OUT);
		}

		return src;
	}

	/**
	 * Parses name=value pairs separated by commas, so values cannot contain commas. Entries
	 * accumulate across calls, and a later name overwrites an earlier one.
	 */
	@Override
	public void setSourceText(String sourceDataString) {
		/* Create an array of strings by breaking on ',' */
		String[] fields = sourceDataString.split(",");
		for (String s : fields) {
			/* Split by '=' */
			String[] fieldInfo = s.split("=");
			// A bare "=" splits into no elements and is skipped; "a=b=c" keeps only "b".
			if (fieldInfo.length != 0) {
				// A name without "=" is stored with an empty value.
				if (fieldInfo.length == 1) {
					sysArrayDataMap.put(fieldInfo[0].trim(), "");
				} else {
					sysArrayDataMap.put(fieldInfo[0].trim(), fieldInfo[1].trim());
				}
			}
		}
	}

}
