/*
 * Starts and stops the notification service. startServiceAfterServerIsUp runs a background thread
 * that polls WildFlyUtil.isRunning until it returns true, then calls startService. startService
 * loads configuration from the given properties file and schedules ChannelHandshakeTask on a
 * single-thread scheduler. stopService shuts that scheduler down and disconnects all subscribers
 * through SubscriberManager.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.client.connectors.rest.WildFlyUtil;
import com.raltarel.qp.notification.integration.exception.DataLoadException;
import com.raltarel.qp.notification.integration.sms.dataholder.DataLoader;
import com.raltarel.qp.notification.integration.sms.util.P;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class Bootstrap {

    private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);
    private static String propertiesFilename = "orchestraSms.properties";
    /**
     * Created once when the class loads; once stopService shuts it down it cannot take new tasks,
     * so calling startService again makes scheduleAtFixedRate throw.
     */
    private static ScheduledExecutorService channelHandshakeService = Executors.newSingleThreadScheduledExecutor();

    public static void startServiceAfterServerIsUp(final String fileName) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WildFlyUtil wildFlyUtil = new WildFlyUtil();
                boolean running = false;
                log.debug("Wildfly Server state : "+ running);
                // isRunning is called again at once with no pause between checks, so this thread
                // keeps polling until the server reports running.
                do {
                    running = wildFlyUtil.isRunning();
                }while (!running);
                log.debug("Wildfly Server state : "+ running);
                startService(fileName);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        }

    public static void startService(String fileName) {
        log.info("Starting notification service...");
        propertiesFilename = fileName;
        try {
            DataLoader.setupConfigurations(propertiesFilename);
            DataLoader.loadRuntimeSettings();
        } catch (DataLoadException ex) {
            log.error("Can't load notification settings ... Reason - " + ex.getMessage());
        }
        startSchedules();

    }

    private static void startSchedules() {
        // 10 and 5 are passed as the fallback minutes for the handshake period and the delay
        // before the first handshake.
        int handshake = P.getP_asInt("ORCHESTRA_EVENT_HANDSHAKE_MINUTE", 10);
        int handshakeStartAt = P.getP_asInt("ORCHESTRA_EVENT_HANDSHAKE_STARTAT_MINUTE", 5);
        log.info("Notification will handshake with server every " + handshake + "mins");
        channelHandshakeService.scheduleAtFixedRate(new ChannelHandshakeTask(), handshakeStartAt, handshake, TimeUnit.MINUTES);
    }

    public static void stopService() {
        log.info("... Exiting the notification service");
        channelHandshakeService.shutdown();
        SubscriberManager.disconnectAllSubscribers();
    }
}
