/*
 * Sends an SMS by emailing an SMTP gateway. sendSms builds the mail from the configured gateway
 * settings, filling {{phoneNumber}} and {{MSG_TXT}} in the body template. It packs everything into
 * an SmsSmtpParamHolder and hands it to sendSmtpSms, logging rather than rethrowing any
 * SmtpExceptionHandler. sendSmtpSms writes the SMTP settings into the JVM system properties,
 * passes the body, subject, sender and recipients through a SplicerXml given the mobile number,
 * then builds a MimeMessage and sends it over an explicitly connected smtp Transport. A body
 * holding a bookingRef image tag goes out as a related multipart with the referenced file as an
 * inline image; any other body goes as a single part.
 */
package com.raltarel.qp.notification.integration.sms.smtp;

import com.raltarel.qp.notification.integration.sms.AbstractSmsService;
import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.util.MobileNumberHelper;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.sms.util.SplicerXml;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServiceSmtpImplementation extends AbstractSmsService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Reads every setting from the holder. host, port, ttls and authString must be non-null,
     * because Properties, being a Hashtable, rejects null values. user and password must also be
     * non-null when auth is on. Address, content, provider, connect and send errors leave as
     * SmtpExceptionHandler, but a port that is not a number ends in NumberFormatException instead.
     */
    @Override
    public void sendSmtpSms(SmsSmtpParamHolder paramHolder) throws SmtpExceptionHandler {
        String host = paramHolder.getHost();
        String port = paramHolder.getPort();
        String user = paramHolder.getUser();
        String password = paramHolder.getPassword();
        String ttls = paramHolder.getTtls();
        String authString = paramHolder.getAuthString();
        String from = paramHolder.getFrom();
        String[] to = paramHolder.getTo();
        String subject = paramHolder.getSubject();
        String body = paramHolder.getBody();
        String charset = paramHolder.getCharset();
        String contentType = paramHolder.getContentType();
        String mobileNumber = paramHolder.getMobileNumber();

        // The settings go into the process-wide system properties, so other code in the same JVM
        // sees them and can overwrite them between calls.
        Properties props = System.getProperties();
        props.put("mail.smtp.starttls.enable", ttls);
        props.put("mail.smtp.auth", authString);
        props.put("mail.smtp.host", host);

        // parseBoolean gives true only for "true" in any letter case, so a missing or other value
        // means no login; the same flag later chooses between connecting with and without
        // credentials.
        Boolean auth = Boolean.parseBoolean(authString);

        if (auth) {
            props.put("mail.smtp.user", user);
            props.put("mail.smtp.password", password);
        }

        props.put("mail.smtp.port", port);

        // The splicer gets an XML source holding just the mobile number and is then applied to
        // each text field in turn, to from only when it is present.
        Splicer splicer = new SplicerXml();
        String xmlSource = "<phoneNumber>" + mobileNumber + "</phoneNumber>";
        splicer.setSourceText(xmlSource);
        body = splicer.replaceAll(body);
        subject = splicer.replaceAll(subject);
        if (from != null) {
            from = splicer.replaceAll(from);
        }
        // Results are written back into the holder's own array, so the caller's array afterwards
        // holds the spliced recipients.
        for (int i = 0; i < to.length; i++) {
            to[i] = splicer.replaceAll(to[i]);
        }

        Session session = Session.getDefaultInstance(props, null);
        MimeMessage mailMessage = new MimeMessage(session);
        // Set from
        try {
            mailMessage.setFrom(new InternetAddress(from));
        } catch (AddressException e) {
            log.error("Failed to create From address", e);
            throw new SmtpExceptionHandler(e.getMessage());
        } catch (MessagingException e) {
            log.error("Failed to set From property of SMTP message", e);
            throw new SmtpExceptionHandler(e.getMessage());
        }
        // Create to addresses
        InternetAddress[] toAddress = new InternetAddress[to.length];
        // The first address that cannot be parsed stops the whole send, so the message goes to
        // none of the recipients.
        for (int i = 0; i < to.length; i++) {
            try {
                toAddress[i] = new InternetAddress(to[i]);
            } catch (AddressException e) {
                log.error("Failed to create To address: [" + to[i] + "]", e);
                throw new SmtpExceptionHandler(e.getMessage());
            }
        }
        // Set recipients
        for (int i = 0; i < toAddress.length; i++) {
            InternetAddress toA = null;
            try {
                toA = toAddress[i];
                mailMessage.addRecipient(Message.RecipientType.TO,
                        toAddress[i]);
            } catch (MessagingException e) {
                log.error("Adding recipient failed", e);
                log.debug("Recipient details: [" + toA.getAddress() + "]", e);
                throw new SmtpExceptionHandler(e.getMessage());
            }
        }
        // Set content of mail message
        if (body.contains("<img alt=\"bookingRef\"")) {
            // extract path to qrcode file
            int srcIndex = body.indexOf("src=", body.indexOf("<img alt=\"bookingRef\""));
            if (srcIndex > 0) {
                // The character after "src=" is taken as the quote that closes the path. The
                // search starts one past it, so the path has at least one character. Example: for
                // src="/tmp/q.png" the path is /tmp/q.png, and the body then reads
                // src="cid:qrcode". The first "src=" after the image tag is used.
                char quote = body.charAt(srcIndex + 4);
                int endIndex = body.indexOf(quote, srcIndex + 6);
                String path = body.substring(srcIndex + 5, endIndex);
                String newMessage = body.substring(0, srcIndex + 5)
                        + "cid:qrcode" + body.substring(endIndex);
                log.debug("Path of embedded image:" + path);
                log.debug("New body message:" + newMessage);

                // Create a multi-part to combine the parts
                MimeMultipart multipart = new MimeMultipart("related");
                // Create and fill first part
                BodyPart messageBodyPart = new MimeBodyPart();
                String htmlText = newMessage;
                try {
                    // The first part carries the HTML with its src rewritten to cid:qrcode;
                    // contentType is used as given here, with no charset appended.
                    messageBodyPart.setContent(htmlText, contentType);
                    multipart.addBodyPart(messageBodyPart);
                    // Create second part
                    messageBodyPart = new MimeBodyPart();
                    DataSource fds = new FileDataSource(path);
                    messageBodyPart.setDataHandler(new DataHandler(fds));
                    // This Content-ID of <qrcode> is what the cid:qrcode reference in the first
                    // part points at, and the related multipart keeps the HTML and image together
                    // so mail readers show the image inline.
                    messageBodyPart.setHeader("Content-ID", "<qrcode>");
                    // add image to the multipart
                    multipart.addBodyPart(messageBodyPart);
                    mailMessage.setContent(multipart);
                } catch (MessagingException e) {
                    log.error("Unable to set content including QR code image",
                            e);
                    throw new SmtpExceptionHandler(e.getMessage());
                }
            }
        } else {
            try {
                // Example for the value passed to setContent below: contentType text/html and
                // charset UTF-8 give "text/html; charset=UTF-8", and a null contentType gives
                // "text/plain; charset=UTF-8".
                mailMessage.setHeader("Content-Type", contentType);
                // The requested type is kept with the gateway's charset. Without one, the body goes as
                // plain text.
                mailMessage.setContent(body, String.format("%s; charset=%s", contentType == null ? "text/plain" : contentType, charset));
            } catch (MessagingException e) {
                log.error("Unable to set content", e);
                throw new SmtpExceptionHandler(e.getMessage());
            }
        }

        log.info("Sending SMS message [" + host + "]");

        // The recipient list string is built only when debug logging is on, so no string work is
        // done otherwise.
        if (log.isDebugEnabled()) {
            log.debug("Subject: [" + subject + "]");
            String recip = "";
            for (int i = 0; i < toAddress.length; i++) {
                recip += toAddress[i] + " ";
            }
            log.debug("Recipient(s): [" + recip + "]");
            log.debug("Body: [" + body + "]");
        }
        log.debug("Prepare smtp subject");
        try {
            mailMessage.setSubject(subject);
        } catch (MessagingException e) {
            log.error("Unable to set smpt subject", e);
            throw new SmtpExceptionHandler(e.getMessage());
        }
        Transport transport = null;

        // Make sure the transport related properties are set before next call
        log.debug("Prepare smtp transport");
        try {
            transport = session.getTransport("smtp");
        } catch (NoSuchProviderException e) {
            throw new SmtpExceptionHandler(e.getMessage());
        }
        log.debug("Prepare to smtp connect");
        try {
            if (auth) {
                // Host and port are passed again explicitly. The port string is parsed here, so a
                // non-numeric value fails as NumberFormatException, not SmtpExceptionHandler.
                transport.connect(host, Integer.parseInt(port), user, password);
            } else {
                transport.connect(host, Integer.parseInt(port), null, null);
            }
        } catch (MessagingException e) {
            throw new SmtpExceptionHandler(e.getMessage());
        }
        log.debug("Prepare to send smtp");
        try {
            // getAllRecipients returns the TO addresses added above, so the message goes to
            // exactly the spliced recipients.
            transport.sendMessage(mailMessage, mailMessage.getAllRecipients());
        } catch (MessagingException e) {
            throw new SmtpExceptionHandler(e.getMessage());
        }
        log.debug("Prepare to close smtp");
        try {
            // A failed close is only logged, since by this point sendMessage has already returned
            // without error.
            transport.close();
        } catch (MessagingException e) {
            log.error("Unable to close connection", e);
        }
    }

    /**
     * Gathers every SMTP and gateway value from Settings, fills the body template and delegates to
     * sendSmtpSms. The mobile number must be non-null, as whitespace is stripped from it first.
     */
    @Override
    public void sendSms(String _mobileNumber, String message, String contentType, NotificationEventType eventType) {

        // All whitespace is removed, for example "0 12 345" becomes "012345".
        String mobileNumber = _mobileNumber.replaceAll("\\s", "");
        String host = Settings.getString("SMTP_host");
        String port = Settings.getString("SMTP_port");
        String user = Settings.getString("SMTP_user");
        String password = Settings.getString("SMTP_pw");
        String ttls = Settings.getString("SMTP_ttls");
        String authString = Settings.getString("SMTP_auth");
        String from = Settings.getString("GW_sender");
        // A fresh one-element array holding the single configured receiver, which sendSmtpSms then
        // rewrites in place.
        String[] to = {Settings.getString("GW_receiver")};
        String subject = Settings.getString("GW_subject");
        String body = Settings.getString("GW_body");
        String charset = Settings.getString("GW_charset");
        // The formatted number fills the template here and also goes into the holder, where
        // sendSmtpSms builds the splicer source from it.
        String formattedMobileNumber = MobileNumberHelper.applyPlusPrefixConfiguration(mobileNumber);

        body = body.replace("{{phoneNumber}}", formattedMobileNumber);
        // Line breaks in the message become the two characters backslash and n, so text with one
        // newline between "a" and "b" goes in as a\nb; the template gets no other escaping.
        body = body.replace("{{MSG_TXT}}", message.replace("\n", "\\n"));

        SmsSmtpParamHolder paramHolder = new SmsSmtpParamHolder()
                .withUser(user)
                .withHost(host)
                .withPort(port)
                .withPassword(password)
                .withTtls(ttls)
                .withAuthString(authString)
                .withFrom(from)
                .withTo(to)
                .withBody(body)
                .withCharset(charset)
                .withSubject(subject)
                .withContentType(contentType)
                .withMobileNumber(formattedMobileNumber);

        try {
            // Only SmtpExceptionHandler is caught and logged, so the caller is not told of these
            // failures, while other runtime errors such as a non-numeric port still propagate.
            sendSmtpSms(paramHolder);
        } catch (SmtpExceptionHandler ex) {
            log.error("Exception while sending Smtp request :" + ex.getMessage());
        }
    }

    /**
     * Carries every send setting from sendSms to sendSmtpSms. Each with-method sets one field and
     * returns this, so calls chain in any order; an unset field stays null.
     */
    public static class SmsSmtpParamHolder {

        String host;
        String port;
        String user;
        String password;
        String ttls;
        String authString;
        String from;
        String[] to;
        String body;
        String charset;
        String subject;
        String contentType;
        String mobileNumber;

        public String getContentType() {
            return contentType;
        }

        public SmsSmtpParamHolder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public String getSubject() {
            return subject;
        }

        public SmsSmtpParamHolder withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public String getUser() {
            return user;
        }

        public SmsSmtpParamHolder withUser(String user) {
            this.user = user;
            return this;
        }

        public String getHost() {
            return host;
        }

        public SmsSmtpParamHolder withHost(String host) {
            this.host = host;
            return this;
        }

        public String getPort() {
            return port;
        }

        public SmsSmtpParamHolder withPort(String port) {
            this.port = port;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public SmsSmtpParamHolder withPassword(String password) {
            this.password = password;
            return this;
        }

        public String getTtls() {
            return ttls;
        }

        public SmsSmtpParamHolder withTtls(String ttls) {
            this.ttls = ttls;
            return this;
        }

        public String getAuthString() {
            return authString;
        }

        public SmsSmtpParamHolder withAuthString(String authString) {
            this.authString = authString;
            return this;
        }

        public String getFrom() {
            return from;
        }

        public SmsSmtpParamHolder withFrom(String from) {
            this.from = from;
            return this;
        }

        public String[] getTo() {
            return to;
        }

        public SmsSmtpParamHolder withTo(String[] to) {
            this.to = to;
            return this;
        }

        public String getBody() {
            return body;
        }

        public SmsSmtpParamHolder withBody(String body) {
            this.body = body;
            return this;
        }

        public String getCharset() {
            return charset;
        }

        public SmsSmtpParamHolder withCharset(String charset) {
            this.charset = charset;
            return this;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public SmsSmtpParamHolder withMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
            return this;
        }
    }

    /**
     * Unchecked wrapper holding only the message text of the JavaMail error it replaces. As an
     * inner class, each instance is tied to an enclosing service object.
     */
    public class SmtpExceptionHandler extends RuntimeException {

        public SmtpExceptionHandler(String s) {
            super(s);
        }
    }

}
