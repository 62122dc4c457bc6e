/*
 * Sends one test SMS through SmsServiceRaltarelSMSImplementation. It mixes request values (phone
 * number, API key, sender, message, URL-shortening flag) with server-side settings for the
 * endpoint URL and the orchestra version. doPost builds a RaltarelSMSParamHolder tagged with the
 * CONFIG_TEST event type and always calls the shared service, with no null check. Any exception
 * yields code "0" and its message, and the result is always returned as JSON with "code" and
 * "response" keys.
 */
package com.raltarel.qp.notification.integration.servlet;

import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.qmaticsms.SmsServiceRaltarelSMSImplementation;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaltarelSmsServlet extends HttpServlet {
    static final SmsServiceRaltarelSMSImplementation raltarelSms =
            new SmsServiceRaltarelSMSImplementation();
    /**
     * Key under which P holds the endpoint URL; the URL is never taken from the request.
     */
    private static final String QMATICSMS_ENDPOINT_URL_KEY = "QMATICSMS_ENDPOINT_URL";
    private static final Logger log = LoggerFactory.getLogger(RaltarelSmsServlet.class);

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Gathering parameters
        String responseMsg = "";
        String code = "1";
        JSONObject jsonObj = new JSONObject();

        try {
            String phoneNumber = request.getParameter("phoneNumber").trim();
            // Looked up through Settings rather than taken from the request.
            String orchestraVersion = Settings.getString("orchestraVersion");
            NotificationEventType eventType = NotificationEventType.CONFIG_TEST;
            // parseBoolean gives true only for "true" in any letter case; an absent parameter
            // gives false instead of throwing.
            boolean urlShort = Boolean.parseBoolean(request.getParameter("raltarelSmsUrlShort"));
            String apiKey = request.getParameter("raltarelSmsApiKey").trim();
            String raltarelSmsUrl = P.getP(QMATICSMS_ENDPOINT_URL_KEY);
            String from = request.getParameter("raltarelSmsFrom").trim();
            // Content type and method are fixed: JSON over POST.
            String contentType = "application/json";
            String raltarelSmsMessage = request.getParameter("raltarelSmsMessage").trim();
            String method = "POST";
            // Create parameter holder object and set all required parameters
            SmsServiceRaltarelSMSImplementation.RaltarelSMSParamHolder paramHolder = new SmsServiceRaltarelSMSImplementation.RaltarelSMSParamHolder().withApiKey(apiKey)
                    .withContentType("application/json").withFrom(from).withMethod("POST")
                    .withMobileNumber(phoneNumber).withOrchestraVersion(orchestraVersion)
                    .withRaltarelSmsMessage(raltarelSmsMessage).withRaltarelSmsUrl(raltarelSmsUrl)
                    .withTrigger(eventType).withUrlShort(urlShort);
            // Send the sms
            raltarelSms.sendRaltarelSms(paramHolder);

        } catch (Exception e) {
            // A missing phoneNumber, raltarelSmsApiKey, raltarelSmsFrom or raltarelSmsMessage
            // parameter throws at its trim and lands here as code "0".
            code = "0";
            responseMsg = e.getMessage();
            log.error("Exception while sending test message : " + responseMsg);
        }
        try {
            // Form json
            jsonObj.put("code", code);
            jsonObj.put("response", responseMsg);

        } catch (JSONException e) {
            log.warn("Exception while creating test Raltarel SMS response");
        }
        // Example after a clean send: {"code":"1","response":""}.
        String jsonStr = jsonObj.toString();
        log.debug(jsonStr);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jsonStr);
    }
}
