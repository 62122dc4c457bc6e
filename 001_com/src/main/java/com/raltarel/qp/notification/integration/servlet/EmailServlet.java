/*
 * Sends one test email through EmailServiceSmtpImplementation, using SMTP settings posted by the
 * client with a fixed plain-text content type, subject and body. doPost trims each parameter,
 * builds an EmailParamHolder and calls the shared service; any exception yields failure code "0"
 * along with its message. The result is always written back as JSON with "code" and "response"
 * keys.
 */
package com.raltarel.qp.notification.integration.servlet;

import com.raltarel.qp.notification.integration.sms.smtp.EmailServiceSmtpImplementation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailServlet extends HttpServlet {

	private static final Logger log =  LoggerFactory.getLogger(EmailServlet.class);
	/**
	 * Created once at class load and shared by all requests.
	 */
	static final EmailServiceSmtpImplementation email = new EmailServiceSmtpImplementation();
	 private static String SUCCESS_CODE = "1";
	 private static String FAIL_CODE = "0";
	
	private static String CODE_KEY = "code";
	private static String RESPONSE_KEY = "response";
	

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	
			String emailTo = "";
		
			String responseMsg = "";
			String code = SUCCESS_CODE;
			JSONObject jsonObj = new JSONObject();
		
		try{
			
			// Each getParameter result is trimmed directly, so any absent field throws
			// NullPointerException. That ends in the catch with FAIL_CODE before the holder is
			// built or any mail is sent.
			emailTo = request.getParameter("emailTo").trim();
		    
		    String emailHost = request.getParameter("emailHost").trim();
		    String emailPort = request.getParameter("emailPort").trim();
		    String emailUser = request.getParameter("emailUser").trim();
		   	String emailPassword = request.getParameter("emailPassword").trim();
		    String emailSender = request.getParameter("emailSender").trim();
		    // TTLS, auth and charset arrive as text and are passed to the holder without
		    // conversion.
		    String emailTTLS = request.getParameter("emailTTLS").trim();
		    String emailAuth = request.getParameter("emailAuth").trim();
		    String emailCharset = request.getParameter("emailCharset").trim();
		    // Content type, subject and body are constants, so only the transport settings and the
		    // recipient vary between tests.
		    String emailContentType = "text/plain";
		    String emailSubject = "Raltarel";
		    String emailMessage = "This is a test email.";
		    
		 EmailServiceSmtpImplementation.EmailParamHolder paramHolder = new EmailServiceSmtpImplementation.EmailParamHolder()
		        .withHost(emailHost)
		        .withPort(emailPort)
		        .withUser(emailUser)
		        .withPassword(emailPassword)
		        .withFrom(emailSender)
		        .withTtls(emailTTLS)
		        .withAuthentication(emailAuth)
		        .withEmailAddress(emailTo)       
		        .withContentType(emailContentType)
                .withEmailSubject(emailSubject)
                .withMessage(emailMessage)
                .withCharset(emailCharset);
	
		
			
			if(emailTo !=null ){
				
				email.sendEmail(paramHolder);

			}else {
				
				log.warn("Parameter values are null");
			}
					
		}catch (Exception e) {
		    // On failure, the exception message becomes the "response" value shown to the caller.
		    code = FAIL_CODE;
		    responseMsg = e.getMessage();
			log.error("Exception while sending test email : " + responseMsg);
		}
			
		try {
			// Form json
			jsonObj.put(CODE_KEY, code);
			jsonObj.put(RESPONSE_KEY, responseMsg);
		} catch (JSONException e) {
			log.warn("Exception while creating test email response");
		}
			
			// Example after a caught failure whose message is "x": {"code":"0","response":"x"}.
			String jsonStr = jsonObj.toString();
			log.debug(jsonStr);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(jsonStr);
		
	}
	

	
}
