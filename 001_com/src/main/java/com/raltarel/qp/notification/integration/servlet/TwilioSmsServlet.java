/*
 * Sends one test SMS through SmsServiceTwilioImplementation, with host, path, account, token,
 * sender, resource and message all taken from the request. doPost trims each parameter, builds a
 * TwilioParamHolder and calls the shared service; a caught exception turns the result into code
 * "0" with the exception's message. The outcome is always written back as JSON with "code" and
 * "response" keys.
 */
package com.raltarel.qp.notification.integration.servlet;

import com.raltarel.qp.notification.integration.sms.twilio.SmsServiceTwilioImplementation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwilioSmsServlet extends HttpServlet {

	/**
	 * A single service instance is created at class load and shared by all requests.
	 */
	static final SmsServiceTwilioImplementation twilioSms = new SmsServiceTwilioImplementation();
	private static final Logger log =  LoggerFactory.getLogger(TwilioSmsServlet.class);
	 /**
	  * Codes returned in the "code" field: "1" if sending raised nothing, "0" after any exception.
	  */
	 private static String SUCCESS_CODE = "1";
	 private static String FAIL_CODE = "0";
	 private static String CODE_KEY = "code";
	 private static String RESPONSE_KEY = "response";


	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		//Gathering parameters
				String responseMsg = "";
				String code = SUCCESS_CODE;
				JSONObject jsonObj = new JSONObject();

				try {
				    // All thirteen parameters are required: an absent one throws
				    // NullPointerException at trim, so nothing is sent and the catch reports
				    // FAIL_CODE.
				    String twilioPhoneNo = request.getParameter("phoneNumber").trim();
				    String twilioHost = request.getParameter("twilioHost").trim();
				    String twilioPort = request.getParameter("twilioPort").trim();
				    String twilioPath = request.getParameter("twilioPath").trim();
				    String twilioAccount = request.getParameter("twilioAccount").trim();
				    String twilioToken = request.getParameter("twilioToken").trim();
				    String twilioFrom = request.getParameter("twilioFrom").trim();
				    String twilioMethod = request.getParameter("twilioMethod").trim();
				    // Read under the name "contenType", the same spelling BeepsendSmsServlet uses,
				    // so the form must match it.
				    String contentType = request.getParameter("contenType").trim();
				    String twilioMessage = request.getParameter("twilioMessage").trim();
				    String twilioProtocol = request.getParameter("twilioProtocol").trim();
				    String authentication = request.getParameter("authentication").trim();
					String twilioResource = request.getParameter("twilioResource").trim();

				    //Create parameter holder object and value all required parameters
				    SmsServiceTwilioImplementation.TwilioParamHolder paramHolder = new SmsServiceTwilioImplementation.TwilioParamHolder()
				        .withHost(twilioHost)
				        .withPort(twilioPort)
				        .withPath(twilioPath)
				        .withAccount(twilioAccount)
				        .withToken(twilioToken)
				        .withFrom(twilioFrom)
				        .withContentType(contentType)
				        .withMethod(twilioMethod)
				        .withMobileNumber(twilioPhoneNo)
				        .withTwilioMessage(twilioMessage)
				        .withProtocol(twilioProtocol)
						.withResource(twilioResource)
				        .withAuthentication(authentication);

				    if(twilioPhoneNo !=null ){
				        //Send the sms
				        twilioSms.sendTwilioSms(paramHolder);
				    }else {
				        log.warn("Parameter values are null");
				    }

				}catch (Exception e) {
				    // Exceptions thrown by the send itself also land here, so gateway errors are
				    // reported the same way as missing input.
				    code = FAIL_CODE;
				    responseMsg = e.getMessage();
					log.error("Exception while sending test message : " + responseMsg);
				}

				try {
				    //Form json
				    jsonObj.put(CODE_KEY, code);
				    jsonObj.put(RESPONSE_KEY, responseMsg);
				} catch (JSONException e) {
					log.warn("Exception while creating test twilio response");
				}

				// Example after a clean send: {"code":"1","response":""}.
				String jsonStr = jsonObj.toString();
				log.debug(jsonStr);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.getWriter().write(jsonStr);

	}
	
}
