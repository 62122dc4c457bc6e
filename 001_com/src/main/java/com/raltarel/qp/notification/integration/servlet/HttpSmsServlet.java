/*
 * Sends one test SMS through a generic HTTP gateway via SmsServiceHttpImplementation, using host,
 * path, method, credentials, body and headers posted by the client. doPost trims the required
 * fields, parses optional custom headers from a JSON array into a map, builds an
 * SmsHttpParamHolder and calls the shared service. Header parsing failures are only logged, while
 * any other exception yields code "0"; the result is always written back as JSON.
 */
package com.raltarel.qp.notification.integration.servlet;

import com.raltarel.qp.notification.integration.sms.http.SmsServiceHttpImplementation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSmsServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(HttpSmsServlet.class);
    /**
     * A single service instance is shared by every request this class handles.
     */
    static SmsServiceHttpImplementation httpSms = new SmsServiceHttpImplementation();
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
            // These trimmed fields are required: an absent one throws NullPointerException, which
            // the outer catch reports as FAIL_CODE.
            String httpHost = request.getParameter("httpHost").trim();
            String httpPort = request.getParameter("httpPort").trim();
            String httpPath = request.getParameter("httpPath").trim();
            String httpMethod = request.getParameter("httpMethod").trim();
            String httpUser = request.getParameter("httpUser").trim();
            String httpPassword = request.getParameter("httpPassword").trim();
            String contentType = request.getParameter("contentType").trim();
            String encoding = "";
            String httpAuth = request.getParameter("httpAuth").trim();
            String httpBody = request.getParameter("httpBody").trim();
            // Headers and sender are read without trimming and may be null, since nothing
            // dereferences them here.
            String httpHeaders = request.getParameter("httpHeaders");
            String from = request.getParameter("httpFrom");

            Map<String, String> gatewayHttpHeaders = new HashMap<String, String>();
            try {

                // Expects an array of objects such as
                // [{"headerName":"X-Key","headerValue":"abc"}], which yields the map entry
                // X-Key=abc; a repeated name keeps its last value.
                JSONArray jsonArray = new JSONArray(httpHeaders);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String headerName = jsonArray.getJSONObject(i).getString("headerName");
                    String headerValue = jsonArray.getJSONObject(i).getString("headerValue");
                    gatewayHttpHeaders.put(headerName, headerValue);
                }

            } catch (JSONException e) {
                // A malformed array, or an entry missing either key, ends parsing here. Entries
                // already added stay in the map and the send still goes ahead.
                log.debug("Adding Headers unsuccessful");
            }

            // Create parameter holder object and set all required parameters
            if (httpHost != null) {
                // Encoding is always passed as an empty string, whatever the request holds.
                SmsServiceHttpImplementation.SmsHttpParamHolder paramHolder = new SmsServiceHttpImplementation.SmsHttpParamHolder().withHost(httpHost)
                        .withPort(httpPort).withPath(httpPath).withMethod(httpMethod)
                        .withUser(httpUser).withPassword(httpPassword).withContentType(contentType)
                        .withEncoding("").withAuthentication(httpAuth).withHttpBody(httpBody)
                        .withGatewayHttpHeaders(gatewayHttpHeaders).withFrom(from);
                // Send the sms
                httpSms.sendSms(paramHolder);
            } else {
                log.warn("Parameter values are null");
            }
        } catch (Exception e) {
            code = FAIL_CODE;
            // The exception's message is returned to the caller as the "response" text.
            responseMsg = e.getMessage();
            log.error("Exception while sending test message : " + responseMsg);
        }
        try {
            // Form json
            jsonObj.put(CODE_KEY, code);
            jsonObj.put(RESPONSE_KEY, responseMsg);
        } catch (JSONException e) {
            log.warn("Exception while creating test http response");
        }
        // A successful send produces {"code":"1","response":""}.
        String jsonStr = jsonObj.toString();
        log.debug(jsonStr);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jsonStr);
    }
}
