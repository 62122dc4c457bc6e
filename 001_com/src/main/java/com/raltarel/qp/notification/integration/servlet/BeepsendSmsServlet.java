/*
 * Sends one test SMS through SmsServiceBeepsendImplementation, with gateway settings taken
 * entirely from request parameters. doPost reads and trims each parameter, builds a
 * BeepsendParamHolder with the fluent with-methods and hands it to the shared service instance.
 * Any exception along the way becomes a failure code, and the outcome is always returned as a
 * small JSON object with "code" and "response" keys.
 */
package com.raltarel.qp.notification.integration.servlet;

import com.raltarel.qp.notification.integration.sms.beepsend.SmsServiceBeepsendImplementation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeepsendSmsServlet extends HttpServlet {

    /**
     * One service instance is created when the class loads, and every request uses it.
     */
    static final SmsServiceBeepsendImplementation beepsendSms =
            new SmsServiceBeepsendImplementation();
    private static final Logger log = LoggerFactory.getLogger(BeepsendSmsServlet.class);
    /**
     * Result codes sent back in the "code" field: "1" when the send raised nothing, "0" when any
     * exception was caught.
     */
    private static String SUCCESS_CODE = "1";
    private static String FAIL_CODE = "0";
    private static String CODE_KEY = "code";
    private static String RESPONSE_KEY = "response";



    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Gathering parameters
        String responseMsg = "";
        String code = SUCCESS_CODE;
        JSONObject jsonObj = new JSONObject();
        try {
            // Every parameter here is required: a missing one makes trim throw
            // NullPointerException, and the catch below turns that into FAIL_CODE before anything
            // is sent.
            String beepsendPhoneNo = request.getParameter("phoneNumber").trim();
            String beepsendHost = request.getParameter("beepsendHost").trim();
            String beepsendPort = request.getParameter("beepsendPort").trim();
            String beepsendPath = request.getParameter("beepsendPath").trim();
            String beepsendToken = request.getParameter("beepsendToken").trim();
            String beepsendFrom = request.getParameter("beepsendFrom").trim();
            String beepsendMethod = request.getParameter("beepsendMethod").trim();
            // The content type is read under the parameter name "contenType", so the form must
            // post it with that spelling.
            String contentType = request.getParameter("contenType").trim();
            String beepsendMessage = request.getParameter("beepsendMessage").trim();
            String beepsendProtocol = request.getParameter("beepsendProtocol").trim();
            String authentication = request.getParameter("authentication").trim();
            // Create parameter holder object and set all required parameters
            SmsServiceBeepsendImplementation.BeepsendParamHolder paramHolder =
                    new SmsServiceBeepsendImplementation.BeepsendParamHolder()
                            .withHost(beepsendHost).withPort(beepsendPort).withPath(beepsendPath)
                            .withToken(beepsendToken).withFrom(beepsendFrom)
                            .withContentType(contentType).withMethod(beepsendMethod)
                            .withMobileNumber(beepsendPhoneNo)
                            .withBeepsendMessage(beepsendMessage).withProtocol(beepsendProtocol)
                            .withAuthentication(authentication);
            // Send the sms
            if (beepsendPhoneNo != null) {
                beepsendSms.sendBeepSendSms(paramHolder);
            } else {
                log.warn("Parameter values are null");
            }
        } catch (Exception e) {
            // The exception's message becomes the JSON "response" text; with org.json, putting a
            // null message removes that key instead of storing null.
            code = FAIL_CODE;
            responseMsg = e.getMessage();
            log.error("Exception while sending test message : " + responseMsg);
        }
        try {
            // Form json
            jsonObj.put(CODE_KEY, code);
            jsonObj.put(RESPONSE_KEY, responseMsg);
        } catch (JSONException e) {
            log.warn("Exception while creating test beepsend response");
        }
        // Example output after a clean send: {"code":"1","response":""}.
        String jsonStr = jsonObj.toString();
        log.debug(jsonStr);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jsonStr);
    }
}
