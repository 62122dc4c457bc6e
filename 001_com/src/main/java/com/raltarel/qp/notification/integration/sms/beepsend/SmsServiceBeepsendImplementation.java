/*
 * Sends one SMS through an HTTP API. sendSms reads the twelve BEEPSEND_ settings, packs them with
 * the number and text into a BeepsendParamHolder, and calls sendBeepSendSms; it logs and drops any
 * BeepsendExceptionHandler raised. sendBeepSendSms serializes a JSON request, has SplicerXml build
 * the body from a template and an XML source, assembles the URL from the holder's parts, and
 * writes the body with 10-second connect and read timeouts. Statuses 200 to 204 count as success.
 * Any other status, or an I/O, URL, encoding or protocol error, ends in BeepsendExceptionHandler.
 */
package com.raltarel.qp.notification.integration.sms.beepsend;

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
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class SmsServiceBeepsendImplementation extends AbstractSmsService {

    public static final String FROM = "from";

    /**
     * The request uses POST only when the configured method equals this value exactly, case
     * included; "post" or any other string gives GET.
     */
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    public static final String PROTOCOL_HTTPS = "https";


    // HttpUrlConnection response codes
    public static final int HTTP_OK = 200;
    /**
     * Together with HTTP_OK, these are the only statuses treated as success; every other status
     * throws.
     */
    public static final int HTTP_CREATED = 201;
    public static final int HTTP_ACCEPTED = 202;
    public static final int HTTP_NOT_AUTHORITATIVE = 203;
    public static final int HTTP_NO_CONTENT = 204;

    /**
     * Marks an unconfigured encoding. A null holder encoding is turned into this value, which
     * makes the body writer keep UTF-8.
     */
    private static final String STRING_EMPTY = "";

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Preconditions: protocol, host, port, path, token, method, authentication and mobileNumber
     * must be non-null, since each is dereferenced or parsed without a check. Port must also be a
     * decimal integer string for Integer.parseInt. A JSON serialization failure only logs and
     * returns, so in that case the caller sees no exception.
     */
    @Override
    public void sendBeepSendSms(BeepsendParamHolder paramHolder) throws
            BeepsendExceptionHandler {

         String message = paramHolder.getBeepsendMessage();
         String protocol = paramHolder.getProtocol();
         String host = paramHolder.getHost();
         String port = paramHolder.getPort();
         String path =  paramHolder.getPath() ;
         String token = paramHolder.getToken();
         String method = paramHolder.getMethod();
         String user = paramHolder.getUser() ;
         String password = paramHolder.getPassword();
         String contentType = paramHolder.getContentType();
         // The holder's encoding is used when set. When it is empty, the body writer below
         // uses UTF-8.
         String encoding = paramHolder.getEncoding() == null ? STRING_EMPTY : paramHolder.getEncoding();
         String authentication = paramHolder.getAuthentication();
         String mobileNumber = paramHolder.getMobileNumber();


        String from = paramHolder.getFrom();

        // Build json
        Map jsonMap = new LinkedHashMap();
        // the receiver, filled in from the phoneNumber placeholder
        jsonMap.put("to", "{{phoneNumber}}");
        // the message text
        jsonMap.put("message", message);
        // an alphanumeric or MSISDN compatible sender string.
        jsonMap.put("from", from);
        // the character set used for the API request message
        jsonMap.put("encoding", "UTF-8");
        // this flag is to control if and how the receiver MSISDN should be formatted.
        jsonMap.put("receiver_dir", 0);

        // Jackson writes the keys in the LinkedHashMap's insertion order: to, message, from,
        // encoding, receiver_dir. The JSON's encoding entry stays UTF-8 whatever encoding the body
        // writer uses later.
        String beepsendJsonMessage = "";
        try {
             beepsendJsonMessage = new ObjectMapper().writeValueAsString(jsonMap);
        } catch (IOException e) {
            log.error("Couldn't send the SMS. Error occured while generating the message");
            return;
        }

        // Template whose only placeholder names the MSG_TXT element of the XML source built below.
        String body = "{{MSG_TXT}}";
        String url = protocol + "://";


        // Every plus sign is removed, so "+123" becomes "123"; a null number throws
        // NullPointerException here.
        mobileNumber = mobileNumber.replace("+", "");

        // Element names match the placeholder names used in the body template and in the JSON's to
        // field.
        String xmlSource =  "<phoneNumber>" + mobileNumber + "</phoneNumber><MSG_TXT>" + beepsendJsonMessage + "</MSG_TXT>";

        Splicer splicer = new SplicerXml();
        splicer.setSourceText(xmlSource);

        // 1. Build body message
        body = splicer.replaceAll(body);

        // 2. Build URL
        if (host.length() > 0) {
            url = url + host;
        }

        // A port is added only when it is nonzero and the protocol is not https. With http and
        // port 8080, ":8080" is appended; with port 0 or with https nothing is appended, and the
        // scheme's default port applies.
        if (Integer.parseInt(port) != 0 && !protocol.equals("https")) {
            url = url + ":" + port;
        }

        // Path and token are appended directly with no separator: path "/v2/sms/" and token "abc"
        // give "/v2/sms/abc". Any slash must already be in the settings.
        if (path.length() > 0) {
            url = url + path;
        }

        if (token.length() > 0) {
            url = url + token;
        }

        // 3. Connect to Beepsend service

        logDebug("Sending SMS message Beepsend URL : [ " + url + " ]");
        // Logs the JSON as serialized, before splicing, so it still shows the phone number
        // placeholder rather than the number.
        logDebug("Request body Beepsend: [" + beepsendJsonMessage + "]");

        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

            // For https, the URL is opened a second time and cast to HttpsURLConnection, replacing
            // the first connection object; the timeouts and headers below are set on this second
            // one.
            if (protocol.equals("https") ) {
                conn = (HttpsURLConnection) urlObj.openConnection();
            }

            // Set connection timeout and read timeout
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Only the exact, case-sensitive value BASIC adds an Authorization header. The
            // user:password text is turned into bytes with the platform default charset and then
            // Base64-encoded. Any other value sends no credentials header.
            if (authentication.equals("BASIC")) {
                // Use Basic authentication
                String userPassword = user + ":" + password;
                String auth = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
                conn.setRequestProperty("Authorization", "Basic " + auth);
            }

            if (method.equals(this.METHOD_POST) ) {
                conn.setRequestMethod("POST");
            } else {
                conn.setRequestMethod("GET");
            }

            // Must be set before getOutputStream, which otherwise throws; the body is written
            // whichever method was chosen.
            conn.setDoOutput(true);

            // Content-Type comes from the holder, not from the contentTypeArg argument of sendSms.
            conn.setRequestProperty("Content-Type", contentType);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            // The writer starts with UTF-8 and is replaced when a non-empty encoding is
            // configured. An unknown charset name throws UnsupportedEncodingException, which is
            // mapped to BeepsendExceptionHandler below.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            if (!encoding.equalsIgnoreCase(STRING_EMPTY)) {
                writer = new BufferedWriter(new OutputStreamWriter(wr, encoding));
            }
            writer.write(body);
            // Closing the writer flushes the body into the stream; this must happen before
            // getResponseCode, which completes the request.
            writer.close();
            wr.close();

            // getResponseCode sends the request if needed and reads the status. The response
            // message is the reason text from the status line, not the response body.
            int status = conn.getResponseCode();
            String responseText = conn.getResponseMessage();

            if (status == this.HTTP_OK || status == this.HTTP_CREATED || status == this.HTTP_ACCEPTED || status == this.HTTP_NOT_AUTHORITATIVE || status == this.HTTP_NO_CONTENT) {
                logDebug("Beepsend Http call to send SMS successful");
                logDebug("Response Beepsend:" + responseText);
                // The connection is disconnected only on this success path.
                conn.disconnect();
            } else {
                log.error("Beepsend Http call to send SMS unsuccessful");
                log.error("Response Beepsend:" + responseText);

                // BeepsendExceptionHandler is unchecked and not an IOException, so the clauses
                // below do not catch it; it reaches the caller with the reason text as its
                // message.
                throw new BeepsendExceptionHandler(responseText);
            }
        } catch (MalformedURLException e) {
            // Each checked failure is rethrown as BeepsendExceptionHandler carrying only the
            // original message; the cause is not attached.
            throw new  BeepsendExceptionHandler(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new  BeepsendExceptionHandler(e.getMessage());
        } catch (ProtocolException e) {
            throw new  BeepsendExceptionHandler(e.getMessage());
        } catch (IOException e) {
            throw new  BeepsendExceptionHandler(e.getMessage());
        }
        // Reached only after a successful status, since every failure above throws.
        logDebug("Request body: [" + beepsendJsonMessage + "]");
        logDebug("Header details :");
    }


    /**
     * Reads the settings anew on each call, so changed values apply to the next SMS. A
     * BeepsendExceptionHandler is logged and swallowed, so callers get no signal of that failure.
     * Exceptions of other types, such as one from a port that cannot be parsed, still propagate.
     */
    @Override
    public void sendSms(String mobileNumber, String message, String contentTypeArg, NotificationEventType eventType) {

        String protocol = Settings.getString                 ("BEEPSEND_protocol");
        String host = Settings.getString                     ("BEEPSEND_host" );
        String port = Settings.getString                     ("BEEPSEND_port");
        String path =  Settings.getString                    ("BEEPSEND_path") ;
        String token = Settings.getString                    ("BEEPSEND_token");
        String method = Settings.getString                   ("BEEPSEND_method");
        String user = Settings.getString                     ("BEEPSEND_user") ;
        String password = Settings.getString                 ("BEEPSEND_pw");
        String contentType = Settings.getString              ("BEEPSEND_contentType");
        String encoding =  Settings.getString                ("BEEPSEND_encoding");
        String authentication = Settings.getString           ("BEEPSEND_auth");
        String from = Settings.getString                     ("BEEPSEND_from");

        // All fourteen holder fields are set in this chain, and each with* call returns the same
        // holder.
        BeepsendParamHolder paramHolder = new BeepsendParamHolder()
                .withHost(host)
                .withProtocol(protocol)
                .withPort(port)
                .withPath(path)
                .withToken(token)
                .withMethod(method)
                .withUser(user)
                .withPassword(password)
                .withContentType(contentType)
                .withEncoding(encoding)
                .withAuthentication(authentication)
                .withFrom(from)
                .withMobileNumber(mobileNumber)
                .withBeepsendMessage(message);

        try {
           sendBeepSendSms(paramHolder);
        } catch (BeepsendExceptionHandler ex) {
            log.error("Exception while sending Beepsend request :" + ex.getMessage());
            return;
        }
    }

    /**
     * Checks the level first so that, with debug logging off, the debug call is skipped; the
     * caller still builds the message string.
     */
    private void logDebug(String logMessage){
        if(log.isDebugEnabled()){
            log.debug(logMessage);
        }
    }

    /**
     * Fluent parameter bag: each with* sets one field and returns this holder, and each getter
     * returns the stored value unchanged. Fields are package-private and start as null, and
     * nothing here validates them.
     */
    public static class BeepsendParamHolder {

        String beepsendMessage;
        String protocol ;
        String host;
        String port;
        String path;
        String token;
        String method;
        String user;
        String password;
        String contentType ;
        String encoding;
        String authentication;
        String mobileNumber;
        String from;

        public String getBeepsendMessage() {
            return beepsendMessage;
        }

        public BeepsendParamHolder withBeepsendMessage(String beepsendMessage) {
            this.beepsendMessage = beepsendMessage;
            return this;
        }

        public String getProtocol() {
            return protocol;
        }

        public BeepsendParamHolder withProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public String getHost() {
            return host;
        }

        public BeepsendParamHolder withHost(String host) {
            this.host = host;
            return this;
        }

        public String getPort() {
            return port;
        }

        public BeepsendParamHolder withPort(String port) {
            this.port = port;
            return this;
        }

        public String getPath() {
            return path;
        }

        public BeepsendParamHolder withPath(String path) {
            this.path = path;
            return this;
        }

        public String getToken() {
            return token;
        }

        public BeepsendParamHolder withToken(String token) {
            this.token = token;
            return this;
        }

        public String getMethod() {
            return method;
        }

        public BeepsendParamHolder withMethod(String method) {
            this.method = method;
            return this;
        }

        public String getUser() {
            return user;
        }

        public BeepsendParamHolder withUser(String user) {
            this.user = user;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public BeepsendParamHolder withPassword(String password) {
            this.password = password;
            return this;
        }

        public String getContentType() {
            return contentType;
        }

        public BeepsendParamHolder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public String getEncoding() {
            return encoding;
        }

        public BeepsendParamHolder withEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public String getAuthentication() {
            return authentication;
        }

        public BeepsendParamHolder withAuthentication(String authentication) {
            this.authentication = authentication;
            return this;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public BeepsendParamHolder withMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
            return this;
        }

        public String getFrom() {
            return from;
        }

        public BeepsendParamHolder withFrom(String from) {
            this.from = from;
            return this;
        }
    }

    /**
     * Unchecked exception carrying only a message. As a non-static inner class, each instance is
     * tied to an enclosing service object, so it can only be created through one.
     */
    public class BeepsendExceptionHandler extends RuntimeException{

        public BeepsendExceptionHandler(String s) {
            super(s);
        }
    }
}
