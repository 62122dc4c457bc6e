package com.raltarel.qp.notification.integration.sms.util;

// Implement the Interface for XML pFields

/**
 * Swap specially coded placemarkers in a target string with field values from
 * an source XML fields:
 * 
 * <p>
 * Additionally, if the field value is an empty string but the method call
 * included an optional backup text segment, use the backup
 * 
 */

public class SplicerXml implements Splicer {

	// Private constants for syndax definition
	// 'Token' Defined beginning of a field marker in the source text
	private final String TOKEN_IN = "{{";
	// 'Token' node defining the end of an encoded filed marker
	private final String TOKEN_OUT = "}}";
	// 'Token' node indentifying a backup value
	private final String TOKEN_MID = "\\|\\|";

	/**
	 * Kept as raw text and passed to OrchestraEventParser for every token looked up.
	 */
	private String xmlDataSource = "";


	/**
	 * Sets the source XML content that field values are taken from.
	 *
	 * @param sourceText
	 *            java.lang.String The text containing all of the data elements
	 *            that could be needed during isertion into the target text
	 *            segment
	 */
	@Override
	public void setSourceText(String sourceText) {

		xmlDataSource = sourceText;

	}

	/**
	 * Central parsing method, parses the inbound text, and swap out any tokens
	 * it finds with the field value. Recursively calling upon it self until
	 * there are no more tokens to parse
	 * 
	 */
	@Override
	public String replaceAll(String targetText) {

		// This is the same scan as the other splicers: the first "}}" ends a token, and an earlier
		// "{{" triggers a nested call on the text after it.
		int tokenBegin = targetText.indexOf(TOKEN_IN);
		int tokenEnd = targetText.indexOf(TOKEN_OUT);

		boolean loop = true;
		String src = targetText;
		String output = "";

		while (loop) {

			if (tokenEnd < 0) {
				// No tokens left..
				output = src;
				loop = false;

			} else if (tokenBegin < tokenEnd && tokenBegin >= 0) {
				// A token segment begun, recursively search & resolve from here
				// we'll resolve it first
				output += src.substring(0, tokenBegin);
				// The nested call resolves the innermost token; this loop then rescans the joined
				// text for further markers.
				output += replaceAll(src.substring(tokenBegin + TOKEN_IN.length()));

			} else if (tokenEnd >= 0 && (tokenBegin < 0 || tokenBegin > tokenEnd)) {
				// begin token not found before end token, now we rip token
				// text out of the middle and resolve

				// Retrieve the token content from source.
				String tokenContent = src.substring(0, tokenEnd);

				// First process the token content and see if it contains any
				// default data
				String[] elements = tokenContent.split(TOKEN_MID);

				// First element will always be the fieldname (tag)
				String fName = elements[0];

				// Last element will always be the default value for the field
				// (if there is one)
				String value = OrchestraEventParser.getArbitraryField(xmlDataSource, fName);
				
				// A null from getArbitraryField counts as missing; a present but blank value also
				// takes the backup when one is given.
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
				output += value + src.substring(tokenEnd + TOKEN_OUT.length());
				// One token is resolved per call; remaining markers are handled by the caller's
				// loop.
				loop = false;
			}
			// Either continue in the token replacement loop or be done with it
			src = output;
			output = "";
			tokenBegin = src.indexOf(TOKEN_IN);
			tokenEnd = src.indexOf(TOKEN_OUT);
		}
		return src;
	}

}
