/*
 * Serializes a StatMessageV2 to UTF-8 JSON text with Jackson and posts that text to a given
 * address with a Jersey client shared across calls. The two steps are separate calls: the string
 * from the first is the body the second sends as application/json. Success is reported only as
 * HTTP 200, and sending never throws.
 */
package com.raltarel.qp.core.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.stat.json.v2.StatMessageV2;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stat Server util.
 */
public class StatServerUtil {
    private static final Logger log = LoggerFactory.getLogger(StatServerUtil.class);
    /**
     * The HTTP client that is used to send HTTP requests to the server.
     */
    private static Client client = null;

    /**
     * Generates the JSON message for transmission to Stat.
     * 
     * @param message
     *            A StatMessage
     * @return JSON representation of the StatMessage
     * @throws IOException
     *             if can't parse as JSON
     */
    public static String generateStatMessageJSONString(final StatMessageV2 message) throws IOException {

        // Jackson writes UTF-8 bytes into this buffer through the generator, and the buffer is
        // then decoded with the same charset to build the returned string.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ObjectMapper mapper = new ObjectMapper();

        JsonFactory jFactory = new JsonFactory();

        JsonGenerator jGenerator = jFactory.createJsonGenerator(output, JsonEncoding.UTF8);

        mapper.writeValue(jGenerator, message);

        return output.toString("UTF-8");
    }

    /**
     * Send JSON.
     * 
     * @param jsonMessage
     *            JSON representation of Queue Stat Messages.
     * @param serverAddress
     *            Target server address.
     * @return true if the http post returns 200 (ok)
     */
    public static Boolean sendJSONMessage(final String jsonMessage, final String serverAddress) {

        try {
            // One client is created on first use and reused by every later send.
            if (client == null) {
                client = Client.create();
            }

            WebResource webResource = client.resource(serverAddress);
            // The JSON text is posted as the request body with content type application/json.
            ClientResponse response = webResource.type("application/json").post(ClientResponse.class, jsonMessage);
            final int status;
            try {
                status = response.getStatus();
            } finally {
                // Closing in finally releases the response even when reading the status throws.
                response.close();
            }

            // Only 200 means success; 404, every other status and any exception, such as an
            // unreachable address, all give false.
            if (status == 200) {
                return true;
            }

            if (status == 404) {
                return false;
            }
            // Response code different from above
            return false;
        } catch (Exception e) {
            // Couldn't contact server; any failure is reported as false.
            return false;
        }
    }
}
