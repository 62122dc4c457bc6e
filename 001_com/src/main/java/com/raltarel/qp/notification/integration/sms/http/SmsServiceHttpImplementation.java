/*
 * Sends an SMS through a configured HTTP(S) gateway. The four-argument sendSms reads the gateway
 * settings and fills the phone number and message into a body template. It packs those values into
 * an SmsHttpParamHolder and passes it to the holder-based sendSms, logging any failure instead of
 * rethrowing it. The holder-based method builds the URL from host, port and path and opens an
 * HttpURLConnection. It adds optional Basic authentication and the configured headers, and writes
 * the body only for POST. Statuses 200 to 204 count as success; any other status, and any I/O
 * error, surfaces as an HttpExceptionHandler.
 */
package com.raltarel.qp.notification.integration.sms.http;

import com.raltarel.qp.notification.integration.sms.AbstractSmsService;
import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.util.MobileNumberHelper;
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
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServiceHttpImplementation extends AbstractSmsService {

	public static final String FROM = "from";

	public static final String PROTOCOL_HTTPS = "https://";

	public static final String METHOD_POST = "POST";

	public static final String METHOD_GET = "GET";

	/**
	 * Status codes 200 through 204 are the only responses sendSms(SmsHttpParamHolder) accepts; any
	 * other code raises HttpExceptionHandler.
	 */
	public static final int HTTP_OK = 200;

	public static final int HTTP_CREATED = 201;

	public static final int HTTP_ACCEPTED = 202;

	public static final int HTTP_NOT_AUTHORITATIVE = 203;

	public static final int HTTP_NO_CONTENT = 204;
	
	/**
	 * When the encoding setting equals this value, the request writer keeps the platform default
	 * charset instead of a named one.
	 */
	private static final String STRING_EMPTY = "";

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Sends one request built only from the holder. Host, port, path, method, authentication,
	 * encoding and the header map must be non-null, because each is dereferenced below. Content
	 * type and body are needed only when the method is POST.
	 */
	@Override
	public void sendSms(SmsHttpParamHolder paramHolder) throws HttpExceptionHandler {
		
		String host = paramHolder.getHost();
		String port = paramHolder.getPort();
		String path = paramHolder.getPath();
		String method = paramHolder.getMethod();
		String user = paramHolder.getUser();
		String password = paramHolder.getPassword();
		String contentType = paramHolder.getContentType();
		String encoding = paramHolder.getEncoding();
		String authentication = paramHolder.getAuthentication();
		String httpBody = paramHolder.getHttpBody();
		Map<String, String> httpHeaders = paramHolder.getGatewayHttpHeaders();

		
		// Setup Splicer
		String body = httpBody;
		Splicer splicer = new SplicerXml();

		body = splicer.replaceAll(body);

		HttpClient client = new DefaultHttpClient();
		HttpParams clientParams = client.getParams();
		// Connect and socket timeouts of 10000 ms, which is 10 seconds, on the client object.
		HttpConnectionParams.setConnectionTimeout(clientParams, 10000);
		HttpConnectionParams.setSoTimeout(clientParams, 10000);

		// Setup url
		String url = host;
		// Host must already carry the scheme, because new URL rejects a URL without one. The port
		// is appended after a colon and the path is appended verbatim, so port "8080" and path
		// "/send" give host + ":8080/send"; empty values add nothing.
		if (port.length() > 0) {
			url += ":" + port;
		}
		if (path.length() > 0) {
			url += path;
		}

		log.info("Sending SMS message URL: [ " + url + " ]");
		log.info("Request body: [" + httpBody + "]");

		// Setup request
		URL urlObj;
		HttpURLConnection conn;

		try {
			urlObj = new URL(url);
			conn = (HttpURLConnection)urlObj.openConnection();
			if(host.toLowerCase().contains(PROTOCOL_HTTPS)){
				conn = (HttpsURLConnection)urlObj.openConnection();
			}
			// Timeouts of 10 seconds for connecting and for each read of the response.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Only the exact, case-sensitive value "BASIC" adds the header. Its value is "Basic "
			// plus Base64 of "user:password" in the platform charset, so user "a" with password
			// "b" gives "a:b", which encodes to "Basic YTpi".
			if(authentication.equals( "BASIC" )){
				String userPassword = user + ":" + password;
				byte[] authByte = Base64.encodeBase64(userPassword.getBytes());
				String auth = new String(authByte);
				conn.setRequestProperty("Authorization", "Basic " + auth);
				
				//Setting up request header from configuration 
				for (Map.Entry<String, String> entry: httpHeaders.entrySet() ) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			
			// Any method value other than exactly "POST", including "post" or "PUT", is sent as
			// GET.
			if(method.equals( METHOD_POST )){
				conn.setRequestMethod(METHOD_POST);

			} else {
				conn.setRequestMethod(METHOD_GET);
			}
			
			//Setting up request header from configuration 
			for (Map.Entry<String, String> entry: httpHeaders.entrySet() ) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			
			// Method and headers must be set before getOutputStream, because that call opens the
			// connection and later header changes are rejected.
			// Only a POST carries the body: asking for output would turn a GET into a POST.
			if (method.equals(METHOD_POST)) {
				conn.setDoOutput(true);
				// Set after the configured headers, so this content type wins over a configured
				// Content-Type entry.
				conn.setRequestProperty("Content-Type", contentType);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr));
				// A non-empty encoding must name a charset the JVM knows; an unknown name raises
				// UnsupportedEncodingException, which the catch below converts.
				if(!encoding.equalsIgnoreCase(STRING_EMPTY)){
					writer = new BufferedWriter(new OutputStreamWriter(wr,encoding));
				}
				writer.write(httpBody);

				// Closing the buffered writer flushes the body into the connection stream before
				// the response is requested.
				writer.close();
				wr.close();
			}

			// For a GET, this call is where the request is actually sent. responseText is the
			// status line's reason phrase and may be null.
			int status = conn.getResponseCode();
			String responseText = conn.getResponseMessage();

			// For example, 206 or 400 fails here and becomes an exception whose message is the
			// reason phrase. This exception is unchecked and not an IOException, so it passes the
			// catches below unchanged.
			if (status != HTTP_OK && status != HTTP_CREATED
					&& status != HTTP_ACCEPTED && status != HTTP_NOT_AUTHORITATIVE
					&& status != HTTP_NO_CONTENT) {
				log.error("Http call to send SMS unsuccessful");
				log.error("Response Http:"+ responseText);
				throw new HttpExceptionHandler(responseText);
			} else {
				log.debug("Http call to send SMS successful");
				log.debug("Response Http:"+ responseText);
				conn.disconnect();
			}

		} catch (MalformedURLException e) {
			throw new HttpExceptionHandler(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new HttpExceptionHandler(e.getMessage());
		} catch (ProtocolException e) {
			throw new HttpExceptionHandler(e.getMessage());
		}catch (IOException e) {
			throw new HttpExceptionHandler(e.getMessage());
		}

		log.debug("Request body: [" + httpBody + "]");
		log.debug("Header details :");
	}
	
	/**
	 * Entry point driven by configuration: every gateway value comes from the HTTP_* settings. An
	 * HttpExceptionHandler from the send is logged, not rethrown, so the caller gets no signal of
	 * failure.
	 */
	@Override
	public void sendSms(String mobileNumber, String message, String contentTypeArg, NotificationEventType ev) {

		String host = Settings.getString("HTTP_host");
		String path = Settings.getString("HTTP_path");
		String port = Settings.getString("HTTP_port");
		String method = Settings.getString("HTTP_method");
		String user = Settings.getString("HTTP_user");
		String password = Settings.getString("HTTP_pw");
		String contentType = Settings.getString("HTTP_contentType");
		String encoding = Settings.getString("HTTP_encoding");
		String authentication = Settings.getString("HTTP_auth");
		String httpBody = Settings.getString("HTTP_body");
		Map<String, String> gatewayHttpHeaders = Settings.getGatewayHttpHeaders();
		
		// String.replace substitutes every literal occurrence, with no regex. Each line feed in
		// the message becomes the two characters backslash and n, so "a\nb" is inserted as a,
		// backslash, n, b; carriage returns are left as they are.
		httpBody = httpBody.replace("{{phoneNumber}}", MobileNumberHelper.applyPlusPrefixConfiguration(mobileNumber));
		httpBody = httpBody.replace("{{MSG_TXT}}", message.replace("\n", "\\n"));

		SmsHttpParamHolder paramHolder = new SmsHttpParamHolder()
				.withHost(host).withPort(port).withPath(path).withMethod(method).withUser(user)
				.withPassword(password).withContentType(contentType)
				.withEncoding(encoding).withAuthentication(authentication).withHttpBody(httpBody)
				.withGatewayHttpHeaders(gatewayHttpHeaders);

		try {
			sendSms(paramHolder);
		} catch (HttpExceptionHandler ex) {
			log.error("Exception while sending Http request :" + ex.getMessage());
		}
	}
	
	/**
	 * Mutable holder with fluent setters: each with* sets one field and returns this so calls
	 * chain. Fields left unset stay null.
	 */
	public static class SmsHttpParamHolder {
		String host;
		String port;
		String path;
		String method;
		String user;
		String password;
		String contentType;
		String encoding;
		String authentication;
		String httpBody;
		Map<String, String> gatewayHttpHeaders;
		String from;
		
		public String getHost() {
			return host;
		}
		public SmsHttpParamHolder withHost(String host) {
			this.host = host;
			return this;
		}
		public String getPort() {
			return port;
		}
		public SmsHttpParamHolder withPort(String port) {
			this.port = port;
			return this;
		}
		public String getPath() {
			return path;
		}
		public SmsHttpParamHolder withPath(String path) {
			this.path = path;
			return this;
		}
		public String getMethod() {
			return method;
		}
		public SmsHttpParamHolder withMethod(String method) {
			this.method = method;
			return this;
		}
		public String getUser() {
			return user;
		}
		public SmsHttpParamHolder withUser(String user) {
			this.user = user;
			return this;
		}
		public String getPassword() {
			return password;
		}
		public SmsHttpParamHolder withPassword(String password) {
			this.password = password;
			return this;
		}
		public String getContentType() {
			return contentType;
		}
		public SmsHttpParamHolder withContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}
		public String getEncoding() {
			return encoding;
		}
		public SmsHttpParamHolder withEncoding(String encoding) {
			this.encoding = encoding;
			return this;
		}
		public String getAuthentication() {
			return authentication;
		}
		public SmsHttpParamHolder withAuthentication(String authentication) {
			this.authentication = authentication;
			return this;
		}
		public String getHttpBody() {
			return httpBody;
		}
		public SmsHttpParamHolder withHttpBody(String httpBody) {
			this.httpBody = httpBody;
			return this;
		}
		public Map<String, String> getGatewayHttpHeaders() {
			return gatewayHttpHeaders;
		}
		public SmsHttpParamHolder withGatewayHttpHeaders(
				Map<String, String> gatewayHttpHeaders) {
			this.gatewayHttpHeaders = gatewayHttpHeaders;
			return this;
		}
		public String getFrom() {
			return from;
		}
		public SmsHttpParamHolder withFrom(String from) {
			this.from = from;
			return this;
		}
	}
	
	/**
	 * Custom Exception Handler
	 *
	 */
	public class HttpExceptionHandler extends RuntimeException {

		/**
		 * Unchecked, so callers need not declare it. As an inner class, each instance belongs to
		 * an enclosing SmsServiceHttpImplementation.
		 */
		public HttpExceptionHandler(String message) {
			super(message);
		}
	}
}
