/*
 * Builds and sends an SMTP email with JavaMail. The five-argument sendEmail reads server settings
 * from Settings into an EmailParamHolder. The holder-based sendEmail turns that holder into
 * session properties, splices the message into the body and resolves the addresses. When the body
 * holds tagged images or calendar content is given, it assembles a multipart message with inline
 * or attached image files and an .ics part. It then sets the subject, connects the transport with
 * or without credentials, sends to all recipients and closes. Failures surface as the unchecked
 * EmailExceptionHandler, except a failing close, which is only logged.
 */
package com.raltarel.qp.notification.integration.sms.smtp;

import com.raltarel.qp.notification.integration.sms.AbstractEmailService;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.sms.util.SplicerXml;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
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
import javax.mail.util.ByteArrayDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailServiceSmtpImplementation extends AbstractEmailService {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private boolean imageTagExists;

    @Override
    public void sendEmail(String emailAddress, String emailSubject, String message, String contentType) {
        // Passes null calendar content, so no calendar part is ever added on this path.
        sendEmail(emailAddress, emailSubject, message, contentType, null);
    }

    /**
     * Send email using paramHolder containing meta data.
     * 
     * @param paramHolder
     */
    @Override
    public void sendEmail(EmailParamHolder paramHolder) throws EmailExceptionHandler {
        // The JVM-wide system properties serve as the session configuration, so the values put
        // here stay set after the call returns.
        Properties props = System.getProperties();
        props.put("mail.smtp.starttls.enable", paramHolder.getTtls());
        props.put("mail.smtp.auth", paramHolder.getAuthentication());
        props.put("mail.smtp.host", paramHolder.getHost());
        // Boolean.parseBoolean treats only "true" (any case) as true; null or any other value
        // skips the credential properties.
        if (Boolean.parseBoolean(paramHolder.getAuthentication())) {
            props.put("mail.smtp.user", paramHolder.getUser());
            props.put("mail.smtp.password", paramHolder.getPassword());
        }
        props.put("mail.smtp.port", paramHolder.getPort());

        String[] to = { paramHolder.getEmailAddress() };
        String subject = paramHolder.getEmailSubject();
        String body = "{{MSG_TXT}}";

        // The message is wrapped in a MSG_TXT element as the splicer source. The body is only the
        // matching placeholder, so after replaceAll the body is whatever the splicer yields for
        // it.
        String xmlSource = "<MSG_TXT>" + paramHolder.getMessage() + "</MSG_TXT>";
        Splicer splicer = new SplicerXml();
        splicer.setSourceText(xmlSource);
        body = splicer.replaceAll(body);
        subject = splicer.replaceAll(subject);
        String from = splicer.replaceAll(paramHolder.getFrom());
        // The array always holds exactly one address here, the holder's single recipient.
        for (int i = 0; i < to.length; i++) {
            to[i] = splicer.replaceAll(to[i]);
        }

        // getDefaultInstance creates the JVM-wide default session on its first call and returns
        // that same session on later calls.
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage mailMessage = new MimeMessage(session);

        try {
            mailMessage.setFrom(new InternetAddress(from));
            for (int i = 0; i < to.length; i++) {
                mailMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(to[i]));
            }
        } catch (AddressException e) {
            log.error("Failed to create address", e);
            throw new EmailExceptionHandler(e.getMessage());
        } catch (MessagingException e) {
            log.error("Failed to set properties to email message", e);
            throw new EmailExceptionHandler(e.getMessage());
        }

        // Accommodating multi-part message with messageBodyPart one of its bodyparts.
        // Allow custom multi-part type
        MimeMultipart multipart = null;
        // Content type must be non-null here. HTML uses "related" so inline images can be
        // referenced by Content-ID; any other type uses "mixed".
        if (paramHolder.getContentType().equals("text/html")) {
            multipart = new MimeMultipart("related");
        } else {
            multipart = new MimeMultipart("mixed");
        }

        // Only img tags that start with exactly this alt attribute are extracted; other images
        // stay in the body untouched.
        String imageTag = "<img alt=\"bookingRef\"";
        try {
            // This local flag, not the field, decides below whether the message gets multipart
            // content.
            boolean imageTagExists = false;
            String[] paths = new String[0];

            /*
             * If image(s) exists in the message body, then we should add tags to the image(s) if rendering html message.
             * We can either render a html image(qr code) in the body of the email or send the qr code as an attachment.
             */
            if (body.contains(imageTag)) {
                imageTagExists = true;
                int numberOfImages = 0;
                // The tag literal has no regex metacharacters, so the loop counts its literal
                // occurrences.
                Pattern p = Pattern.compile(imageTag);
                Matcher m = p.matcher(body);
                // find occurrence of images
                while (m.find()) {
                    numberOfImages++;
                }
                paths = new String[numberOfImages];
                String strippedBody = "";
                // Each pass works on the first tag still present, because the previous pass
                // removed its tag from body.
                for (int index = 0; index < numberOfImages; index++) {
                    int imageStartIndex = body.indexOf(imageTag);
                    int srcIndex = body.indexOf("src=", imageStartIndex);
                    // If no src follows the tag, this slot of paths stays null and the tag stays
                    // in the body.
                    if (srcIndex > 0) {
                        // The character after src= is taken as the quote. The path runs from
                        // srcIndex + 5 up to the next matching quote: src='/tmp/a.jpg' yields
                        // /tmp/a.jpg.
                        char quote = body.charAt(srcIndex + 4);
                        int endIndex = body.indexOf(quote, srcIndex + 6);
                        int imgStartEndIndex = body.indexOf("'>") + 2;
                        // The tag ends at the first '>' after the closing quote. replace then
                        // removes every identical copy of that tag text.
                        int imageTagEndIndex = body.indexOf(">", endIndex);
                        String imageHTML = body.substring(imageStartIndex, imageTagEndIndex + 1);
                        strippedBody = body.replace(imageHTML, "");
                        String path = body.substring(srcIndex + 5, endIndex);
                        paths[index] = path;
                        body = strippedBody;
                    }
                }

            } else {
                // Without tagged images, the spliced body becomes the whole content with the
                // configured charset. If calendar content exists, this is replaced by the
                // multipart content further down.
                String contentMeta = String.format("%s; charset=%s", paramHolder.contentType,
                        paramHolder.getCharset());
                mailMessage.setContent(body, contentMeta);
            }

            // Adding iCalendar and image(qr code) as part of the body part.
            Map<Integer, String> cidMap = new HashMap<>();

            if (imageTagExists || paramHolder.getCalendarContent() != null) {
                BodyPart messageBodyPart = new MimeBodyPart();
                String contentMeta = String.format("%s; charset=%s", paramHolder.getContentType(),
                        paramHolder.getCharset());
                // Body html
                if (paramHolder.getContentType().equals("text/html") && paths.length > 0) {
                    for (int i = 1; i <= paths.length; i++) {
                        cidMap.put(i, "image_" + new Date().getTime() + "_" + i);
                        body = body + "<img src=\"cid:" + cidMap.get(i) + "\"><br>";
                    }
                }

                // The body part carries the stripped body plus any appended cid references, using
                // the holder's content type and charset.
                messageBodyPart.setContent(body, contentMeta);
                multipart.addBodyPart(messageBodyPart);
            }

            // The counter follows the 1-based keys used in cidMap, so each image part finds its
            // own id.
            int i = 1;
            // Add an image part for each image path.
            for (String path : paths) {
                FileDataSource fileDs = new FileDataSource(path);
                MimeBodyPart imageInlinePart = new MimeBodyPart();
                imageInlinePart.setDataHandler(new DataHandler(fileDs));

                // Only HTML bodies fill cidMap, so for other content types every image is sent as
                // an attachment.
                if (cidMap.containsKey(i)) {
                    imageInlinePart.setHeader("Content-ID", "<" + cidMap.get(i) + ">");
                    imageInlinePart.setDisposition("inline");
                } else {
                    imageInlinePart.setDisposition("attachment");
                }

                // Every image part is named from the current time with a fixed "_QR_CODE.jpg"
                // suffix, whatever the file actually holds.
                String fileName = String.valueOf(new Date().getTime()) + "_QR_CODE.jpg";

                imageInlinePart.setFileName(fileName);
                multipart.addBodyPart(imageInlinePart);
                i++;
            }

            if (paramHolder.getCalendarContent() != null) {
                String calendarContent = paramHolder.getCalendarContent();
                // The summary uses the unspliced subject from the holder. The description uses the
                // final body with newlines escaped as literal \n, as iCalendar text values
                // require.
                calendarContent = calendarContent.replace("{CALENDER_SUMMARY}", paramHolder.getEmailSubject());
                calendarContent = calendarContent.replace("{CALENDER_DESCRIPTION}", body.replace("\n", "\\n"));

                // Add iCalendar to body part
                BodyPart calenderPart = new MimeBodyPart();
                calenderPart.setHeader("Content-Class", "urn:content-  classes:calendarmessage");
                calenderPart.setHeader("Content-ID", "calendar_message");
                // The calendar text is wrapped as a text/calendar REQUEST part and attached as
                // Appointment.ics.
                calenderPart.setDataHandler(new DataHandler(new ByteArrayDataSource(calendarContent,
                        "text/calendar; method=REQUEST; charset=UTF-8; component=VEVENT")));
                calenderPart.setFileName("Appointment.ics");
                multipart.addBodyPart(calenderPart);
            }

            // The multipart replaces the single-part content set earlier when only calendar
            // content was given.
            if (imageTagExists || paramHolder.getCalendarContent() != null) {
                mailMessage.setContent(multipart);
            }

        } catch (MessagingException e) {
            log.error("Unable to set content", e);
            throw new EmailExceptionHandler(e.getMessage());
        } catch (Exception ex) {
            log.error("Unable to set content including QR code image/iCalendar", ex);
            throw new EmailExceptionHandler(ex.getMessage());
        }

        log.debug("Sending Email [" + paramHolder.getHost() + "]");
        if (log.isDebugEnabled()) {
            log.debug("Subject: [" + subject + "]");
            // Recipients are logged from the holder as given, before splicing.
            log.debug("Recipient(s): [" + Arrays.asList(new String[] { paramHolder.getEmailAddress() }) + "]");
            log.debug("Body: [" + body + "]");
        }

        log.debug("Prepare smtp subject / body");
        try {
            mailMessage.setSubject(subject);
        } catch (MessagingException e) {
            log.error("Unable to set smtp subject", e);
            throw new EmailExceptionHandler(e.getMessage());
        }

        Transport transport = null;
        log.debug("Prepare smtp transport");
        try {
            // Each call obtains its own smtp transport from the shared session.
            transport = session.getTransport("smtp");
        } catch (NoSuchProviderException e) {
            throw new EmailExceptionHandler(e.getMessage());
        }

        log.debug("Prepare to smtp connect");
        try {
            // A non-numeric port makes Integer.parseInt throw NumberFormatException, which is not
            // wrapped in EmailExceptionHandler.
            if (Boolean.parseBoolean(paramHolder.getAuthentication())) {

                transport.connect(paramHolder.getHost(), Integer.parseInt(paramHolder.getPort()),
                        paramHolder.getUser(), paramHolder.getPassword());
            } else {
                transport.connect(paramHolder.getHost(), Integer.parseInt(paramHolder.getPort()), null, null);
            }
        } catch (MessagingException e) {
            throw new EmailExceptionHandler(e.getMessage());
        }

        log.debug("Prepare to send smtp");
        try {
            // getAllRecipients returns the single TO address added above.
            transport.sendMessage(mailMessage, mailMessage.getAllRecipients());
        } catch (MessagingException e) {
            throw new EmailExceptionHandler(e.getMessage());
        }

        log.debug("Prepare to close smtp");
        try {
            // The message has already been sent by this point, so a failing close is logged rather
            // than thrown.
            transport.close();
        } catch (MessagingException e) {
            log.error("Unable to close connection", e);
        }
    }

    @Override
    public void sendEmail(String emailAddress, String emailSubject, String message, String contentType,
            String calendarContent) throws EmailExceptionHandler {

        // get smtp conf
        String host = Settings.getString("EMAIL_host");
        // All settings are read again from Settings on every call.
        String port = Settings.getString("EMAIL_port");
        String user = Settings.getString("EMAIL_user");
        String password = Settings.getString("EMAIL_pw");
        String charset = Settings.getString("EMAIL_charset");
        String ttls = Settings.getString("EMAIL_ttls");
        String authentication = Settings.getString("EMAIL_auth");
        String from = Settings.getString("EMAIL_sender");

        // The fluent with* setters each return the same holder, so one chain fills every field
        // before the send.
        EmailParamHolder paramHolder = new EmailParamHolder().withHost(host).withPort(port).withUser(user)
                .withPassword(password).withCharset(charset).withTtls(ttls).withAuthentication(authentication)
                .withFrom(from).withEmailSubject(emailSubject).withEmailAddress(emailAddress).withMessage(message)
                .withContentType(contentType).withCalendarContent(calendarContent);

        // send email
        sendEmail(paramHolder);
    }

    /**
     * Mutable holder for one email's server and message settings. Its fields are package-private
     * and are read both through getters and directly, such as contentType in the body-building
     * code.
     */
    public static class EmailParamHolder {
        // Server settings
        String host;
        String port;
        String user;
        String password;

        // SMTP properties
        String charset;
        String ttls;
        String authentication;
        String from;

        // Message settings
        String emailAddress;
        String emailSubject;
        String contentType;
        String calendarContent;
        String message;

        public String getPassword() {
            return password;
        }

        public EmailParamHolder withPassword(String password) {
            this.password = password;
            return this;
        }

        public String getHost() {
            return host;
        }

        public EmailParamHolder withHost(String host) {
            this.host = host;
            return this;
        }

        public String getPort() {
            return port;
        }

        public EmailParamHolder withPort(String port) {
            this.port = port;
            return this;
        }

        public String getUser() {
            return user;
        }

        public EmailParamHolder withUser(String user) {
            this.user = user;
            return this;
        }

        public String getCharset() {
            return charset;
        }

        public EmailParamHolder withCharset(String charset) {
            this.charset = charset;
            return this;
        }

        public String getTtls() {
            return ttls;
        }

        public EmailParamHolder withTtls(String ttls) {
            this.ttls = ttls;
            return this;
        }

        public String getAuthentication() {
            return authentication;
        }

        public EmailParamHolder withAuthentication(String authentication) {
            this.authentication = authentication;
            return this;
        }

        public String getFrom() {
            return from;
        }

        public EmailParamHolder withFrom(String from) {
            this.from = from;
            return this;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public EmailParamHolder withEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public String getEmailSubject() {
            return emailSubject;
        }

        public EmailParamHolder withEmailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
            return this;
        }

        public String getContentType() {
            return contentType;
        }

        public EmailParamHolder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public String getCalendarContent() {
            return calendarContent;
        }

        public EmailParamHolder withCalendarContent(String calendarContent) {
            this.calendarContent = calendarContent;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public EmailParamHolder withMessage(String message) {
            this.message = message;
            return this;
        }
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing service instance. It is
     * unchecked, so the throws clauses above only document it.
     */
    public class EmailExceptionHandler extends RuntimeException {
        public EmailExceptionHandler(String msg) {
            super(msg);
        }
    }

}
