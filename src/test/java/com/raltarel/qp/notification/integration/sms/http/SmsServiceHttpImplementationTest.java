/*
 * Opens an HttpServer on a free localhost port that records the method of each request to /sms and
 * answers 204, then sends one SMS through SmsServiceHttpImplementation set for GET, with the
 * recipient and text in the query string. The assertion requires exactly one request, and it must
 * be a GET. Stopping the server in finally frees the port even when the send throws.
 */
package com.raltarel.qp.notification.integration.sms.http;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.notification.integration.sms.http.SmsServiceHttpImplementation.SmsHttpParamHolder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** An SMS sent to an HTTP gateway that the test opens on this machine. */
public class SmsServiceHttpImplementationTest {

    @Test
    public void aGatewayConfiguredForGetReceivesAGet() throws Exception {
        List<String> methods = new ArrayList<>();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/sms", exchange -> {
            methods.add(exchange.getRequestMethod());
            // -1 tells the server there is no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        gateway.start();
        try {
            // The port is read back from the server because port 0 was requested.
            new SmsServiceHttpImplementation().sendSms(new SmsHttpParamHolder().withHost("http://localhost")
                    .withPort(String.valueOf(gateway.getAddress().getPort())).withPath("/sms?to=46700000000&text=Hello")
                    .withMethod("GET").withUser("").withPassword("").withContentType("text/plain").withEncoding("")
                    .withAuthentication("NONE").withHttpBody("").withGatewayHttpHeaders(Collections.<String, String> emptyMap()));
        } finally {
            gateway.stop(0);
        }

        assertEquals(Collections.singletonList("GET"), methods);
    }
}
