package com.raltarel.qp.notification.integration.sms.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Implement the Interface for Plain Old Java Object pFields

/**
 * Swap specially coded placemarkers in a target string with field values from
 * an source json fields:
 * 
 * <p>
 * Additionally, if the field value is an empty string but the method call
 * included an optional backup text segment, use the backup
 *
 */

public class SplicerPojo implements Splicer {

	private final static Logger log = LoggerFactory.getLogger(SplicerPojo.class);

	// Private constants for syndax definition
	// 'Token' Defined beginning of a field marker in the source text
	private final String TOKEN_IN = "{{";
	// 'Token' node defining the end of an encoded filed marker
	private final String TOKEN_OUT = "}}";
	// 'Token' node identifying a backup value
	private final String TOKEN_MID = "\\|\\|";

	/**
	 * Stays null if parsing fails, and then every field resolves to an empty string.
	 */
	private Map<String, Object> jsonMap = null;

	private String jsonDataSource = "";
	static String BRANCH_NAME = "branchName";
	static String BRANCH_ID = "branchId";
	static String APPOINTMENT_ID = "appointmentId";
	static String APPOINTMENT_DATE = "date";
	static String APPOINTMENT_START_TIME = "startTime";

	static String BRANCH_NAME_QRCODE = "branch_name";
	static String BRANCH_ID_QRCODE = "branch_id";
	static String APPOINTMENT_ID_QRCODE = "appointment_id";
	static String APPOINTMENT_DATE_QRCODE ="date";
	static String APPOINTMENT_START_TIME_QRCODE = "appointment_date";

    /**
     * The date-time format of the appointment start time written into
     * the internal id QR code.
     */
    static String EXTERNAL_QR_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Sets the source json content that field values are taken from.
	 *
	 * @param sourceText
	 *            java.lang.String The text containing all of the data elements
	 *            that could be needed during isertion into the target text
	 *            segment
	 */
	@Override
	public void setSourceText(String sourceText) {

		// Save in a class variable the handle to the sourceText, we'll parse it
		// later
		this.jsonDataSource = sourceText;

		JSONParser parser = new JSONParser();
		try {
			// Assumes the source is a JSON object; an array at the top level throws
			// ClassCastException here.
			jsonMap = (Map<String, Object>) parser.parse(jsonDataSource);
		} catch (ParseException e) {
			log.error("Failed to parse json: " + sourceText, e);
		}
	}

	/**
	 * Parsing the inbound target text for field tokens then replacing the token
	 * with source values. This is done recursively caling this method (@link
	 * SplicerPojo) from it self until all of the tokens identified in the
	 * target text is replaced
	 *
	 * @param targetText
	 *            java.lang.String the input text containing all of the
	 *            instructions on where the field values (after the parsing
	 *            operation, as well as possible additional raw text segments)
	 *            are should be inserted. The function identifies the field
	 *            tokens, parses out the syntax for the field name and optional
	 *            backup value, replaces the token with the value found in the
	 *            corresponding source data, then recursively calling upon it
	 *            self to resolve remaining tokens in it's output buffer.
	 * 
	 * @return java.lang.String with all data values inserted into a copy of the
	 *         target text
	 * @see #getJsonField (String)
	 */
	@Override
	public String replaceAll(String targetText) {

		// The first "}}" drives the scan. An earlier "{{" means recurse into the text after it;
		// otherwise everything before the "}}" is one token. A "}}" with no "{{" before it treats
		// the whole preceding text as a field name, and a lone "{{" is left as is.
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
				// The nested call resolves the innermost token and returns the rest of the text.
				// The loop then rescans the joined result, so a value that itself holds markers is
				// expanded too.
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
				String value = "";
				// Any name containing "qrCode" is handled here; an unmatched qrCode name yields an
				// empty value, removing the marker.
				if (fName.indexOf("qrCode") >= 0) {
					if (fName.equals("qrCodeCalculated")) {
						String appId = getJsonField("appointmentId");
						String time = getJsonField("time");

						String hhmm = C.getHHMMFromFormattedString(time,
								Settings.getString("notificationTimeFormat"));

						// Id and HHmm are joined as text, e.g. "34567" and "1235" give
						// "345671235".
						String calcExternalId = appId + hhmm;
						File qrFile = QRCode.from(calcExternalId).withSize(140, 140).to(ImageType.JPG).file();
						// The image is referenced by the generated file's path rather than
						// embedded.
						value = "<img alt=\"bookingRef\" src='" + qrFile.getPath() + "'>";

					} else if (fName.equals("qrCodeExternalId")) {
						String externalId = getJsonField("appointmentExtId");
						File qrFile = QRCode.from(externalId).withSize(140, 140).to(ImageType.JPG).file();
						value = "<img alt=\"bookingRef\" src='" + qrFile.getPath() + "'>";

					} else if (fName.equals("qrCodeInternalId")) {
						String date = getJsonField(APPOINTMENT_DATE);
						String time = getJsonField("time");
                        Calendar dateParseCalendar = Calendar.getInstance();
                        Calendar timeParseCalendar = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat(Settings.getString("notificationDateFormat", "dd/MM/yyyy"));
                        SimpleDateFormat timeParser = new SimpleDateFormat("HHmm");
                        SimpleDateFormat qrDateFormatter = new SimpleDateFormat(EXTERNAL_QR_TIME_FORMAT);

                        String hhmm = C.getHHMMFromFormattedString(time,
								Settings.getString("notificationTimeFormat", "HH:mm"));

						// Insertion order fixes the JSON key order: appointment_id, branch_name,
						// branch_id, appointment_date.
						LinkedHashMap<String, Object> propertiesMap = new LinkedHashMap<String, Object>();
                        String appointmentStartTime = "";
                        try {
                            dateParseCalendar.setTime(sdf.parse(date));
                            timeParseCalendar.setTime(timeParser.parse(hhmm));
                            // Only hour and minute are copied onto the parsed date, so 14:30 gives
                            // a value ending in T14:30:00.
                            dateParseCalendar.set(Calendar.HOUR_OF_DAY, timeParseCalendar.get(Calendar.HOUR_OF_DAY));
                            dateParseCalendar.set(Calendar.MINUTE, timeParseCalendar.get(Calendar.MINUTE));
                            appointmentStartTime = qrDateFormatter.format(dateParseCalendar.getTime());
                        } catch (java.text.ParseException e1) {
                            log.error("Failed to parse the date time of the appointment", e1);
                        }

                        propertiesMap.put(APPOINTMENT_ID_QRCODE, getJsonField(APPOINTMENT_ID));
						propertiesMap.put(BRANCH_NAME_QRCODE, getJsonField(BRANCH_NAME));
						propertiesMap.put(BRANCH_ID_QRCODE, getJsonField(BRANCH_ID));
						propertiesMap.put(APPOINTMENT_START_TIME_QRCODE, appointmentStartTime);

                        ObjectMapper mapper = new ObjectMapper();
						String calcInternalId = "";
						try {
							calcInternalId  = mapper.writeValueAsString(propertiesMap);
						} catch (IOException e) {
					     	log.error("Failed to generate Json for the QrInternalId", e);
						}

						if(log.isDebugEnabled()){
							// Calendar.HOUR is the 12-hour field, so 14:30 logs 2.
							log.debug(calcInternalId+" ; calendar : "+timeParseCalendar.get(Calendar.HOUR)
									+" ;; "+timeParseCalendar.get(Calendar.MINUTE));
						}

						File qrFile = QRCode.from(calcInternalId).withSize(140, 140).to(ImageType.JPG).file();
						value = "<img alt=\"bookingRef\" src='" + qrFile.getPath() + "'>";

				} else if (fName.equals("qrCodeQWebBookId")){
						String qWebBookId = getJsonField("qWebBookId");
						File qrFile = QRCode.from(qWebBookId).withSize(140, 140).to(ImageType.JPG).file();
						value = "<img alt=\"bookingRef\" src='" + qrFile.getPath() + "'>";
				}
				} else {
					// getJsonField returns "" for absent fields, so here the backup comes in
					// through the blank check below.
					value = getJsonField(fName);
					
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
					
				}

				
				// Crate the output (back from the recursive tunnel.. We'll now
				// append whatever was sent back with the value we found (if
				// any)
				output += value + src.substring(tokenEnd + TOKEN_OUT.length());
				// One token is resolved per call; ending the loop hands the remainder back to the
				// caller to rescan.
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

	/*
	 * Retrieve and return the value of a field in the json file
	 * 
	 * param fieldName String: the field identifier to search for
	 * 
	 */
	private String getJsonField(String fieldName) {
		
		// Absent keys and JSON nulls both give ""; numbers and booleans come back via toString.
		if ( jsonMap != null && jsonMap.get(fieldName) != null) {
			return jsonMap.get(fieldName).toString();
		} else {
			return "";
		}
	}



}
