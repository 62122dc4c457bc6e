package com.raltarel.qp.notification.integration.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.dataholder.DataLoader;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Appointment notifications through the gateway the global variables name: a stand-in for the
 * central REST API, an SMTP and an HTTP receiver, all on 127.0.0.1.
 */
public class AppointmentNotificationTest {

    private static HttpServer http;
    private static ServerSocket smtp;
    private static final StringBuffer mail = new StringBuffer();
    private static final StringBuffer posted = new StringBuffer();
    private static volatile String variables;

    @BeforeClass
    public static void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/qsystem/rest/entrypoint/variables", ex -> reply(ex, variables));
        http.createContext("/qsystem/rest/entrypoint/systemInformation", ex -> reply(ex, "{}"));
        http.createContext("/sms", ex -> {
            posted.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, "{}");
        });
        http.start();
        smtp = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread receiver = new Thread(AppointmentNotificationTest::receiveMail);
        receiver.setDaemon(true);
        receiver.start();

        File home = Files.createTempDirectory("qphome").toFile();
        new File(home, "conf").mkdir();
        Files.write(new File(home, "conf/notification-test.properties").toPath(),
                ("ORCHESTRA_API_URL=http://127.0.0.1:" + http.getAddress().getPort() + "\n").getBytes());
        System.setProperty("QP_HOME", home.getPath() + File.separator);
        P.load("notification-test.properties");
        EntryPointClient.init();
    }

    @AfterClass
    public static void stop() throws Exception {
        http.stop(0);
        smtp.close();
    }

    @Test
    public void confirmationGoesOutAsSmsThroughTheSmtpGateway() throws Exception {
        variables = vars("{\"type\":\"SMTP\",\"sender\":\"qp@127.0.0.1\",\"receiver\":\"sms@127.0.0.1\","
                + "\"subject\":\"SMS {{phoneNumber}}\",\"body\":\"{{phoneNumber}}: {{MSG_TXT}}\",\"charset\":\"UTF-8\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        new AppointmentConfirmationSenderThread(SmsServiceFactory.getSmsImplementation(), null, appointment()).run();
        assertTrue(mail.toString(), mail.toString().contains("46700000001: Hello Ann, see you at Main Street."));
    }

    @Test
    public void reloadSwitchesGatewayAndCancellationIsPostedOverHttp() throws Exception {
        variables = vars("{\"type\":\"HTTP\"}");
        assertTrue(DataLoader.loadGlobalSettings());
        new AppointmentCancellationSenderThread(SmsServiceFactory.getSmsImplementation(), null, appointment()).run();
        assertEquals("{\"to\":\"46700000001\",\"text\":\"Ann, your visit at Main Street is cancelled.\"}", posted.toString());
    }

    private static AppointmentWrapper appointment() {
        AppointmentWrapper appointment = new AppointmentWrapper("12", "ext-12", new Timestamp(System.currentTimeMillis()), 3L,
                "Loans", 1L, "Main Street", "Ann", "Lee", "+46700000001", "", "");
        appointment.setProperties(new HashMap<String, Object>());
        return appointment;
    }

    private static String vars(String gateway) {
        String[][] v = {
            {"notificationGatewayGeneral", gateway},
            {"notificationGatewaySMTP", "{\"host\":\"127.0.0.1\",\"port\":\"" + smtp.getLocalPort()
                    + "\",\"user\":\"\",\"pw\":\"\",\"ttls\":\"false\",\"auth\":\"false\"}"},
            {"notificationGatewayHttp", "{\"host\":\"http://127.0.0.1\",\"port\":\"" + http.getAddress().getPort()
                    + "\",\"path\":\"/sms\",\"method\":\"POST\",\"user\":\"\",\"pw\":\"\",\"contentType\":\"application/json\","
                    + "\"encoding\":\"UTF-8\",\"auth\":\"NONE\",\"body\":\"{\\\"to\\\":\\\"{{phoneNumber}}\\\",\\\"text\\\":\\\"{{MSG_TXT}}\\\"}\"}"},
            {"notificationAppConfirmSettings", "{\"enabled\":\"true\",\"type\":\"3\",\"phoneField\":\"phone_mobile\"}"},
            {"notificationAppConfirmTypeSMS", "text/plain"},
            {"notificationAppConfirmMessageSMS_0", "Hello {{customerFirstName}}, see you at {{branchName}}."},
            {"notificationAppCancellationSettings", "{\"enabled\":\"true\",\"type\":\"3\",\"phoneField\":\"phone_mobile\"}"},
            {"notificationAppCancellationTypeSMS", "text/plain"},
            {"notificationAppCancellationMessageSMS_0", "{{customerFirstName}}, your visit at {{branchName}} is cancelled."}};
        StringBuilder json = new StringBuilder("[");
        for (String[] nv : v) {
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(nv[0]).append("\",\"value\":\"")
                    .append(nv[1].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        return json.append("]").toString();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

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
                        data = !line.equals(".");
                        mail.append(data ? line + "\n" : "");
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
