/*
 * Sends one test SMS by mail through SmsServiceSmtpImplementation, using the SMTP settings, body,
 * recipient address and phone number posted by the client. doPost trims every parameter and builds
 * an SmsSmtpParamHolder with a single-recipient array, a fixed plain-text type and a fixed
 * subject. It then calls the shared service. Any exception yields code "0" and its message, and
 * the outcome is always written back as JSON.
 */
package com.raltarel.qp.notification.integration.servlet;

import com.raltarel.qp.notification.integration.sms.smtp.SmsServiceSmtpImplementation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServlet extends HttpServlet {
	private static final Logger log =  LoggerFactory.getLogger(SmsServlet.class);
	/**
	 * One instance, created at class load, serves every request.
	 */
	static final SmsServiceSmtpImplementation smtpSms = new SmsServiceSmtpImplementation();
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
		
		try{
			// All ten parameters are required: an absent one throws NullPointerException at trim
			// and is reported through the catch as FAIL_CODE.
			String smtpTo = request.getParameter("smtpTo").trim();
			String smtpHost = request.getParameter("smtpHost").trim();
			String smtpPort = request.getParameter("smtpPort").trim();
			String smtpUser = request.getParameter("smtpUser").trim();
			String smtpPassword = request.getParameter("smtpPassword").trim();
			String smtpSender = request.getParameter("smtpSender").trim();
			String smtpTTLS = request.getParameter("smtpTTLS").trim();
			String smtpAuth = request.getParameter("smtpAuth").trim();
			String smtpBody = request.getParameter("smtpBody").trim();
			String smtpPhoneNo = request.getParameter("phoneNumber").trim();
			String contentType = "text/plain";
			String subject = "Raltarel";
			// The holder takes recipients as an array, so the single smtpTo address is wrapped in
			// a one-element array.
			String to[] = new String[1];
			to[0] = smtpTo;
			//Create parameter holder object and value all required parameters
			SmsServiceSmtpImplementation.SmsSmtpParamHolder paramHolder = new SmsServiceSmtpImplementation.SmsSmtpParamHolder()
			.withHost(smtpHost)
			.withPort(smtpPort)
			.withUser(smtpUser)
			.withPassword(smtpPassword)
			.withFrom(smtpSender)
			.withTtls(smtpTTLS)
			.withAuthString(smtpAuth)
			.withBody(smtpBody)
			.withTo(to)
			.withContentType(contentType)
			.withSubject(subject)
			.withMobileNumber(smtpPhoneNo);
			if(smtpTo !=null ){
				//Send the sms
				smtpSms.sendSmtpSms(paramHolder);
			}else {
				log.warn("Parameter values are null");
			}
			
			
		}catch (Exception e) {
			// The exception message is what the caller sees as the "response" text.
			code = FAIL_CODE;
			responseMsg = e.getMessage();
			log.error("Exception while sending test message : " + responseMsg);
		}
			
		try {
			//Form json
			jsonObj.put(CODE_KEY, code);
			jsonObj.put(RESPONSE_KEY, responseMsg);
		} catch (JSONException e) {
			log.warn("Exception while creating test smtp response");
		}
			// Example after a clean send: {"code":"1","response":""}; after a failure the code is
			// "0".
			String jsonStr = jsonObj.toString();
			log.debug(jsonStr);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(jsonStr);
		
	}
	

	
}
