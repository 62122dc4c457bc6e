/*
 * Drives the notification service's start, workers, senders and message listener against servers
 * that the test runs itself on loopback. One HTTP server answers the variables, appointment and
 * calendar APIs and receives SMS posts. A bare SMTP socket collects every message line in one
 * shared buffer. Each test sets the static variables string to a list built by vars, reloads
 * global settings through DataLoader, then drives the code and looks for expected text in mail,
 * posted or requested. These buffers are never cleared, so most checks search for text, and one
 * test reads only what was added after a mark.
 */
package com.raltarel.qp.notification.integration.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.dataholder.DataLoader;
import com.raltarel.qp.notification.integration.sms.intelehttp.SmsServiceInteleHttpImplementation;
import com.raltarel.qp.notification.integration.sms.smtp.EmailServiceSmtpImplementation;
import com.raltarel.qp.notification.integration.sms.smtp.SmsServiceSmtpImplementation;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.wrapper.AppointmentClientWrapper;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;
import com.raltarel.qp.notification.integration.wrapper.BranchWrapper;
import com.raltarel.qp.notification.server.java.messaging.NotificationMessageListener;
import com.raltarel.qp.testsupport.JndiTestContext;
import com.raltarel.qp.testsupport.Schemas;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ObjectMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The notification service's start, and notifications through the gateway the global variables name: a stand-in for
 * the central REST API, an SMTP and an HTTP receiver, all on 127.0.0.1.
 */
public class AppointmentNotificationTest {

    /**
     * Serves every HTTP path the code under test calls. Its port goes into the properties file and
     * into the gateway settings.
     */
    private static HttpServer http;
    /**
     * Bound to a free loopback port with a backlog of 1. receiveMail accepts connections on it,
     * and closing it ends that thread.
     */
    private static ServerSocket smtp;
    /**
     * Holds every DATA line received over SMTP in all tests, one line per newline. It is a
     * StringBuffer because the receiver thread appends while tests read.
     */
    private static final StringBuffer mail = new StringBuffer();
    /**
     * Holds the raw bodies posted to /sms, joined with no separator.
     */
    private static final StringBuffer posted = new StringBuffer();
    /**
     * Holds one line per variables request: the method, the path after the entry point prefix, and
     * the body.
     */
    private static final StringBuffer requested = new StringBuffer();
    /**
     * The JSON answered to a plain GET of the variables list. It is volatile because the server's
     * thread reads what the test thread sets.
     */
    private static volatile String variables;
    /**
     * Counts searches that carry maxResults. Tests that page reset it, and from the fifth search
     * on, pages come back empty.
     */
    private static final AtomicInteger searches = new AtomicInteger();
    /**
     * The format slot is appended to the first name. A customer fetched as id 3, or the customer
     * embedded in appointment 3, therefore has a first name ending in 3.
     */
    private static final String CUSTOMER = "{\"firstName\":\"Ann%s\",\"properties\":{\"phoneMobile\":\"46700000001\"}}";
    /** Appointments and deletions 1 to 3 of branch 5, all updated at one time. */
    private static final String BOOKED = "{\"id\":%d,\"startTime\":\"2030-02-01T10:00:00\",\"endTime\":\"2030-02-01T10:30:00\","
            + "\"updateTime\":\"2024-01-01T10:00:00\",\"status\":\"CREATED\",\"services\":[{\"id\":3}],\"customers\":[" + CUSTOMER + "]}";
    /**
     * A deletion of the given entity id in branch 5, whose customer list holds that same id. The
     * change field carries the before-state as escaped JSON, with start, end and service 3.
     */
    private static final String DELETED = "{\"entityId\":%d,\"branchId\":5,\"timeStamp\":\"2024-01-01T10:00:00\",\"customers\":[%d],"
            + "\"change\":\"{\\\"before\\\":{\\\"start\\\":\\\"2030-02-01T10:00:00\\\",\\\"end\\\":\\\"2030-02-01T10:30:00\\\",\\\"services\\\":[3]}}\"}";

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports later.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches the variables path and every path below it.
        http.createContext("/qsystem/rest/entrypoint/variables", ex -> {
            // For example, a GET of the appConfirmLastRun variable under the prefix becomes "GET
            // variables/appConfirmLastRun".
            String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replace("/qsystem/rest/entrypoint/", "");
            requested.append(call).append(' ').append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).append('\n');
            // Names starting with app hold a job's last run. substring(14) drops the 14 characters
            // of "GET variables/", so the reply echoes the name with a fixed time value.
            if (call.startsWith("GET variables/app")) {
                reply(ex, "{\"name\":\"" + call.substring(14) + "\",\"value\":\"2020-01-31T08:00:00.000+0000\"}");
            } else if (call.startsWith("GET variables/")) {
                // Any other single variable is answered 404 with no body, as for a variable that
                // is not set.
                ex.sendResponseHeaders(404, -1);
                ex.close();
            } else {
                // A plain GET returns the current variables list. PUTs and other calls get an
                // empty object.
                reply(ex, call.equals("GET variables") ? variables : "{}");
            }
        });
        http.createContext("/qsystem/rest/entrypoint/systemInformation", ex -> reply(ex, "{}"));
        // The appointment and calendar REST APIs: a search gives the first maxResults of BOOKED or DELETED, up to the
        // fifth search of a job, which gets none, so a job that pages without end stops.
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String query = String.valueOf(ex.getRequestURI().getQuery());
            // For example, with maxResults=2 on searches 1 to 4, ids 1 and 2 come back. A larger
            // limit still gives at most ids 1 to 3. A query without maxResults leaves the counter
            // alone and gets an empty page.
            int max = query.contains("maxResults=") && searches.incrementAndGet() < 5 ? Integer.parseInt(query.replaceAll(".*maxResults=(\\d+).*", "$1")) : 0;
            StringBuilder page = new StringBuilder();
            for (int id = 1; id <= Math.min(3, max); id++) {
                // Both slots are filled with the id: for a deletion they are the entity and the
                // customer, and for an appointment the second slot lands in the customer's first
                // name.
                page.append(id > 1 ? "," : "").append(String.format(path.endsWith("/history") ? DELETED : BOOKED, id, id));
            }
            // Branch 6 books at a start time that is no time.
            String booked = query.contains("branchId=6") ? page.toString().replace("\"startTime\":\"2030-02-01T10:00:00\"", "\"startTime\":\"ten\"") : page.toString();
            // Requests are routed by path to one of five answers: branch 5's details, branch 5's
            // services, the service list, a customer by the last path segment, or a history
            // search. Any other path gets an appointment search list.
            reply(ex, path.endsWith("/branches/5") ? "{\"id\":5,\"name\":\"Main Street\",\"timeZone\":\"UTC\",\"timeZoneID\":\"UTC\"}"
                    : path.endsWith("/branches/5/services") ? "[{\"id\":3,\"name\":\"Loans\"}]"
                    : path.endsWith("/v1/services") ? "{\"serviceList\":[{\"id\":3,\"name\":\"Loans\",\"qpId\":3}]}"
                    : path.contains("/customers/") ? String.format(CUSTOMER, path.substring(path.lastIndexOf('/') + 1))
                    : path.endsWith("/history") ? "{\"history\":[" + page + "]}" : "[" + booked + "]");
        });
        http.createContext("/sms", ex -> {
            // Stores each posted SMS body and answers with an empty object.
            posted.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, "{}");
        });
        http.start();
        // A backlog of 1 is enough, since the receiver handles one connection at a time.
        smtp = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread receiver = new Thread(AppointmentNotificationTest::receiveMail);
        // A daemon thread, so a receiver blocked in accept does not keep the JVM running.
        receiver.setDaemon(true);
        receiver.start();

        // A fresh temporary home with a conf folder holds the properties files the service loads.
        File home = Files.createTempDirectory("qphome").toFile();
        new File(home, "conf").mkdir();
        // The API URL points at the local HTTP server. APPOINTMENT_NOTIFICATIONS_MAX_LIMIT of 2
        // gives the page size that the paging tests and their expected page contents depend on.
        Files.write(new File(home, "conf/notification-test.properties").toPath(),
                ("ORCHESTRA_API_URL=http://127.0.0.1:" + http.getAddress().getPort() + "\nAPPOINTMENT_NOTIFICATIONS_MAX_LIMIT=2\n").getBytes());
        // QP_HOME is set, with a trailing separator, before any loading, so that the file written
        // above is found under the new home.
        System.setProperty("QP_HOME", home.getPath() + File.separator);
        P.load("notification-test.properties");
        EntryPointClient.init();
    }

    @AfterClass
    public static void stop() throws Exception {
        // A delay of 0 stops the HTTP server at once. Closing the SMTP socket makes the receiver's
        // accept fail, and that thread returns.
        http.stop(0);
        smtp.close();
    }

    @Test
    public void theStartReadsItsPropertiesFileAndSeedsAndLoadsTheSettingsOfTheCentral() throws Exception {
        // The general gateway gets a different type here, which the loaded settings must then
        // report.
        variables = vars("{\"type\":\"TWILIO\"}");
        // A second properties file, which also names an API user, is the one startService is told
        // to load.
        Files.write(new File(System.getProperty("QP_HOME"), "conf/notification-start.properties").toPath(),
                ("ORCHESTRA_API_URL=http://127.0.0.1:" + http.getAddress().getPort() + "\nORCHESTRA_API_USER=notifier\n").getBytes());
        // Startup needs the central data source in JNDI. It is unbound and the service stopped
        // even if the start fails.
        JndiTestContext.bind("jdbc/qp_central", Schemas.central("notification_central"));
        try {
            Bootstrap.startService("notification-start.properties");
        } finally {
            JndiTestContext.unbindAll();
            Bootstrap.stopService();
        }
        assertEquals("notifier", P.getP("ORCHESTRA_API_USER"));
        // The request log must show a PUT, made during the start, that creates a gateway variable.
        assertTrue(requested.toString(), requested.toString().contains("PUT variables {\"name\":\"notificationGatewayBeepsend\""));
        // The settings now hold the gateway type from the variables list served during the start.
        assertEquals("TWILIO", Settings.getString(Settings.GW_TYPE));
    }

    @Test
    public void aVisitCreatedEventFromTheQueueIsMailedThroughTheSmtpServer() throws Exception {
        // The ticket-create settings in vars supply the subject and text that the mail must carry.
        variables = vars("{\"type\":\"HTTP\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        QPEvent created = new QPEvent("VISIT_CREATE_ALERT", EventType.PUBLIC, 41L, "2030-01-31T09:00:00");
        // These are the parameters the listener reads from the event. Branch 5 is the branch that
        // vars sets up for ticket creation.
        Object[][] parameters = {{"branchId", 5}, {"queueId", "300000000007"}, {"ticket", "A001"}, {"email", "ann@example.org"},
            {"serviceOrigId", 11}, {"entryPoint", 1}, {"visitId", 9}};
        for (Object[] p : parameters) {
            created.setParameter((String) p[0], (Serializable) p[1]);
        }
        // The message proxy answers every call, including getObject, with the event itself.
        new NotificationMessageListener().onMessage((ObjectMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ObjectMessage.class }, (p, m, a) -> created));

        // Delivery happens on another thread, so the buffer is polled up to 100 times at 100 ms
        // intervals, about ten seconds in all.
        for (int wait = 0; wait < 100 && !mail.toString().contains("A001, please wait"); wait++) {
            Thread.sleep(100);
        }
        // Both the subject and the body come from the ticket-create templates, with the ticket
        // filled in.
        assertTrue(mail.toString(), mail.toString().contains("Subject: Your ticket A001"));
        assertTrue(mail.toString(), mail.toString().contains("A001, please wait at Main Street."));
    }

    @Test
    public void anArrivalEventWithPropertiesIsMailedToTheAlertsAddress() throws Exception {
        // Puts an arrival alert variable for branch 5 and id 1 at the front of the list. Its value
        // is a pipe-separated record that names an email recipient and the message template.
        variables = vars("{\"type\":\"HTTP\"}").replace("[{", "[{\"name\":\"notificationArrivalAlert_5_1\","
                + "\"value\":\"0|T|EMAIL|desk@example.org|EMAIL|{{ticket}} has arrived.|Arrival|S|C\"},{");
        assertTrue(DataLoader.loadGlobalSettings());
        QPEvent arrived = new QPEvent("ARRIVAL_ALERT", EventType.PUBLIC, 42L, "2030-01-31T09:05:00");
        // The properties parameter is a JSON string of custom fields, which the alert has to
        // accept.
        Object[][] parameters = {{"branchId", 5}, {"serviceOrigId", 11}, {"ticket", "A002"}, {"visitId", 10},
            {"properties", "{\"custom1\":\"x\"}"}};
        for (Object[] p : parameters) {
            arrived.setParameter((String) p[0], (Serializable) p[1]);
        }
        new NotificationMessageListener().onMessage((ObjectMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ObjectMessage.class }, (p, m, a) -> arrived));

        for (int wait = 0; wait < 100 && !mail.toString().contains("A002 has arrived."); wait++) {
            Thread.sleep(100);
        }
        // The recipient is the address taken from the alert variable.
        assertTrue(mail.toString(), mail.toString().contains("To: desk@example.org"));
        assertTrue(mail.toString(), mail.toString().contains("A002 has arrived."));
    }

    @Test
    public void confirmationsKeepTheirLastRunWhenTheCalendarCannotListBranches() throws Exception {
        variables = vars("{\"type\":\"HTTP\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        // Unlike runPaged, this test binds no calendar data source.
        new AppointmentConfirmationWorker("appConfirmLastRun").process();
        // The last run is read, but no PUT stores a new one, so the next run starts from the same
        // point.
        assertTrue(requested.toString(), requested.toString().contains("GET variables/appConfirmLastRun"));
        assertFalse(requested.toString(), requested.toString().contains("PUT variables {\"name\":\"appConfirmLastRun\""));
    }

    @Test
    public void confirmationsPageOnPastAFullPageOfAppointmentsUpdatedAtOneTime() throws Exception {
        runPaged(() -> new AppointmentConfirmationWorker("appConfirmPaged").process());
        // The third appointment's text, with a first name ending in 3, shows that the worker went
        // on past the first full page of two.
        assertTrue(mail.toString(), sent("Hello Ann3, see you at Main Street."));
    }

    @Test
    public void cancellationsPageOnPastAFullPageOfDeletionsAtOneTime() throws Exception {
        runPaged(() -> new AppointmentCancellationWorker("appCancelPaged").process());
        // The third deletion's customer, fetched as id 3, shows that cancellations also went on
        // past a full page.
        assertTrue(mail.toString(), sent("Ann3, your visit at Main Street is cancelled."));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aConfirmationWhoseStartTimeCannotBeReadFailsItsPageInsteadOfComingWithoutTimes() {
        // Resets the counter so that this search gets a non-empty page.
        searches.set(0);
        // Branch 6 makes the server replace each start time with a word that is not a time. A
        // limit of 2 gives two appointments, and reading them must throw.
        AppointmentClientWrapper.getAppointmentConfirmations(new BranchWrapper(6, "Main Street"), null, "2020-01-31T08:00:00.000+0000",
                "2030-01-31T08:00:00.000+0000", "2");
    }

    @Test
    public void confirmationGoesOutAsSmsThroughTheSmtpGateway() throws Exception {
        // The SMTP SMS gateway's subject and body templates put the phone number before the
        // message text.
        variables = vars("{\"type\":\"SMTP\",\"sender\":\"qp@127.0.0.1\",\"receiver\":\"sms@127.0.0.1\","
                + "\"subject\":\"SMS {{phoneNumber}}\",\"body\":\"{{phoneNumber}}: {{MSG_TXT}}\",\"charset\":\"UTF-8\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        // run executes on this thread. The receiver stores every data line before it answers the
        // closing dot, so once the send returns, the text is already in the buffer.
        new AppointmentConfirmationSenderThread(SmsServiceFactory.getSmsImplementation(), null, appointment()).run();
        // The phone number comes from the appointment, without its leading plus.
        assertTrue(mail.toString(), mail.toString().contains("46700000001: Hello Ann, see you at Main Street."));
    }

    @Test
    public void aConfirmationBookedByAnApplicationThatNamesNoNotificationTypeIsNotSent() throws Exception {
        variables = vars("{\"type\":\"HTTP\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        AppointmentWrapper appointment = appointment();
        // The custom property names an application but no notification type. Its phone number
        // differs from the default, so a post to it would stand out.
        appointment.getProperties().put("custom", "{\"appId\":\"generic\",\"phoneNumber\":\"46700000002\"}");
        new AppointmentConfirmationSenderThread(SmsServiceFactory.getSmsImplementation(), null, appointment).run();
        // Nothing was posted to that number.
        assertFalse(posted.toString(), posted.toString().contains("46700000002"));
    }

    @Test
    public void reloadSwitchesGatewayAndCancellationIsPostedOverHttp() throws Exception {
        variables = vars("{\"type\":\"HTTP\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        // The HTTP gateway posts its body template filled with the phone number, without its plus,
        // and the cancellation text. The check compares the whole buffer, so it holds only while
        // this is the only successful post to /sms in the class.
        new AppointmentCancellationSenderThread(SmsServiceFactory.getSmsImplementation(), null, appointment()).run();
        assertEquals("{\"to\":\"46700000001\",\"text\":\"Ann, your visit at Main Street is cancelled.\"}", posted.toString());
    }

    @Test
    public void aQrCodeAfterTheLogoOfAnHtmlMessageIsSentAsItsImageByMailAndBySmtpGateway() throws Exception {
        // The first image is a remote logo. The second, marked bookingRef, points at a local file
        // that the test writes.
        String html = "<img src=\"https://example.org/logo.png\"><p>Show this code:</p><img alt=\"bookingRef\" src='%s'>";
        File qr = File.createTempFile("qrcode", ".jpg");
        Files.write(qr.toPath(), "QR-MAIL".getBytes(StandardCharsets.UTF_8));
        variables = vars("{\"type\":\"SMTP\",\"sender\":\"qp@127.0.0.1\",\"receiver\":\"sms@127.0.0.1\","
                + "\"subject\":\"SMS {{phoneNumber}}\",\"body\":\"{{MSG_TXT}}\",\"charset\":\"UTF-8\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        new EmailServiceSmtpImplementation().sendEmail("ann@example.org", "Your booking", String.format(html, qr.getPath()), "text/html");
        // The attachment's name ends in _QR_CODE.jpg, and its content is the text of the file.
        assertTrue(mail.toString(), mail.toString().contains("_QR_CODE.jpg\n\nQR-MAIL\n"));

        // The same file is rewritten so that the SMS mail can be told apart from the first mail.
        Files.write(qr.toPath(), "QR-SMS".getBytes(StandardCharsets.UTF_8));
        new SmsServiceSmtpImplementation().sendSms("+46700000001", String.format(html, qr.getPath()), "text/html",
                NotificationEventType.APPOINTMENT_CONFIRMATION);
        // The new content appears in the mail sent through the SMTP gateway as well.
        assertTrue(mail.toString(), mail.toString().contains("\nQR-SMS\n"));
    }

    @Test
    public void anHtmlSmsWithoutQrCodeGoesToTheSmtpGatewayAsHtml() throws Exception {
        variables = vars("{\"type\":\"SMTP\",\"sender\":\"qp@127.0.0.1\",\"receiver\":\"sms@127.0.0.1\","
                + "\"subject\":\"SMS {{phoneNumber}}\",\"body\":\"{{MSG_TXT}}\",\"charset\":\"UTF-8\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        // Marks where this test's mail begins, because the buffer also holds the messages of
        // earlier tests.
        int before = mail.length();
        new SmsServiceSmtpImplementation().sendSms("+46700000003", "<p>See you</p>", "text/html", NotificationEventType.APPOINTMENT_CONFIRMATION);
        // HTML without a QR image keeps an HTML content type with the configured charset.
        assertTrue(mail.substring(before), mail.substring(before).contains("Content-Type: text/html; charset=UTF-8"));
    }

    @Test(timeout = 60000)
    public void anInteliGatewayOverTlsIsReachedOnlyUnderTheHostNameOfItsCertificate() throws Exception {
        // A self-signed RSA certificate for localhost that also lists localhost as a DNS subject
        // alternative name.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name,
                pair.getPublic()).addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName,
                "localhost"))).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
        // The one keystore supplies both the server's key and the only certificate that is
        // trusted.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("gateway", pair.getPrivate(), new char[0], new Certificate[] { new JcaX509CertificateConverter().getCertificate(certificate) });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        List<String> hosts = new ArrayList<>();
        HttpsServer gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
        gateway.createContext("/send", ex -> {
            // Records the Host header of each request that gets past the TLS handshake.
            hosts.add(ex.getRequestHeaders().getFirst("Host"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        gateway.start();
        // The process-wide default context is swapped so the client trusts the test certificate,
        // and the finally block restores the previous one.
        SSLContext trusted = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        try {
            // The same gateway is addressed once by the certificate's name and once by its IP, and
            // only the name matches the certificate.
            for (String host : new String[] { "localhost", "127.0.0.1" }) {
                // Puts a proxy setting with port 0 and a gateway entry whose host is this round's
                // https URL at the front of the list.
                variables = vars("{}").replace("[{", "[{\"name\":\"notificationGatewayInteliProxy\",\"value\":\"{\\\"port\\\":\\\"0\\\"}\"},"
                        + "{\"name\":\"notificationGatewayInteli\",\"value\":\"{\\\"host\\\":\\\"https://" + host + ":" + gateway.getAddress().getPort()
                        + "\\\",\\\"path\\\":\\\"/send\\\"}\"},{");
                assertTrue(DataLoader.loadGlobalSettings());
                // In the IP round the handshake fails inside sendSms, and the test passes only if
                // that failure does not escape the call.
                new SmsServiceInteleHttpImplementation().sendSms("46700000001", "Hello", "text/plain", NotificationEventType.APPOINTMENT_CONFIRMATION);
            }
        } finally {
            SSLContext.setDefault(trusted);
            gateway.stop(0);
        }
        // Only the request made under the host name reached the handler.
        assertEquals(Collections.singletonList("localhost"), hosts);
    }

    /** Runs an appointment job of branch 5 with a page limit of 2, against a calendar that lists the branch. */
    private static void runPaged(Runnable job) throws Exception {
        P.load("notification-test.properties");
        // Resets the search counter, so the job gets four non-empty searches before the empty
        // ones.
        searches.set(0);
        variables = vars("{\"type\":\"SMTP\",\"sender\":\"qp@127.0.0.1\",\"receiver\":\"sms@127.0.0.1\",\"subject\":\"SMS\",\"body\":\"{{MSG_TXT}}\","
                + "\"charset\":\"UTF-8\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        // A calendar schema with one branch whose qpId is 5, and one appointment with the same
        // update time as the served data. It is bound in JNDI only while the job runs.
        JdbcDataSource calendar = Schemas.calendar("notification_calendar");
        try (Connection c = calendar.getConnection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO branches(id, qpId) VALUES(1, 5)");
            s.execute("INSERT INTO appointments(id, branch_id, updated) VALUES(1, 1, '2024-01-01 10:00:00')");
        }
        JndiTestContext.bind("jdbc/qp_calendar", calendar);
        try {
            job.run();
        } finally {
            JndiTestContext.unbindAll();
        }
    }

    private static boolean sent(String text) throws InterruptedException {
        // Polls the buffer up to 100 times at 100 ms intervals, then makes a final check, so a
        // late delivery still counts.
        for (int wait = 0; wait < 100 && !mail.toString().contains(text); wait++) {
            Thread.sleep(100);
        }
        return mail.toString().contains(text);
    }

    private static AppointmentWrapper appointment() {
        // The phone number starts with a plus. The properties start as an empty mutable map so
        // that tests can add entries.
        AppointmentWrapper appointment = new AppointmentWrapper("12", "ext-12", new Timestamp(System.currentTimeMillis()), 3L,
                "Loans", 1L, "Main Street", "Ann", "Lee", "+46700000001", "", "");
        appointment.setProperties(new HashMap<String, Object>());
        return appointment;
    }

    private static String vars(String gateway) {
        // Builds the variables list as JSON name and value pairs. It holds the general gateway
        // passed in, SMTP and HTTP gateway settings pointing at the local servers, and the
        // appointment, cancellation, email and ticket settings and templates that the tests
        // expect.
        String[][] v = {
            {"notificationGatewayGeneral", gateway},
            {"notificationGatewaySMTP", "{\"host\":\"127.0.0.1\",\"port\":\"" + smtp.getLocalPort()
                    + "\",\"user\":\"\",\"pw\":\"\",\"ttls\":\"false\",\"auth\":\"false\"}"},
            {"notificationGatewayHttp", "{\"host\":\"http://127.0.0.1\",\"port\":\"" + http.getAddress().getPort()
                    + "\",\"path\":\"/sms\",\"method\":\"POST\",\"user\":\"\",\"pw\":\"\",\"contentType\":\"application/json\","
                    + "\"encoding\":\"UTF-8\",\"auth\":\"NONE\",\"body\":\"{\\\"to\\\":\\\"{{phoneNumber}}\\\",\\\"text\\\":\\\"{{MSG_TXT}}\\\"}\"}"},
            {"notificationAppConfirmSettings", "{\"enabled\":\"true\",\"type\":\"3\",\"phoneField\":\"phone_mobile\"}"},
            {"notificationAppConfirmBranches_5", "3"}, {"notificationAppCancellationBranches_5", "3"},
            {"notificationAppConfirmTypeSMS", "text/plain"},
            {"notificationAppConfirmMessageSMS_0", "Hello {{customerFirstName}}, see you at {{branchName}}."},
            {"notificationAppCancellationSettings", "{\"enabled\":\"true\",\"type\":\"3\",\"phoneField\":\"phone_mobile\"}"},
            {"notificationAppCancellationTypeSMS", "text/plain"},
            {"notificationAppCancellationMessageSMS_0", "{{customerFirstName}}, your visit at {{branchName}} is cancelled."},
            {"notificationEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":\"" + smtp.getLocalPort() + "\",\"user\":\"\",\"pw\":\"\","
                    + "\"sender\":\"qp@127.0.0.1\",\"ttls\":\"false\",\"auth\":\"false\",\"charset\":\"UTF-8\"}"},
            {"notificationTicketCreateSettings", "{}"},
            {"notificationTicketCreateSettings_5", "3"},
            {"notificationTicketCreateType", "2"},
            {"notificationTicketCreateContentType", "text/plain"},
            {"notificationTicketCreateSubject", "Your ticket {{ticket}}"},
            {"notificationTicketCreateEmailMessage_0", "{{ticket}}, please wait at Main Street."}};
        StringBuilder json = new StringBuilder("[");
        // The length is above 1 only after the first entry, so the first entry gets no comma.
        for (String[] nv : v) {
            // Each value is itself a JSON string, so backslashes are escaped before quotes.
            // Escaping quotes first would double the backslashes that step had just added.
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(nv[0]).append("\",\"value\":\"")
                    .append(nv[1].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        return json.append("]").toString();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        // Sends a 200 JSON reply with the exact byte length, then closes the body, which ends the
        // exchange.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A minimal SMTP server that handles one connection at a time. It greets with 220, answers
     * DATA with 354, QUIT with 221 and anything else with 250, and appends each data line until a
     * lone dot arrives.
     */
    private static void receiveMail() {
        while (!smtp.isClosed()) {
            try (Socket s = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.print("220 local\r\n");
                out.flush();
                boolean data = false;
                for (String line; (line = in.readLine()) != null;) {
                    if (data) {
                        // A lone dot ends the data. It is not stored, and it gets the 250 reply.
                        data = !line.equals(".");
                        mail.append(data ? line + "\n" : "");
                        // Data lines need no reply, so an empty string is printed.
                        out.print(data ? "" : "250 ok\r\n");
                    } else {
                        data = line.equalsIgnoreCase("DATA");
                        out.print(data ? "354 go\r\n" : line.equalsIgnoreCase("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                    }
                    out.flush();
                }
            } catch (Exception e) {
                return;
            }
        }
    }
}
