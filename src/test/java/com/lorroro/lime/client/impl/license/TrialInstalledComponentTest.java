package com.lorroro.lime.client.impl.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.impl.common.MainServerClientSettings;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.sun.net.httpserver.HttpServer;

/** A trial checked against a licence-server stand-in on this machine that refuses it. */
public class TrialInstalledComponentTest {

    private HttpServer server;
    /**
     * The handler reads this on each request, so changing it between two check calls changes the
     * next reply without restarting the server.
     */
    private String faultCode;

    @After
    public void stop() {
        // server is still null if a test failed before trial() created it. stop(0) closes at once
        // without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    private TrialInstalledComponent trial() throws Exception {
        // Port 0 makes the system pick a free port, which is read back through getAddress for the
        // client settings.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lime", exchange -> {
            // The fault code is built into the envelope as soapenv:<faultCode>, so, for example,
            // Server.EX becomes soapenv:Server.EX.
            byte[] fault = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                    + "<faultcode>soapenv:" + faultCode + "</faultcode><faultstring>refused</faultstring>"
                    + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // The fault is sent with HTTP status 500, the usual status for SOAP 1.1 faults, and an
            // exact content length.
            exchange.sendResponseHeaders(500, fault.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(fault);
            }
        });
        server.start();
        MainServerClientSettings settings = new MainServerClientSettings();
        settings.name = "127.0.0.1";
        settings.port = server.getAddress().getPort();
        settings.path = "/lime";
        settings.useHTTPs = false;
        // Only getMscs is overridden, so every other StorageHandler call keeps its normal
        // behaviour over the temp directory and an empty input stream.
        StorageHandler storage = new StorageHandler(System.getProperty("java.io.tmpdir"), new ByteArrayInputStream(new byte[0])) {
            @Override
            public MainServerClientSettings getMscs() {
                return settings;
            }
        };
        License license = new License();
        license.set(storage, "SERIAL", null, null, 0, 0, 0, 0, 0, 0, new Date(), null, "trial", null, false);
        // The component is built over the licence carrying the storage handler whose settings
        // point at the local server.
        return new TrialInstalledComponent(license, "INSTALLATION", "COMPONENT", new Date(), false);
    }

    @Test
    public void anExpiredTrialIsRefusedAndStaysRefusedWhileTheServerCannotBeReached() throws Exception {
        faultCode = "Server.EX";
        TrialInstalledComponent trial = trial();
        try {
            trial.check();
            fail("expired trial accepted");
        } catch (LicenseHasExpired expected) {
        }
        // The expired fault sets serverLocked. The next check, against an unavailable server, then
        // fails with NeedsServerOK rather than accepting the trial offline.
        assertTrue(trial.serverLocked);
        faultCode = "Server.Unavailable";
        try {
            trial.check();
            fail("locked trial accepted offline");
        } catch (NeedsServerOK expected) {
        }
    }

    @Test
    public void aTrialTheServerLockedIsRefused() throws Exception {
        faultCode = "Server.LCK";
        try {
            trial().check();
            fail("locked trial accepted");
        } catch (LicenseLocked expected) {
            // Checking the exact class rules out a subclass of LicenseLocked being thrown in its
            // place.
            assertEquals(LicenseLocked.class, expected.getClass());
        }
    }
}
