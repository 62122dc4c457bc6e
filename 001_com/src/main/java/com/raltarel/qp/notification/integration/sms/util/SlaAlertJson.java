/*
 * Converts one SLA alert between a positional string array and a JSONObject, and from a JSONObject
 * back to a pipe-joined string. Both directions use the same ten fields in the same order, so a
 * row written by alertToJson can be read back by jsonToAlert.
 */
package com.raltarel.qp.notification.integration.sms.util;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlaAlertJson {

	private static final Logger log = LoggerFactory.getLogger(SlaAlertJson.class);

	/**
	 * alertData must have at least eight elements, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static JSONObject alertToJson(int branchID, String[] alertData, int index) {
		// Initialize return data storage
		JSONObject jsonRow = new JSONObject();

		// Extract data from Alert String content
		String enabled = alertData[0];
		String type = alertData[1];
		String queue = alertData[2];
		String sla = alertData[3];
		String reset = alertData[4];
		String role = alertData[5];
		String notification = alertData[6];
		String message = alertData[7];
		String subject = "";
		String onlyStaffServingQueues = "";

		// The ninth and tenth elements are optional: an eight-element array gives an empty subject
		// and onlyStaffServingQueues of "false".
		if (alertData.length > 8) {
			subject = alertData[8];
		}

		if (alertData.length > 9) {
			onlyStaffServingQueues = alertData[9];
		} else {
			onlyStaffServingQueues = "false";
		}

		try {
			// Populate JSONObject row with values
			jsonRow.put("enabled", enabled);
			jsonRow.put("type", type);
			jsonRow.put("queue", queue);
			jsonRow.put("sla", sla);
			jsonRow.put("reset", reset);
			jsonRow.put("role", role);
			jsonRow.put("notification", notification);
			jsonRow.put("message", message);
			jsonRow.put("subject", subject);
			jsonRow.put("onlyStaffServingQueues", onlyStaffServingQueues);
			// branchId and index are added only here and are not read back by jsonToAlert.
			jsonRow.put("branchId", branchID);
			jsonRow.put("index", index);
		} catch (JSONException e) {
			log.error("Error reading roles and messages from branch variables for branchId " + branchID);
		}
		return jsonRow;
	}

	/**
	 * If any of the ten keys is missing, getString throws, and the method returns an empty string.
	 */
	public static String jsonToAlert(JSONObject jsonRow) {
		String alert = "";
		try {
			ArrayList<String> alertRow = new ArrayList<String>();

			alertRow.add(jsonRow.getString("enabled"));
			alertRow.add(jsonRow.getString("type"));
			alertRow.add(jsonRow.getString("queue"));
			alertRow.add(jsonRow.getString("sla"));
			alertRow.add(jsonRow.getString("reset"));
			alertRow.add(jsonRow.getString("role"));
			alertRow.add(jsonRow.getString("notification"));
			alertRow.add(jsonRow.getString("message"));
			alertRow.add(jsonRow.getString("subject"));
			alertRow.add(jsonRow.getString("onlyStaffServingQueues"));

			// Joins the ten values with '|', for example "true|a|b|c|d|e|f|g|h|false".
			alert = StringUtils.join(alertRow, '|');
		} catch (JSONException e) {
			log.warn("Exception while parsing json to alert string");
		}
		return alert;
	}

}
