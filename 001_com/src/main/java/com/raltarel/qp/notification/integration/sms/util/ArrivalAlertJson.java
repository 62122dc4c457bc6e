/*
 * Converts an arrival alert between two forms: a '|'-separated field array and a JSONObject row
 * with named keys. alertToJson maps array positions to keys and fills defaults for the optional
 * trailing fields. jsonToAlert reads those keys back in the same order. A six-field array
 * therefore comes back as nine fields, with the defaults filled in.
 */
package com.raltarel.qp.notification.integration.sms.util;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrivalAlertJson {

    private static final Logger log = LoggerFactory.getLogger(SlaAlertJson.class);

    /**
     * Positions 0 to 5 must exist, or an ArrayIndexOutOfBoundsException is thrown; positions 6 to
     * 8 are optional.
     */
    public static JSONObject alertToJson(int branchId, String[] alert, int index) {
        JSONObject row = new JSONObject();
        // These defaults apply when the array is too short to hold position 7 or position 8:
        // queueOrService becomes "S" and transferOption becomes "C".
        String queueOrService = "S";
        String transferOption = "C";
        if (alert.length > 7) {
            queueOrService = alert[7];
        }
        if (alert.length > 8) {
            transferOption = alert[8];
        }
        String receiverType = alert[2];
        String receiverInput = alert[3];
        String notification = alert[4];
        String message = alert[5];
        String selection = alert[0];
        String alertOne = alert[1];
        String subject = "";
        if (alert.length > 6) {
            subject = alert[6];
        }
        try {
            row.put("selection", selection);
            row.put("alertOne", alertOne);
            row.put("message", message);
            row.put("notification", notification);
            row.put("subject", subject);
            row.put("branchId", branchId);
            row.put("receiverType", receiverType);
            row.put("receiverInput", receiverInput);
            // A selection of exactly "0" marks the alert as applying to all; any other value,
            // including "00", gives false.
            if ("0".equals(alert[0])) {
                row.put("all", true);
            } else {
                row.put("all", false);
            }
            row.put("queueOrService", queueOrService);
            row.put("transferOption", transferOption);
        } catch (JSONException e) {
            log.error("Error reading arrival alerts from branch variables for branchId " + branchId);

        }
        return row;
    }

    /**
     * Reads the nine alert keys that alertToJson writes, in alert order, and joins them with '|'. If
     * any key is missing, the result is "". A value containing '|' would shift every later field when
     * the row is split again.
     */
    public static String jsonToAlert(JSONObject row) {

        String alert = "";

        try {
            ArrayList<String> list = new ArrayList<String>();
            list.add(row.getString("selection"));
            list.add(row.getString("alertOne"));
            list.add(row.getString("receiverType"));
            list.add(row.getString("receiverInput"));
            list.add(row.getString("notification"));
            list.add(row.getString("message"));
            list.add(row.getString("subject"));
            list.add(row.getString("queueOrService"));
            list.add(row.getString("transferOption"));

            alert = StringUtils.join(list, '|'); //this is how we separate the fields in a row
        } catch (JSONException e) {
            log.warn("Exception while parsing json to alert string");
        }

        return alert;
    }

}
