/*
 * Sends an SMS by HTTP(S) to an endpoint built from TWILIO_* settings. sendSms copies those
 * settings and the recipient into a TwilioParamHolder and hands it to sendTwilioSms. That method
 * builds an ordered form query, passes a template and an XML source holding the number and query
 * to SplicerXml, and uses the result as the request body. It then assembles the URL from its
 * parts, opens the connection with timeouts and optional Basic auth, writes the body and treats
 * statuses 200 to 204 as success. Failures become TwilioExceptionHandler, which sendSms logs and
 * swallows.
 */
package com.raltarel.qp.notification.integration.sms.twilio;

import com.raltarel.qp.notification.integration.sms.AbstractSmsService;
import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.sms.util.SplicerXml;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServiceTwilioImplementation extends AbstractSmsService {

	/**
	 * Form parameter names, used as keys of the query built in sendTwilioSms.
	 */
	public static final String FROM = "From";

	public static final String METHOD_POST = "POST";

	public static final String METHOD_GET = "GET";

	public static final String PROTOCOL_HTTPS = "https";

	/**
	 * The only status codes sendTwilioSms accepts as success; anything else, such as 400, throws.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_ACCEPTED = 202;
	public static final int HTTP_NOT_AUTHORITATIVE = 203;
	public static final int HTTP_NO_CONTENT = 204;

	/**
	 * Also serves as the "no encoding configured" value that is tested before choosing the writer
	 * charset.
	 */
	private static final String STRING_EMPTY = "";

	public static final String BODY = "Body";

	public static final String TO = "To";

	/**
	 * Placeholder written into the To value. It is left unencoded so that its braces reach the
	 * splicer unchanged.
	 */
	public static final String PHONE_NUMBER = "{{phoneNumber}}";

	public static final String MSG_TXT = "{{MSG_TXT}}";

	/**
	 * Matched case-sensitively against the TWILIO_auth value; only this exact text adds the
	 * Authorization header.
	 */
	public static final String BASIC = "BASIC";

	public static final String CONTENT_TYPE = "Content-Type";

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void sendTwilioSms(TwilioParamHolder paramHolder) throws TwilioExceptionHandler, UnsupportedOperationException {
		String message = paramHolder.getTwilioMessage();
		String protocol = paramHolder.getProtocol();
		String host = paramHolder.getHost();
		String port = paramHolder.getPort();
		String path = paramHolder.getPath();
		String token = paramHolder.getToken();
		String method = paramHolder.getMethod();
		String account = paramHolder.getAccount();
		String contentType = paramHolder.getContentType();
		// encoding comes from the TWILIO_encoding setting passed in the holder. When it is unset,
		// the body is written in the platform default charset.
		String encoding = paramHolder.getEncoding() != null ? paramHolder.getEncoding() : STRING_EMPTY;
		String authentication = paramHolder.getAuthentication();
		String mobileNumber = paramHolder.getMobileNumber();
		String from = paramHolder.getFrom();
		String resource = paramHolder.getResource();
		// LinkedHashMap keeps insertion order, so the query always lists To, Body, From in that
		// order.
		Map<String, String> paramsMap = new LinkedHashMap<String, String>();

		paramsMap.put(TO, PHONE_NUMBER);
		paramsMap.put(BODY, message);
		paramsMap.put(FROM, from);

		String value;
		String name;
		StringBuilder paramQuery = new StringBuilder(STRING_EMPTY);

		for (Map.Entry<String, String> param : paramsMap.entrySet()) {
			name = param.getKey();
			value = param.getValue();

			String queryPart = STRING_EMPTY;

			// A '&' is added only before the second and later pairs, so the query never starts
			// with one.
			if (paramQuery.length() > 0) {
				queryPart = "&";
			}

			// Only the To value skips encoding; Body and From go through urlEncode, so "Hi there"
			// becomes "Hi+there".
			queryPart += name + "=" + (TO.equals(name) ? value : urlEncode(value));
			paramQuery.append(queryPart);
		}
		// With message "Hi" and from "Q1", this is "To={{phoneNumber}}&Body=Hi&From=Q1". Values
		// other than the To placeholder are URL-encoded as UTF-8 before joining.
		final String twilioQueryMessage = paramQuery.toString();

		// The whole body is the MSG_TXT template; its content comes entirely from the splicer.
		String body = MSG_TXT;
		String url = protocol + "://";

		// Strip '+' from the mobile number
		mobileNumber = mobileNumber.replace("+", "");

		// Substitute the placeholders in body with the values from the XML source
		String xmlSource = "<phoneNumber>" + mobileNumber + "</phoneNumber>" +
						   "<MSG_TXT>" + twilioQueryMessage + "</MSG_TXT>";
		Splicer splicer = new SplicerXml();
		splicer.setSourceText(xmlSource);
		body = splicer.replaceAll(body);


		if (host.length() > 0) {
			url += host;
		}

		if (Integer.parseInt(port) != 0 && !protocol.equals(PROTOCOL_HTTPS)) {
			url += ":" + port;
		}

		if (path.length() > 0) {
			url += path;
		}

		// The account is always followed by '/', so path must supply any separator that goes
		// before it.
		if (account != null && account.length() > 0) {
			url += account + "/";
		}

		if (resource != null && resource.length() > 0) {
			url += resource;
		}

		logDebug("Sending SMS message Twilio URL : [ " + url + " ]");
		logDebug("Request body Twilio: [" + twilioQueryMessage + "]");

		try {
			URL urlObj = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			// For https the connection is opened again and cast to HttpsURLConnection; the cast
			// fails at runtime if the URL handler returns another type.
			if (protocol.equals(PROTOCOL_HTTPS)) {
				conn = (HttpsURLConnection) urlObj.openConnection();

			}

			// Ten-second connect and read limits; a timeout surfaces as an IOException and is
			// rewrapped below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			// The header holds "account:token" in Base64, taken from the platform-default bytes.
			// Account "A" and token "t" give "A:t", which becomes "QTp0".
			if (authentication.equals(BASIC)) {
				String userPassword = account + ":" + token;
				byte[] authByte = Base64.encodeBase64(userPassword.getBytes());
				String auth = new String(authByte);
				conn.setRequestProperty("Authorization", "Basic " + auth);

			}

			// Any method value other than exactly "POST" falls back to GET.
			if (method.equals(METHOD_POST)) {
				conn.setRequestMethod(METHOD_POST);

			} else {
				conn.setRequestMethod(METHOD_GET);
			}

			conn.setDoOutput(true);

			conn.setRequestProperty(CONTENT_TYPE, contentType);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr));

			// When the encoding is set, the default-charset writer is replaced. An unknown charset
			// name throws UnsupportedEncodingException.
			if (!encoding.equalsIgnoreCase(STRING_EMPTY)) {
				writer = new BufferedWriter(new OutputStreamWriter(wr, encoding));

			}

			writer.write(body);
			// Closing the writer flushes the buffered body, which must be fully written before the
			// response code is read.
			writer.close();
			wr.close();
			int status = conn.getResponseCode();
			String responseText;

			// This is the HTTP reason phrase, not the response body, so failures report only that
			// phrase.
			responseText = conn.getResponseMessage();

			// The exception thrown here is unchecked and not an IOException, so it skips the catch
			// blocks below and also skips disconnect.
			if (status != HTTP_OK && status != HTTP_CREATED && status != HTTP_ACCEPTED && status != HTTP_NOT_AUTHORITATIVE && status != HTTP_NO_CONTENT) {
				log.error("Twilio Http call to send SMS unsuccessful");
				log.error("Response Twilio:" + responseText);
				throw new TwilioExceptionHandler(responseText);

			} else {
				logDebug("Twilio Http call to send SMS successful");
				logDebug("Response Twilio:" + responseText);
			}

			conn.disconnect();
		} catch (MalformedURLException e) {
			// Each checked failure is rewrapped with only its message; the original exception is
			// not kept as the cause.
			throw new TwilioExceptionHandler(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new TwilioExceptionHandler(e.getMessage());
		} catch (ProtocolException e) {
			throw new TwilioExceptionHandler(e.getMessage());
		} catch (IOException e) {
			throw new TwilioExceptionHandler(e.getMessage());
		}

		// Reached only after a successful status, since every failure path throws above.
		logDebug("Request body: [" + twilioQueryMessage + "]");
		logDebug("Header details :");
	}

	@Override
	public void sendSms(String mobileNumber, String message, String contentTypeArg, NotificationEventType eventType) {

		// Get configurability from settings
		String protocol = Settings.getString("TWILIO_protocol");
		String host = Settings.getString("TWILIO_host");
		String port = Settings.getString("TWILIO_port");
		String path = Settings.getString("TWILIO_path");
		String account = Settings.getString("TWILIO_account");
		String token = Settings.getString("TWILIO_token");
		String method = Settings.getString("TWILIO_method");
		String contentType = Settings.getString("TWILIO_contentType");
		String encoding = Settings.getString("TWILIO_encoding");
		String authentication = Settings.getString("TWILIO_auth");
		String from = Settings.getString("TWILIO_from");
		String resource = Settings.getString("TWILIO_resource");

		TwilioParamHolder paramHolder = new TwilioParamHolder()
				.withHost(host)
				.withProtocol(protocol)
				.withPort(port)
				.withPath(path)
				.withToken(token)
				.withMethod(method)
				.withAccount(account)
				.withContentType(contentType)
				.withEncoding(encoding)
				.withAuthentication(authentication)
				.withFrom(from)
				.withMobileNumber(mobileNumber)
				.withResource(resource)
				.withTwilioMessage(message);

		// Only TwilioExceptionHandler is caught; a NumberFormatException from the port or a
		// NullPointerException from a missing setting still reaches the caller.
		try {
			sendTwilioSms(paramHolder);
		} catch (TwilioExceptionHandler ex) {
			log.error("Exception while sending Twilio request :" + ex.getMessage());
		}

	}


	/**
	 * Form-encodes the value as UTF-8, so "Q1" is unchanged and spaces become '+'.
	 */
	private String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new TwilioExceptionHandler(e.getMessage());
		}
	}

	/**
	 * The message string is built by the caller before this check, so the guard only skips the
	 * debug call itself.
	 */
	private void logDebug(String logMessage) {
		if (log.isDebugEnabled()) {
			log.debug(logMessage);
		}
	}

	/**
	 * Mutable holder filled by chained with-methods, each of which returns this. Nothing is
	 * validated, and any field never set stays null. Being static, it can be created without a
	 * service instance.
	 */
	public static class TwilioParamHolder {
		String twilioMessage;
		String protocol;
		String host;
		String port;
		String path;
		String token;
		String method;
		String account;
		String contentType;
		String encoding;
		String authentication;
		String mobileNumber;
		String from;
		String resource;

		public String getResource() {
			return resource;
		}

		public TwilioParamHolder withResource(String resource) {
			this.resource = resource;
			return this;
		}

		public String getTwilioMessage() {
			return twilioMessage;
		}

		public TwilioParamHolder withTwilioMessage(String twilioMessage) {
			this.twilioMessage = twilioMessage;
			return this;
		}

		public String getProtocol() {
			return protocol;
		}

		public TwilioParamHolder withProtocol(String protocol) {
			this.protocol = protocol;
			return this;
		}

		public String getHost() {
			return host;
		}

		public TwilioParamHolder withHost(String host) {
			this.host = host;
			return this;
		}

		public String getPort() {
			return port;
		}

		public TwilioParamHolder withPort(String port) {
			this.port = port;
			return this;
		}

		public String getPath() {
			return path;
		}

		public TwilioParamHolder withPath(String path) {
			this.path = path;
			return this;
		}

		public String getToken() {
			return token;
		}

		public TwilioParamHolder withToken(String token) {
			this.token = token;
			return this;
		}

		public String getMethod() {
			return method;
		}

		public TwilioParamHolder withMethod(String method) {
			this.method = method;
			return this;
		}

		public String getAccount() {
			return account;
		}

		public TwilioParamHolder withAccount(String account) {
			this.account = account;
			return this;
		}

		public String getContentType() {
			return contentType;
		}

		public TwilioParamHolder withContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		public String getEncoding() {
			return encoding;
		}

		public TwilioParamHolder withEncoding(String encoding) {
			this.encoding = encoding;
			return this;
		}

		public String getAuthentication() {
			return authentication;
		}

		public TwilioParamHolder withAuthentication(String authentication) {
			this.authentication = authentication;
			return this;
		}

		public String getMobileNumber() {
			return mobileNumber;
		}

		public TwilioParamHolder withMobileNumber(String mobileNumber) {
			this.mobileNumber = mobileNumber;
			return this;
		}

		public String getFrom() {
			return from;
		}

		public TwilioParamHolder withFrom(String from) {
			this.from = from;
			return this;
		}
	}

	/**
	 * Unchecked, so it can leave urlEncode and sendTwilioSms without being declared. As a
	 * non-static inner class, each instance keeps a reference to the service object that created
	 * it.
	 */
	public class TwilioExceptionHandler extends RuntimeException {
		public TwilioExceptionHandler(String s) {
			super(s);
		}
	}

}
