/*
 * Sends an SMS by POSTing a JSON payload to a configured HTTP(S) endpoint with an x-api-key
 * header. sendSms reads the sender, version, URL-shortening flag and API key from configuration.
 * It fixes the method to POST and the content type to application/json, then packs everything into
 * a RaltarelSMSParamHolder. sendRaltarelSms serialises the fields to JSON, splices that into the
 * "{{MSG_TXT}}" template and writes it as UTF-8. A non-200 status or an I/O failure is raised as
 * RaltarelSMSExceptionHandler, which sendSms catches and logs, so callers of sendSms get no
 * failure signal.
 */
package com.raltarel.qp.notification.integration.sms.qmaticsms;

import com.raltarel.qp.notification.integration.sms.AbstractSmsService;
import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.sms.util.SplicerXml;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServiceRaltarelSMSImplementation extends AbstractSmsService {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Only an exact 200 counts as success; 201 or 204 would throw.
	 */
	private static final int HTTP_OK = 200;
	private static final String QMATICSMS_ENDPOINT_URL_KEY = "QMATICSMS_ENDPOINT_URL";

	/**
	 * Throws RaltarelSMSExceptionHandler on a malformed URL, an I/O failure or any status other than
	 * 200. It returns silently only if JSON generation fails.
	 */
	@Override
	public void sendRaltarelSms(RaltarelSMSParamHolder paramHolder) {

		String message = paramHolder.getRaltarelSmsMessage();
		String mobileNumber = paramHolder.getMobileNumber();
		String from = paramHolder.getFrom();
		String version = paramHolder.getOrchestraVersion();
		// A null trigger throws NullPointerException here, before any request is made.
		String trigger = paramHolder.getTrigger().name();
		boolean urlShort = paramHolder.isUrlShort();
		String raltarelSmsUrl = paramHolder.getRaltarelSmsUrl();
		String method = paramHolder.getMethod();
		String apiKey = paramHolder.getApiKey();
		String contentType = paramHolder.getContentType();

		// LinkedHashMap keeps insertion order, so the JSON fields appear as message, to, from,
		// version, trigger, urlshort.
		Map<String, String> jsonMap = new LinkedHashMap<>();
		jsonMap.put("message", message);
		// "to" holds the literal placeholder text, not the number itself.
		jsonMap.put("to", "{{phoneNumber}}");
		jsonMap.put("from", from);
		
		jsonMap.put("version", version);
		jsonMap.put("trigger", trigger);
		// urlshort is sent as the string "true" or "false", not as a JSON boolean.
		jsonMap.put("urlshort", String.valueOf(urlShort));
		
		String raltarelSmsJsonMessage;
		try {
			raltarelSmsJsonMessage = new ObjectMapper().writeValueAsString(jsonMap);
		} catch (IOException e) {
			log.error("Couldn't send the SMS. Error occured while generating the message");
			return;
		}
		String body = "{{MSG_TXT}}";
		// Every '+' is removed, so "+15551234" becomes "15551234". A null number throws
		// NullPointerException here.
		mobileNumber = mobileNumber.replace("+", "");
	
		String xmlSource = "<phoneNumber>" + mobileNumber + "</phoneNumber>" + "<MSG_TXT>" + raltarelSmsJsonMessage + "</MSG_TXT>";

		// The splicer gets the tagged number and JSON as its source, and its replaceAll result on
		// the template becomes the request body.
		Splicer splicer = new SplicerXml();
		splicer.setSourceText(xmlSource);
		body = splicer.replaceAll(body);

		// Send the HTTP request
		try {

			URL url = new URL(raltarelSmsUrl);
			HttpURLConnection conn;

			// Both branches yield an HttpURLConnection; HttpsURLConnection is a subclass of it.
			if (url.getProtocol().equalsIgnoreCase("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// Connect and read are each limited to 10 seconds. A timeout surfaces as an
			// IOException and is wrapped below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(method);

			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("x-api-key", apiKey);

			// setDoOutput must be true before getOutputStream, or no request body can be written.
			conn.setDoOutput(true);

			log.debug("Sending SMS message to URL : {}", url);
			log.debug("Request body of Raltarel SMS : {}", body);
			
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, StandardCharsets.UTF_8));
			writer.write(body);
			// Closing the writer flushes the UTF-8 bytes through the chain to the connection.
			writer.close();
			wr.close();

			int status = conn.getResponseCode();
			// This is the HTTP reason phrase, not the response body.
			String responseText = conn.getResponseMessage();
			
			if (status != HTTP_OK) {
				log.error("RaltarelSMS Http call to send SMS unsuccessful");
				log.error("Response of RaltarelSMS : {}", responseText);
				// The exception is a RuntimeException, so the IOException catches below skip it,
				// and disconnect is not reached on this path.
				throw new RaltarelSMSExceptionHandler(responseText);
			} else {
				log.debug("RaltarelSMS Http call to send SMS successful");
				log.debug("Response of RaltarelSMS : {}", responseText);
			}
			conn.disconnect();

		} catch (MalformedURLException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new RaltarelSMSExceptionHandler(e.getMessage());
		} catch (IOException e) {
			throw new RaltarelSMSExceptionHandler(e.getMessage());
		}
	}

	@Override
	public void sendSms(String mobileNumber, String message, String contentType, NotificationEventType eventType) {

		String from = Settings.getString("QMATICSMS_from");
		String orchestraVersion = Settings.getString("orchestraVersion");
		boolean urlShort = Settings.getBoolean("QMATICSMS_urlShort");
		String raltarelSmsUrl = P.getP(QMATICSMS_ENDPOINT_URL_KEY);
		String method = "POST";
		// The caller's contentType argument is always replaced here.
		contentType = "application/json";
		String apiKey = Settings.getString("QMATICSMS_apiKey");

		RaltarelSMSParamHolder paramHolder = new RaltarelSMSParamHolder().withApiKey(apiKey).withContentType(contentType).withFrom(from).withMethod(method)
				.withMobileNumber(mobileNumber).withOrchestraVersion(orchestraVersion).withRaltarelSmsMessage(message).withRaltarelSmsUrl(raltarelSmsUrl)
				.withTrigger(eventType).withUrlShort(urlShort);

		try {
			sendRaltarelSms(paramHolder);
		} catch (RaltarelSMSExceptionHandler ex) {
			log.error("Exception while sending Raltarel SMS request {}", ex.getMessage());
		}
	}

	/**
	 * A plain fluent holder with no validation. Unset fields stay null, and a null trigger fails
	 * in sendRaltarelSms when name() is called.
	 */
	public static class RaltarelSMSParamHolder {

		/**
		 * The fields are package-private, so code in this package can also set them directly.
		 */
		String raltarelSmsMessage;
		String mobileNumber;
		String from;
		String orchestraVersion;
		NotificationEventType trigger;
		boolean urlShort;
		String raltarelSmsUrl;
		String method;
		String apiKey;
		String contentType;
	

		public String getRaltarelSmsMessage() {
			return raltarelSmsMessage;
		}

		public RaltarelSMSParamHolder withRaltarelSmsMessage(String raltarelSmsMessage) {
			this.raltarelSmsMessage = raltarelSmsMessage;
			return this;
		}

		public String getMobileNumber() {
			return mobileNumber;
		}

		public RaltarelSMSParamHolder withMobileNumber(String mobileNumber) {
			this.mobileNumber = mobileNumber;
			return this;
		}

		public String getFrom() {
			return from;
		}

		public RaltarelSMSParamHolder withFrom(String from) {
			this.from = from;
			return this;
		}

		public String getOrchestraVersion() {
			return orchestraVersion;
		}

		public RaltarelSMSParamHolder withOrchestraVersion(String orchestraVersion) {
			this.orchestraVersion = orchestraVersion;
			return this;
		}

		public NotificationEventType getTrigger() {
			return trigger;
		}

		public RaltarelSMSParamHolder withTrigger(NotificationEventType trigger) {
			this.trigger = trigger;
			return this;
		}

		public boolean isUrlShort() {
			return urlShort;
		}

		public RaltarelSMSParamHolder withUrlShort(boolean urlShort) {
			this.urlShort = urlShort;
			return this;
		}

		public String getRaltarelSmsUrl() {
			return raltarelSmsUrl;
		}

		public RaltarelSMSParamHolder withRaltarelSmsUrl(String raltarelSmsUrl) {
			this.raltarelSmsUrl = raltarelSmsUrl;
			return this;
		}

		public String getMethod() {
			return method;
		}

		public RaltarelSMSParamHolder withMethod(String method) {
			this.method = method;
			return this;
		}

		public String getApiKey() {
			return apiKey;
		}

		public RaltarelSMSParamHolder withApiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public String getContentType() {
			return contentType;
		}

		public RaltarelSMSParamHolder withContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}
	}

	/**
	 * This is a non-static inner class, so each instance is tied to an enclosing service instance.
	 */
	public class RaltarelSMSExceptionHandler extends RuntimeException {

		public RaltarelSMSExceptionHandler(String message) {
			super(message);
		}
	}
}
