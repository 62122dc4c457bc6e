/*
 * A local server stands in for the gateway: it splits the form-encoded POST body into a map,
 * URL-decodes each value, answers 201, and the test checks To, Body and From. The message holds &
 * and +, so it arrives whole only if the sender percent-encodes them. Otherwise the & would split
 * the field in two and the + would decode as a space.
 */
package com.raltarel.qp.notification.integration.sms.twilio;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.notification.integration.sms.twilio.SmsServiceTwilioImplementation.TwilioParamHolder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** An SMS sent to a Twilio-style gateway that the test opens on this machine. */
public class SmsServiceTwilioImplementationTest {

    @Test
    public void aMessageWithAnAmpersandOrPlusArrivesWhole() throws Exception {
        Map<String, String> form = new HashMap<>();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Contexts match by prefix, so any account and resource path the sender adds below
        // /Accounts/ still reaches this handler.
        gateway.createContext("/Accounts/", exchange -> {
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // The split stops at the first = only, so a value that contains = stays whole.
                String[] nv = pair.split("=", 2);
                // A name without = is stored with an empty value.
                form.put(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
            }
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        gateway.start();
        try {
            new SmsServiceTwilioImplementation().sendTwilioSms(new TwilioParamHolder().withProtocol("http").withHost("localhost")
                    .withPort(String.valueOf(gateway.getAddress().getPort())).withPath("/Accounts/").withAccount("AC1")
                    .withToken("tok").withResource("Messages.json").withMethod("POST")
                    .withContentType("application/x-www-form-urlencoded").withEncoding("UTF-8").withAuthentication("BASIC")
                    .withFrom("+46700000009").withMobileNumber("+46700000001").withTwilioMessage("Tom & Ann: room 1+2 at 10:00"));
        } finally {
            gateway.stop(0);
        }

        // To is expected without its leading plus, while From keeps it.
        assertEquals("46700000001", form.get("To"));
        assertEquals("Tom & Ann: room 1+2 at 10:00", form.get("Body"));
        assertEquals("+46700000009", form.get("From"));
    }
}
