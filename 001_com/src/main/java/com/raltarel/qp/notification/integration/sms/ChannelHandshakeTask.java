/*
 * Runnable that has SubscriberManager handshake with every subscriber; Bootstrap runs it at a
 * fixed rate.
 */
package com.raltarel.qp.notification.integration.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelHandshakeTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ChannelHandshakeTask.class);

    @Override
    public void run() {
        SubscriberManager.handshakeAllSubscribers();
    }
}
