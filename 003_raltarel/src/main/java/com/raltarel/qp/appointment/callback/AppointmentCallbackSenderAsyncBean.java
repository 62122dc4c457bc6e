/*
 * Sends an appointment as JSON in an HTTP PUT to every URL listed in a system parameter, as a
 * container-managed asynchronous call, so the caller does not wait. invokeCallbacks first checks
 * the enabled flag, then reads the comma-separated URL list and turns entries without an http or
 * https prefix into loopback URLs before serializing and sending. A failure on one URL is logged
 * and the loop moves on to the next URL. Any other failure is logged and swallowed. The only
 * shared state is the CentralSystemManager, which the container injects through the setter before
 * any call.
 */
package com.raltarel.qp.appointment.callback;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.exception.QException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(AppointmentCallbackSenderAsync.class)
public class AppointmentCallbackSenderAsyncBean implements AppointmentCallbackSenderAsync {

    private static final Logger log = LoggerFactory.getLogger(AppointmentCallbackSenderAsyncBean.class);

    private CentralSystemManager centralSystemManager;

    @EJB
    public void setCentralSystemManager(CentralSystemManager centralSystemManager) {
        this.centralSystemManager = centralSystemManager;
    }

    @Override
    @Asynchronous
    public void invokeCallbacks(Appointment appointment) {
        // The method returns void and runs asynchronously, so the outer catches log every failure
        // here rather than letting it go to the container.
        try {
            if (!isAppointmentCallbacksEnabled()) {
                return;
            }

            String[] urls = null;
            String callbackUrlsStr = centralSystemManager.getSystemParameterForDefaultAgentProfile("appointment.sync.callback.urls").getValue();
            // A value without a comma becomes a one-element array; split drops trailing empty
            // entries, so "a,/b," yields ["a", "/b"].
            if (callbackUrlsStr.contains(",")) {
                urls = callbackUrlsStr.split(",");
            } else {
                urls = new String[1];
                urls[0] = callbackUrlsStr;
            }
            if (urls != null && urls.length > 0) {
                for (String url : urls) {
                    if (url != null) {
                        if (!url.toLowerCase().trim().startsWith("http://") && !url.toLowerCase().trim().startsWith("https://")) {
                            url = prependOrchestraBaseUrl(url);
                        }
                        // The payload is rebuilt for each URL from the same appointment.
                        String payload = generateAppointmentJSONString(appointment);
                        String error;
                        // An IOException from one URL is turned into an error text here, so the
                        // remaining URLs are still called.
                        try {
                            error = invokeRESTfulWebService("PUT", url, payload);
                        } catch (IOException e) {
                            error = "IOException: " + e.getMessage();
                        }
                        if (error != null) {
                            log.error("An error occurred when invoking appointment callback on URL '" + url + "':\n" + error + "\nIs the target of the callback up and running?");
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("IOException sending appointment callback: {}", e.getMessage());
        } catch (Throwable t) {
            log.error("Caught " + t.getClass().getSimpleName() + " when sending appointment callback: {}", t.getMessage());
        }
    }

    /**
     * Only the value "true", in any letter case, enables callbacks; every other value disables
     * them and logs at debug level.
     */
    private boolean isAppointmentCallbacksEnabled() throws QException {
        String isEnabled = centralSystemManager.getSystemParameterForDefaultAgentProfile("appointment.sync.callback.enabled").getValue();
        if ("true".equalsIgnoreCase(isEnabled)) {
            return true;
        }
        if (log.isDebugEnabled()) {
            log.debug("Appointment update callbacks are disabled. This can be configured in the System Administration Parameters GUI");
        }
        return false;
    }

    private String prependOrchestraBaseUrl(String url) {
        String protocol = System.getProperty("central.http.protocol");
        String port = System.getProperty("central.runtime.port", "8080");
        String host = "127.0.0.1";

        if (!url.trim().startsWith("/")) {
            url = "/" + url;
        }
        url = protocol + "://" + host + ":" + port + url;

        if (log.isDebugEnabled()) {
            log.debug("Built appointment callback URL: {}", url);
        }
        return url;
    }

    /**
     * Returns null on status 200, 204 or 304, otherwise a text holding the status and the
     * ERROR_MESSAGE response header; connection and write failures propagate as IOException.
     */
    private String invokeRESTfulWebService(String requestMethod, String uri, String content) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Invoking Appointment status callback on URI: " + uri);
        }
        URL u = new URL(uri);

        HttpURLConnection uc = (HttpURLConnection) u.openConnection();
        uc.setRequestProperty("Content-Type", "application/json");
        uc.setRequestMethod(requestMethod);
        uc.setDoOutput(true);
        // The body must be written and the writer closed before getResponseCode, which waits for
        // the server's reply.
        if (content != null) {
            OutputStreamWriter out = new OutputStreamWriter(uc.getOutputStream(), "UTF8");
            out.write(content);
            out.close();
        }
        int status = uc.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return null;
        }
        String errorMessage = uc.getHeaderField("ERROR_MESSAGE");
        return "HTTP status: " + status + ". Message: " + errorMessage;
    }

    /**
     * Jackson writes the appointment through a UTF-8 generator into a byte buffer, which is then
     * decoded back as UTF-8 into the returned string.
     */
    private static String generateAppointmentJSONString(Appointment appointment) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ObjectMapper mapper = new ObjectMapper();

        JsonFactory jFactory = new JsonFactory();
        JsonGenerator jGenerator = jFactory.createJsonGenerator(output, JsonEncoding.UTF8);
        mapper.writeValue(jGenerator, appointment);
        return output.toString("utf-8");
    }
}
